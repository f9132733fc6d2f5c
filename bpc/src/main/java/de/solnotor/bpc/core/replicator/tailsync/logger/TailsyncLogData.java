/*
 * Builds the record logged for a tail-sync run from a replication job, reading the job's id and
 * target index in the private constructor. createFromTailsync marks the run as started and takes
 * its start and end times from the TailSync's last run. createLogForFailedStart marks it as not
 * started, stamps both times with the current moment and sets the duration and every count to
 * zero. All fields are final and set once in the constructor.
 */
package de.solnotor.bpc.core.replicator.tailsync.logger;

import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;

import java.util.Date;

/**
 * The record of one tail-sync run, or of one that did not start, as it is logged: public fields,
 * written as they are.
 */
public class TailsyncLogData {

    public final String replicationJobId;
    public final String index;
    public final boolean manualStart;
    public final boolean started;
    public final Date runStart;
    public final Date runEnd;
    public final long durationMillis;
    public final long newRecords;
    public final long updatedRecords;
    public final long deletedRecords;
    public final String errorMessage;
    public final String[] warnings;

    private TailsyncLogData(ReplicationJob replicationJob, boolean manualStart, boolean started, Date runStart, Date runEnd, long durationMillis,
                                    long newRecords, long updatedRecords, long deletedRecords, String errorMessage, String[] warnings) {
        this.replicationJobId = replicationJob.getId();
        this.index = replicationJob.getTarget().getIndex();
        this.manualStart = manualStart;
        this.started = started;
        this.runStart = runStart;
        this.runEnd = runEnd;
        this.durationMillis = durationMillis;
        this.newRecords = newRecords;
        this.updatedRecords = updatedRecords;
        this.deletedRecords = deletedRecords;
        // Null and "" both end up as null, so a reader can test errorMessage != null alone to find
        // a run that failed.
        this.errorMessage = errorMessage == null || errorMessage.isEmpty() ? null : errorMessage;
        // The array is stored as given, not copied, so later changes to the caller's array show
        // here.
        this.warnings = warnings;
    }

    /**
     * A run with its counts; an empty error message is a run without error.
     */
    public static TailsyncLogData createFromTailsync(ReplicationJob replicationJob, TailSync tailSync, boolean isManual, long durationMillis,
                                                                long missing, long updated, long deleted, String errorMessage, String[] warnings) {
        // The count passed as missing is stored as newRecords; the dates come from the TailSync at
        // the moment this is called, so it should be called after the run has set its last start
        // and end.
        return new TailsyncLogData(replicationJob, isManual, true, tailSync.getLastRunStart(), tailSync.getLastRunEnd(), durationMillis,
                missing, updated, deleted, errorMessage, warnings);
    }

    public static TailsyncLogData createLogForFailedStart(ReplicationJob replicationJob, TailSync tailSync, boolean isManual, String errorMessage) {
        Date now = new Date();
        // runStart equals runEnd, the duration and all counts are 0, and warnings is an empty
        // array rather than null.
        return new TailsyncLogData(replicationJob, isManual, false, now, now, 0, 0, 0, 0, errorMessage, new String[0]);
    }
}

/*
 * Runs a scheduled reconciliation between a database table and the OpenSearch index that a
 * replication job fills. execute checks the job and tail-sync state, gets the database, percolator
 * and OpenSearch services, and hands them to performTailSync. performTailSync first deletes
 * documents older than a threshold, then walks the time range block by block, comparing keys and
 * last-update times from both sides. Missing and changed rows are re-read and indexed and vanished
 * ones deleted, all through one asynchronous bulk processor whose responses feed the percolator
 * processor. The TailSync object carries the shared run state (running flag, counters, run times),
 * and the log data built in performTailSync's finally block is what execute sends to the callback
 * afterwards.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.DatabaseProduct;
import de.solnotor.bpc.core.replicator.DbResultSetToJsonConverter;
import de.solnotor.bpc.core.replicator.OpenSearchHandler;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobCallback;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job that compares the records of the replication source table with the documents of the target index,
 * date range block by date range block, and adds missing, re-indexes updated and deletes no longer existing documents.
 * Before the sync starts, documents older than the evaluated delete date are removed from the index.
 * @see ReplicationJob
 */
@DisallowConcurrentExecution
public class TailSyncTask implements InterruptableJob {

    private final static Logger LOGGER = LogManager.getLogger(TailSyncTask.class);

    /**
     * Set at the start of execute and used only as the prefix of log messages, including those
     * written by the bulk listener; it stays null if performTailSync is called without execute.
     */
    private String replicationJobId;

    /**
     * Written in the finally block of performTailSync whenever a run reaches it, so it holds the
     * result of the latest run, whether that run succeeded or failed; execute clears it before the
     * run and reads it afterwards.
     */
    private TailsyncLogData lastTailsyncLogData;

    /**
     * Volatile because interrupt is called by the scheduler from a thread other than the one
     * running execute. The block loop reads it once at the start of each block, so a cancel takes
     * effect only after the current block is done.
     */
    private volatile boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only sets the flag and returns at once. The running sync notices it before its next block,
     * and a cancelled run still waits for its queued bulks, runs the percolators for what was
     * indexed and returns its processor.
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOGGER.info("{}: interrupt", replicationJobId);
        cancelled = true;
    }

    /**
     * The guards run in this order, and each one ends the call before any service is looked up: a
     * run already in progress, a disabled replication job, a disabled tail sync unless started by
     * hand, and a job that does not yet replicate just the latest records. Each skip is always
     * logged as a warning, and it reaches the callback only when tail-sync logging is on.
     */
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap jobDataMap = jobExecutionContext.getMergedJobDataMap();

        ReplicationJob replicationJob = (ReplicationJob) jobDataMap.get("replicationJob");
        ReplicationJobCallback replicationJobCallback = (ReplicationJobCallback) jobDataMap.get("callback");

        // Only a Boolean value under this key marks a manual start; a missing key or a value of
        // any other type leaves it false.
        boolean isManualTailsyncStart = false;
        if (jobDataMap.containsKey("isManualStart")) {
            Object isManualStartObj = jobDataMap.get("isManualStart");
            if (isManualStartObj instanceof Boolean) {
                isManualTailsyncStart = (boolean) isManualStartObj;
            }
        }

        this.replicationJobId = replicationJob.getId();

        LOGGER.info("{}: execute jobExecutionContext={}", this.replicationJobId, jobExecutionContext);

        BundleContext bundleContext = FrameworkUtil.getBundle(TailSyncTask.class).getBundleContext();

        TailSync tailSync = replicationJob.getTailSync();

        boolean logTailsyncRun = tailSync.isLoggingEnabled();

        // Checked on the TailSync object taken from the job, so a trigger arriving while that
        // object is marked as running is skipped, whichever task instance set the flag.
        if (tailSync.isRunning()) {
            String error = "Skipping the tail sync task execution. There is already a running task.";

            if (logTailsyncRun) {
                TailsyncLogData tailsyncLog = createTailsyncNotStartedLogData(replicationJob, tailSync,
                        isManualTailsyncStart, error);

                replicationJobCallback.logTailsyncData(tailsyncLog);
            }

            LOGGER.warn("{}: {}", this.replicationJobId, error);

            return;
        }

        if (!replicationJob.isEnabled()) {
            String error = "Skipping the tail sync task execution. The related replication job is disabled.";

            if (logTailsyncRun) {
                TailsyncLogData tailsyncLog = createTailsyncNotStartedLogData(replicationJob, tailSync,
                        isManualTailsyncStart, error);

                replicationJobCallback.logTailsyncData(tailsyncLog);
            }

            LOGGER.warn("{}: {}", this.replicationJobId, error);

            return;
        }

        if (!isManualTailsyncStart && !tailSync.isEnabled()) {
            // a manual start runs even if the tail sync is disabled

            String error = "Skipping the tail sync task execution. It is disabled.";

            if (logTailsyncRun) {
                TailsyncLogData tailsyncLog = createTailsyncNotStartedLogData(replicationJob, tailSync,
                        isManualTailsyncStart, error);

                replicationJobCallback.logTailsyncData(tailsyncLog);
            }

            LOGGER.warn("{}: {}", this.replicationJobId, error);

            return;
        }

        if (!replicationJob.isReplicatingLatestRecords()) {
            String error = "Skipping the tail sync task execution. The related replication job is still in the middle of its work and does not already replicate just the latest records.";

            if (logTailsyncRun) {
                TailsyncLogData tailsyncLog = createTailsyncNotStartedLogData(replicationJob, tailSync,
                        isManualTailsyncStart, error);

                replicationJobCallback.logTailsyncData(tailsyncLog);
            }

            LOGGER.warn("{}: {}", this.replicationJobId, error);

            return;
        }

        BpcServicesTracker<DatabaseManager> databaseManagerTracker = new
                BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = new
                BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new
                BpcServicesTracker<>(bundleContext, OpenSearchService.class);

        // The three trackers are closed by try-with-resources when the call ends, whether it
        // returns normally or through one of the two catch clauses below; the variables exist only
        // to put the trackers into the resource list.
        try (var ignored1 = databaseManagerTracker;
             var ignored2 = percolatorsManagerTracker;
             var ignored3 = openSearchServiceTracker) {
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService();

            // The data source is looked up by the name the replication source holds; if it is not
            // found, the second catch clause skips the run without touching the TailSync state.
            DataSource dataSource = databaseManager.getDataSource(replicationJob.getSource().getDataSourceName());
            DatabaseProduct.Identifier dbIdentifier = DatabaseProduct.getIdentifier(dataSource);

            // Built once per run from the database product identifier and the OpenSearch service,
            // then reused for every row indexed in every block.
            DbResultSetToJsonConverter dbResultSetToJsonConverter = replicationJob.createDbResultSetToJsonConverter(dbIdentifier, oss);

            // Cleared so that a log entry left on this instance by an earlier call is never sent
            // again; performTailSync sets it anew in its finally block.
            this.lastTailsyncLogData = null;

            PercolatorsProcessor percolatorsProcessor = performTailSync(dataSource, oss, tailSync, replicationJob,
                    dbResultSetToJsonConverter, percolatorsManager, isManualTailsyncStart);

            // Sent for successful, failed and early-ended runs alike, since the finally block of
            // performTailSync fills the field on each of these exits, but only when logging is
            // enabled.
            if (this.lastTailsyncLogData != null && logTailsyncRun) {
                replicationJobCallback.logTailsyncData(this.lastTailsyncLogData);
            }

            // The processor is non-null only when the run reached the return at the end of its try
            // block. onFinished is therefore called for finished and cancelled runs, but not after
            // an error or when the target index is missing.
            if (percolatorsProcessor != null) {
                replicationJobCallback.onFinished("tailsync", replicationJob, percolatorsProcessor);
            }

        } catch (ServiceNotFoundException ex) {
            // Both exceptions come from the lookups done before performTailSync, so the running
            // flag, counters and log data of the TailSync are not changed on this path.
            LOGGER.warn("{}: Skipping the tail sync task execution. "
                    + "Required services are unexpectedly unavailable: {}", this.replicationJobId, ex.getMessage());
        } catch (DataSourceNotFoundException ex) {
            LOGGER.warn("{}: Skipping the tail sync task execution. "
                    + "Did not get the required data source: {}", this.replicationJobId, ex.getMessage());
        }
    }

    /**
     * Performs tail synchronization between the database and OpenSearch.
     * <p>
     * Steps:
     * 1. Initialize handlers for OpenSearch and database.
     * 2. Evaluate the time range for synchronization.
     * 3. Retrieve data from both the database and OpenSearch.
     * 4. Identify missing, updated, and deleted records.
     * 5. Apply changes and processors (like percolators).
     */
    public PercolatorsProcessor performTailSync(DataSource dataSource, OpenSearchService oss, TailSync tailSync,
                                                ReplicationJob replicationJob, DbResultSetToJsonConverter dbResultSetToJsonConverter,
                                                PercolatorsManager percolatorsManager, boolean isManualTailsync) {
        LOGGER.info("{}: performTailSync dataSource=..., oss=..., tailSync=..., " +
                "replicationJobSettings=..., replicationSource=..., replicationTarget=..., " +
                "dbResultSetToJsonConverter=..., percolatorsManager=...", this.replicationJobId);

        ReplicationJobSettings replicationJobSettings = replicationJob.getSettings();
        ReplicationSource replicationSource = replicationJob.getSource();
        ReplicationTarget replicationTarget = replicationJob.getTarget();

        // The running flag is set before the index check and cleared by the finally block on every
        // exit from the try below. The run count also grows for runs that end early or fail.
        tailSync.setRunning(true);
        tailSync.setLastRunStart(new Date());
        tailSync.setLastRunEnd(null);
        tailSync.increaseRunCount();

        // Track full procedure duration
        long tailSyncStartTimestamp = System.currentTimeMillis();

        // Track stats during this run
        long amountMissingDatabaseRecords = 0;
        long amountUpdatedDatabaseRecords = 0;
        long amountDeletedDatabaseRecords = 0;
        // Stays 0 for runs that fail or end because the index is missing; only a run that reaches
        // the end of the try block records its duration.
        long tailSyncDurationMillis = 0;

        // An empty message marks a successful run in the log data; each catch clause below
        // replaces it.
        String tailsyncErrorMsg = "";
        List<String> tailsyncWarningsList = new ArrayList<>();

        // Both start as null so the finally block can tell whether they were created before an
        // exception or the early return.
        TailSyncDatabaseHandler dbHandler = null;
        BulkProcessor bulkProcessor = null;

        try {
            // Without the target index there is nothing to compare against. Returning null here
            // still passes through the finally block, so the run is logged with zero counts and no
            // error.
            if (!oss.existsIndex(replicationTarget.getIndex())) {
                LOGGER.info("{}: Nothing to do, the target index {} does not exist. Regular replication must run first.",
                        this.replicationJobId, replicationTarget.getIndex());

                return null;
            }

            // There are two handlers on the same target. The general one is used only for the
            // age-based delete of old documents below, while the tail-sync one reads keys and
            // last-update times for each block.
            OpenSearchHandler openSearchHandler = new OpenSearchHandler(oss, replicationTarget, this.replicationJobId);
            TailSyncOpenSearchHandler tailSyncOpenSearchHandler = new TailSyncOpenSearchHandler(oss, replicationTarget, this.replicationJobId);
            dbHandler = new TailSyncDatabaseHandler(dataSource, this.replicationJobId);
            dbHandler.enableReadUncommitted(tailSync.isReadUncommittedEnabled());

            dbHandler.initVamWorkaround(replicationJobSettings.getVamOrganizationId());

            // The statements are prepared once here, the range statements with the configured
            // block size, and reused for every block and every record; dbHandler.destroy in the
            // finally block releases them.
            dbHandler.initSelectByIdPreparedStatement(replicationSource);
            dbHandler.initSelectByRangePreparedStatements(tailSync.getBlockSize(), replicationSource);

            // Without a percolators manager the processor is still created, with an empty set, so
            // the calls made on it in the loop and after it need no null checks.
            Set<Percolator> percolatorsFromIndex = new HashSet<>();
            if (percolatorsManager != null) {
                percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(
                        oss, replicationTarget.getIndex());
            }

            // Created before the loop so that the deletions of every block and the new or updated
            // ids from every bulk response gather in one processor, which is returned to execute
            // for onFinished.
            PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss,
                    replicationTarget.getIndex(), percolatorsFromIndex);

            // Determine start time
            Timestamp startTimestamp = dbHandler.evaluateStartTimestamp(replicationJobSettings, replicationSource);
            // A null or empty relative start date means there is no relative start; the relative
            // end date has no such fallback and is always converted.
            Timestamp relativeStartTimestamp = StringUtil.isNullOrEmpty(tailSync.getRelativeStartDate()) ? null :
                    new Timestamp(DateUtil.getDateForRelativeValue(tailSync.getRelativeStartDate()).getTime());
            Timestamp endTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(
                    tailSync.getRelativeEndDate()).getTime());

            // Validate relative start timestamp
            if (relativeStartTimestamp != null && relativeStartTimestamp.after(endTimestamp)) {
                // With this check and the next, a relative start is kept only when it lies between
                // the evaluated start and the end. For example, a relative start thirty days back
                // with an evaluated start ten days back is dropped, and the first block begins at
                // the evaluated start. Each warning goes into the run's log data as well as the
                // log file.
                String warning = String.format("The relative start date (%s = %s) gets ignored, " +
                        "because it is after the relative end date (%s = %s) and that makes no sense.",
                        tailSync.getRelativeStartDate(), relativeStartTimestamp, tailSync.getRelativeEndDate(), endTimestamp);
                tailsyncWarningsList.add(warning);
                LOGGER.warn("{}: {}", this.replicationJobId, warning);
                relativeStartTimestamp = null;
            }
            if (relativeStartTimestamp != null && relativeStartTimestamp.before(startTimestamp)) {
                String warning = String.format("The relative start date (%s = %s) gets ignored, " +
                        "because it is before the evaluated start time (%s)",
                        tailSync.getRelativeStartDate(), relativeStartTimestamp, startTimestamp);
                tailsyncWarningsList.add(warning);
                LOGGER.warn("{}: {}", this.replicationJobId, warning);
                relativeStartTimestamp = null;
            }

            // a later last update timestamp of the replication extends the end timestamp
            Timestamp endTimestampFromReplication = replicationJob.getLastUpdateTimestamp();
            // The end becomes the latest of three values: the relative end date, the job's last
            // update timestamp and its last update timestamp on restart. For example, if the
            // relative end is one hour back and the job's last update timestamp is ten minutes
            // back, the sync runs up to ten minutes back.
            if (endTimestampFromReplication != null && endTimestampFromReplication.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplication.getTime());
            }
            Timestamp endTimestampFromReplicationRestart = replicationJob.getLastUpdateTimestampOnRestart();
            if (endTimestampFromReplicationRestart != null && endTimestampFromReplicationRestart.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplicationRestart.getTime());
            }
            if (endTimestamp != null) {
                endTimestamp = DateUtil.cloneTimestampAndMaximizeNanos(endTimestamp);
            }

            // Evaluate delete older timestamp
            Timestamp deleteOlderThanTimestamp;
            // Without a relative delete date the threshold equals the evaluated start, which is
            // also where the first block begins when no relative start is kept.
            if (StringUtil.isNullOrEmpty(tailSync.getRelativeDeleteOlderThanDate())) {
                LOGGER.info("{}: The relative delete older than date is not given, using the 'startTimestamp'" +
                        " ({}) to delete older documents.", this.replicationJobId, startTimestamp);
                deleteOlderThanTimestamp = new Timestamp(startTimestamp.getTime());
            } else {
                deleteOlderThanTimestamp = new Timestamp(
                        DateUtil.getDateForRelativeValue(tailSync.getRelativeDeleteOlderThanDate()).getTime());

                LOGGER.info("{}: Using the given relative delete older than date ({} = {})" +
                        " to delete older documents.",
                        this.replicationJobId, tailSync.getRelativeDeleteOlderThanDate(), deleteOlderThanTimestamp);
            }

            // Validate sync start and delete thresholds
            if (relativeStartTimestamp != null) {
                // This check and the one below only warn; the run continues with both values
                // unchanged. Each compares the start that the first block will actually use
                // against the delete threshold.
                if (relativeStartTimestamp.before(deleteOlderThanTimestamp)) {
                    String warning = String.format("The relative sync start date (%s = %s) " +
                            "is before the delete documents older than date (%s). " +
                            "This leads to less than optimal processing.",
                            tailSync.getRelativeStartDate(), relativeStartTimestamp, deleteOlderThanTimestamp);
                    tailsyncWarningsList.add(warning);
                    LOGGER.warn("{}: {}", this.replicationJobId, warning);
                }
            } else {
                if (startTimestamp.before(deleteOlderThanTimestamp)) {
                    String warning = String.format("The sync start date (%s) is before the delete " +
                            "documents older than date (%s). This leads to less than optimal processing.",
                            startTimestamp, deleteOlderThanTimestamp);
                    tailsyncWarningsList.add(warning);
                    LOGGER.warn("{}: {}", this.replicationJobId, warning);
                }
            }

            // The documents removed by the age-based delete right after this log call are added to
            // the deleted total, together with the documents deleted per block later.
            LOGGER.info("{}: startTimestamp={}, relativeStartTimestamp={} ({}), endTimestamp={}, deleteOlderThanTimestamp={}",
                    this.replicationJobId, startTimestamp,
                    relativeStartTimestamp, tailSync.getRelativeStartDate(), endTimestamp, deleteOlderThanTimestamp);

            // Delete outdated documents from OpenSearch
            amountDeletedDatabaseRecords += openSearchHandler.deleteDocumentsOlderThan(
                    replicationSource.getLastUpdateColumn(), deleteOlderThanTimestamp);

            // Set up BulkProcessor for OpenSearch
            // A failed bulk request or item is kept and fails the run once the bulks are done.
            final OpenSearchException[] bulkFailure = new OpenSearchException[1];
            // The listener runs on the bulk processor's threads, not on this one, so it reports
            // failures through the one-element array, which keeps only the most recent failure.
            // The loop never reads it; only the check after awaitClose does.
            BulkProcessor.Listener listener = new BulkProcessor.Listener() {
                @Override
                public void beforeBulk(long executionId, BulkRequest request) {
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request,
                                      BulkResponse response) {
                    // New and updated ids are taken from each bulk response here. Any error while
                    // doing so is logged and swallowed, so the failure check below still runs for
                    // this response.
                    try {
                        percolatorsProcessor
                                .keepDatabaseIDsOfNewOrUpdatedRecordsFromBulkResponse(response);

                    } catch (Throwable ex) {
                        LOGGER.error("{}: Failed to keep the database IDs", replicationJobId, ex);
                    }
                    // A response with failed items still counts as a completed bulk, so without
                    // this check the run would end as a success despite rejected documents.
                    if (response.hasFailures()) {
                        bulkFailure[0] = new OpenSearchException(response.buildFailureMessage());
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request,
                                      Throwable failure) {
                    // Called when the whole bulk request failed rather than single items. The
                    // failure is wrapped so the check after awaitClose rethrows it, and the run is
                    // then counted as an OpenSearch related error.
                    LOGGER.error("{}: After bulk failed.", replicationJobId, failure);
                    bulkFailure[0] = new OpenSearchException(failure);
                }
            };

            // A bulk is sent when 10000 requests or 10 MB have queued, or every 5 seconds, with at
            // most one bulk in flight while new requests are added. Index and delete requests from
            // several blocks may therefore share one bulk.
            bulkProcessor = BulkProcessor.builder(
                            (request, bulkListener) -> oss.getClient().bulkAsync(request, RequestOptions.DEFAULT, bulkListener), listener)
                    .setBulkActions(10000)
                    .setBulkSize(
                            new ByteSizeValue(10, ByteSizeUnit.MB))
                    .setFlushInterval(TimeValue.timeValueSeconds(5))
                    .setConcurrentRequests(1)
                    .build();

            // Initialize lower date limit for the first iteration
            Timestamp lowerDateLimit = relativeStartTimestamp != null ?
                    new Timestamp(relativeStartTimestamp.getTime()) :
                    new Timestamp(startTimestamp.getTime());

            // Each pass handles one block: it reads keys and last-update times from both sides for
            // the same range, compares them and queues the changes. The loop ends on cancel or
            // after the block whose upper limit reached the end. For example, with a block day
            // range of 7 and an end ten days after the start, the blocks span days 0 to 7 and 7 to
            // 10.
            while (true) {
                if (isCancelled()) {
                    LOGGER.info("{}: Tail sync stopped by context", this.replicationJobId);
                    break;
                }

                // Track block duration
                long tailSyncBlockStartTimestamp = System.currentTimeMillis();

                // Calculate upper date limit
                Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(tailSync.getBlockDayRange(), lowerDateLimit);
                // Maximize the nanoseconds of the upper date limit
                upperDateLimit = DateUtil.cloneTimestampAndMaximizeNanos(upperDateLimit);

                // The last block is cut at the end timestamp, copied with its nanoseconds, so the
                // equals check at the bottom of the loop matches it and ends the loop.
                if (upperDateLimit.after(endTimestamp)) {
                    upperDateLimit = DateUtil.cloneTimestampWithNanos(endTimestamp);
                }

                LOGGER.info("{}: Processing date range: {} <-> {}",
                        this.replicationJobId, lowerDateLimit, upperDateLimit);

                // Retrieve data from the database within the current date range
                GetDataResult dbResult = dbHandler.getRecordData(replicationSource.getIdColumns(),
                        replicationSource.getLastUpdateColumn(), replicationSource.getLastUpdateColumnTimeZoneCalendar(),
                        lowerDateLimit, upperDateLimit);

                // Errors from either read come back inside the result rather than being thrown, so
                // they are rethrown here and end the whole run through the catch clauses. Blocks
                // already done keep their effect and their counts.
                if (dbResult.getThrowable() != null) {
                    throw dbResult.getThrowable();
                }

                // Retrieve data from OpenSearch within the current date range
                GetDataResult openSearchResult = tailSyncOpenSearchHandler.getRecordData(replicationSource.getIdColumns(), replicationSource.getLastUpdateColumn(),
                        lowerDateLimit, upperDateLimit);

                if (openSearchResult.getThrowable() != null) {
                    throw openSearchResult.getThrowable();
                }

                // The three comparisons below match the two sides only by map key.
                Map<String, RecordData> dbRecordDatas = dbResult.getData();
                Map<String, RecordData> openSearchRecordDatas = openSearchResult.getData();

                // Evaluate new, updated, and deleted records
                List<RecordData> missingDatabaseRecords = evaluateMissingDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                // For example, with database keys A, B, C and index keys B, C, D where only C has
                // a different last-update time, A is missing, C is updated and D is deleted, while
                // B is left alone.
                List<RecordData> updatedDatabaseRecords = evaluateUpdatedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                List<RecordData> deletedDatabaseRecords = evaluateDeletedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);

                // Update run counts
                amountMissingDatabaseRecords += missingDatabaseRecords.size();
                // The counts come from the comparison, before any request is sent, so a record
                // that vanishes before it is re-read, or a bulk item that fails, is still counted.
                amountUpdatedDatabaseRecords += updatedDatabaseRecords.size();
                amountDeletedDatabaseRecords += deletedDatabaseRecords.size();

                // Process deleted records with percolators
                List<String> deletedRecordIDs = collectRecordIDs(deletedDatabaseRecords);
                // Deletions reach the percolator processor block by block right away, while new
                // and updated records are handled once, after all bulks are done.
                percolatorsProcessor.keepDeletedDatabaseIDs(deletedRecordIDs);
                percolatorsProcessor.processForDeleted(deletedRecordIDs);

                // Add new and updated records to OpenSearch
                addDatabaseRecordsToOpenSearch(missingDatabaseRecords, dbHandler, dbResultSetToJsonConverter,
                        replicationJobSettings, replicationSource, replicationTarget, oss, bulkProcessor);

                // Updated records take the same path as missing ones, since an index request with
                // an existing id replaces that document.
                addDatabaseRecordsToOpenSearch(updatedDatabaseRecords, dbHandler, dbResultSetToJsonConverter,
                        replicationJobSettings, replicationSource, replicationTarget, oss, bulkProcessor);

                // Remove obsolete records from OpenSearch
                deleteNoLongerExistingOpenSearchRecords(deletedDatabaseRecords, replicationTarget, bulkProcessor);

                LOGGER.info("{}: Tail sync date range ({} <-> {}) block done [new:{},updated:{},deleted:{}] in {} seconds",
                        this.replicationJobId, lowerDateLimit, upperDateLimit,
                        missingDatabaseRecords.size(),
                        updatedDatabaseRecords.size(),
                        deletedDatabaseRecords.size(),
                        (System.currentTimeMillis() - tailSyncBlockStartTimestamp) / 1000F);

                // Ending on equality relies on the cap above. Otherwise the next block starts at
                // this upper limit, rebuilt from getTime, so only its millisecond part carries
                // over.
                if (upperDateLimit.equals(endTimestamp)) {
                    LOGGER.info("{}: We reached the end", this.replicationJobId);
                    break;
                }

                // Update the lower limit for the next iteration
                lowerDateLimit = new Timestamp(upperDateLimit.getTime());
            }

            // Wait for bulk processing to complete
            bulkProcessor.awaitClose(5, TimeUnit.MINUTES);
            // Checked only after awaitClose because failures arrive asynchronously. A failed bulk
            // skips processForNewOrUpdated and makes the method return null, so execute does not
            // call onFinished.
            if (bulkFailure[0] != null) {
                throw bulkFailure[0];
            }

            // Notify percolators after all records have been processed
            percolatorsProcessor.processForNewOrUpdated();

            tailSyncDurationMillis = System.currentTimeMillis() - tailSyncStartTimestamp;

            LOGGER.info("{}: Tail sync done [new:{},updated:{},deleted:{}] in {} seconds",
                    this.replicationJobId, amountMissingDatabaseRecords, amountUpdatedDatabaseRecords,
                    amountDeletedDatabaseRecords, tailSyncDurationMillis / 1000F);

            // Returned for completed and cancelled runs alike; the finally block still runs before
            // the caller receives it.
            return percolatorsProcessor;
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            // Each of the three clauses counts one error and sets the message for the log data,
            // then the method passes through the finally block and returns null.
            tailSync.increaseErrorCount();
            tailsyncErrorMsg = "OpenSearch related error: " + ex.getLocalizedMessage();

            LOGGER.error("{}: OpenSearch related error: {}", this.replicationJobId, tailsyncErrorMsg, ex);
        } catch (Exception ex) {
            tailSync.increaseErrorCount();
            tailsyncErrorMsg = ex.getLocalizedMessage();

            LOGGER.error("{}: {}", this.replicationJobId, tailsyncErrorMsg, ex);
        } catch (Throwable ex) {
            // Also catches Errors, including one returned by a read and rethrown in the loop; the
            // run is then logged with a fixed message instead of the throwable's own text.
            tailSync.increaseErrorCount();
            tailsyncErrorMsg = "Unexpected Throwable!";

            LOGGER.error("{}: {}", this.replicationJobId, tailsyncErrorMsg, ex);
        } finally {
            // Runs on every exit, including the early return. It releases the database handler and
            // the bulk processor, clears the running flag and adds the counters of the blocks done
            // so far, even when the run failed. It also always replaces the log data.
            if (dbHandler != null) {
                dbHandler.destroy();
            }
            // A failed run sends what is queued and stops the flush thread; after awaitClose this
            // does nothing.
            if (bulkProcessor != null) {
                bulkProcessor.close();
            }

            tailSync.setRunning(false);
            tailSync.setLastRunEnd(new Date());
            tailSync.addTailSyncLastRunRecords(amountMissingDatabaseRecords, amountUpdatedDatabaseRecords,
                    amountDeletedDatabaseRecords);

            // Create a detailed log data object for the run
            this.lastTailsyncLogData = TailsyncLogData.createFromTailsync(replicationJob,
                    tailSync, isManualTailsync, tailSyncDurationMillis,
                    amountMissingDatabaseRecords, amountUpdatedDatabaseRecords,
                    amountDeletedDatabaseRecords, tailsyncErrorMsg, tailsyncWarningsList.toArray(new String[0]));
        }

        // Reached only after one of the catch clauses, since both returns inside the try leave
        // earlier.
        return null;
    }

    /**
     * Collects record IDs from a list of RecordData.
     *
     * @param recordDatas List of record data.
     * @return List of record IDs.
     */
    private List<String> collectRecordIDs(List<RecordData> recordDatas) {
        // Keeps the order and duplicates of the given list; an empty list gives an empty result.
        return recordDatas.stream()
                .map(RecordData::getRecordId)
                .collect(Collectors.toList());
    }

    /**
     * Evaluates which records are missing in OpenSearch.
     *
     * @param dbRecordDatas         Database records.
     * @param openSearchRecordDatas OpenSearch records.
     * @return List of missing records.
     */
    private List<RecordData> evaluateMissingDatabaseRecords(Map<String, RecordData> dbRecordDatas,
                                                            Map<String, RecordData> openSearchRecordDatas) {
        // Collects the entries whose key is absent from the index map, in the iteration order of
        // the database map.
        List<RecordData> result = new ArrayList<>();

        dbRecordDatas.forEach((dbRecordId, dbRecordData) -> {
            if (!openSearchRecordDatas.containsKey(dbRecordId)) {
                result.add(dbRecordData);
            }
        });

        return result;
    }

    /**
     * Evaluates which records have been updated in the database compared to OpenSearch.
     *
     * @param dbRecordDatas         Database records.
     * @param openSearchRecordDatas OpenSearch records.
     * @return List of updated records.
     */
    private List<RecordData> evaluateUpdatedDatabaseRecords(Map<String, RecordData> dbRecordDatas,
                                                            Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();

        dbRecordDatas.forEach((dbRecordId, dbRecordData) -> {
            RecordData openSearchRecordData = openSearchRecordDatas.get(dbRecordId);
            // Compares the two last-update times at millisecond precision through getTime, so
            // values that differ only below a millisecond count as equal. Keys absent from the
            // index are left to evaluateMissingDatabaseRecords.
            if (openSearchRecordData != null && dbRecordData.getLastUpdateDate().getTime() != openSearchRecordData.getLastUpdateDate().getTime()) {
                result.add(dbRecordData);
            }
        });

        return result;
    }

    /**
     * Evaluates which records have been deleted from the database.
     *
     * @param dbRecordDatas         Database records.
     * @param openSearchRecordDatas OpenSearch records.
     * @return List of deleted records.
     */
    private List<RecordData> evaluateDeletedDatabaseRecords(Map<String, RecordData> dbRecordDatas,
                                                            Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();

        // The reverse of the missing check. The index entry itself is returned, since there is no
        // database record for that key in this range.
        openSearchRecordDatas.forEach((openSearchRecordId, openSearchRecordData) -> {
            if (!dbRecordDatas.containsKey(openSearchRecordId)) {
                result.add(openSearchRecordData);
            }
        });

        return result;
    }

    /**
     * Adds the new or updated records to OpenSearch.
     *
     * @param databaseRecords         Records from the database.
     * @param dbHandler               Handler for database operations.
     * @param dbResultSetToJsonConverter Converter to transform ResultSet to JSON.
     * @param replicationJobSettings  Settings related to replication jobs.
     * @param replicationSource       Replication source details.
     * @param replicationTarget       Replication target details.
     * @param oss                     OpenSearch service.
     * @param bulkProcessor           The BulkProcessor to use to add to the bulk.
     */
    private void addDatabaseRecordsToOpenSearch(List<RecordData> databaseRecords,
                                                TailSyncDatabaseHandler dbHandler, DbResultSetToJsonConverter dbResultSetToJsonConverter,
                                                ReplicationJobSettings replicationJobSettings, ReplicationSource replicationSource,
                                                ReplicationTarget replicationTarget, OpenSearchService oss, BulkProcessor bulkProcessor)
            throws SQLException, IOException, OpenSearchRelatedException {
        LOGGER.debug("{}: addDatabaseRecordsToOpenSearch databaseRecords=..., dbHandler=..., dbResultSetToJsonConverter=..., replicationJobSettings=..., replicationSource=..., replicationTarget=..., oss=..., bulkProcessor=..."
                , this.replicationJobId);

        // Returns at once on a null or empty list, before any database read.
        if (databaseRecords == null || databaseRecords.isEmpty()) {
            return;
        }

        for (RecordData recordData : databaseRecords) {
            // Each record is read again by its id so that the full row can be converted; the
            // ResultSet is closed after each record by try-with-resources.
            try (ResultSet rs = dbHandler.getDatabaseRecordByID(replicationSource.getIdColumns(), recordData)) {
                // If the row no longer exists by the time of this read, no request is queued for
                // it, and it is skipped without a log message.
                if (rs.next()) {
                    var source = dbResultSetToJsonConverter.resultToJsonObject(
                            rs,
                            replicationJobSettings.isSyncFiles(),
                            replicationJobSettings.isUnzipSyncedFiles(),
                            replicationSource.getDateFieldColumnsTimeZoneCalendar(),
                            replicationSource.getLastUpdateColumn(),
                            replicationSource.getLastUpdateColumnTimeZoneCalendar()
                    );

                    // The document id is the record id, which is what lets the same request add a
                    // missing document or replace an existing one.
                    IndexRequest indexRequest = new IndexRequest().index(replicationTarget.getIndex())
                            .id(recordData.getRecordId())
                            .source(source);

                    if (replicationJobSettings.isSyncFiles()) {
                        // only set the pipeline if we expect the record to have attachments
                        indexRequest.setPipeline(oss.getAttachmentsPipelineName(replicationTarget.getIndex()));
                    }

                    // add only queues the request. It is sent when a bulk threshold is reached,
                    // and its failure shows up later through the listener rather than here.
                    bulkProcessor.add(indexRequest);
                }
            }
        }
    }

    /**
     * Synchronizes the OpenSearch index to remove records that no longer exist in the DB.
     *
     * @param deletedDatabaseRecords List of records deleted from the database.
     * @param replicationTarget      Target details for OpenSearch.
     * @param bulkProcessor          The BulkProcessor to use to add to the bulk.
     */
    private void deleteNoLongerExistingOpenSearchRecords(List<RecordData> deletedDatabaseRecords,
                                                         ReplicationTarget replicationTarget, BulkProcessor bulkProcessor) {
        LOGGER.debug("{}: deleteNoLongerExistingOpenSearchRecords deletedDatabaseRecords=..., replicationTarget=..., bulkProcessor=..."
                , this.replicationJobId);

        if (deletedDatabaseRecords == null || deletedDatabaseRecords.isEmpty()) {
            return;
        }

        for (RecordData deletedDatabaseRecord : deletedDatabaseRecords) {
            // Deletes go through the same bulk processor as the index requests, so their failures
            // are also reported through the listener and fail the run after awaitClose.
            DeleteRequest deleteRequest = new DeleteRequest(replicationTarget.getIndex()).id(deletedDatabaseRecord.getRecordId());

            bulkProcessor.add(deleteRequest);
        }
    }

    /**
     * Creates log data for a tail sync that couldn't start due to some reason.
     *
     * @param replicationJob      Replication job details.
     * @param tailSync            Tail sync configuration.
     * @param isManualTailsyncStart Indicates if the sync was manually started.
     * @param errorMsg            Error message describing the failure.
     * @return TailsyncLogData object representing the failed start.
     */
    private TailsyncLogData createTailsyncNotStartedLogData(ReplicationJob replicationJob, TailSync tailSync,
                                                            boolean isManualTailsyncStart, String errorMsg) {
        // Used only by the skip paths in execute, which produce log data without counts; a run
        // that starts builds its log data with createFromTailsync instead.
        return TailsyncLogData.createLogForFailedStart(replicationJob, tailSync, isManualTailsyncStart, errorMsg);
    }

    /**
     * Gets the last recorded tail sync log data.
     *
     * @return TailsyncLogData for the last run.
     */
    public TailsyncLogData getLastTailsyncLogData() {
        // Returns null until a run reaches the finally block of performTailSync, and again once
        // execute clears the field at the start of a run.
        return lastTailsyncLogData;
    }
}

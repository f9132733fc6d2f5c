package de.solnotor.bpc.core.replicator;

import java.util.List;

/**
 * The scheduler of the replication jobs (OSGi service).
 */
public interface ReplicationManager {

    /**
     * Starts every job of the module replication.
     */
    void startReplication() throws Exception;

    /**
     * Schedules the job's replication at once and its tail sync by its cron pattern; a job of the
     * same id that runs already is stopped first.
     */
    void startReplicationJob(ReplicationJob replicationJob) throws Exception;

    /**
     * Starts the job of the module instance with the id.
     */
    void startReplicationJob(String replicationJobId) throws Exception;

    /**
     * Interrupts the job's running tasks and unschedules them.
     */
    void stopReplicationJob(String replicationJobId) throws Exception;

    /**
     * Stops every job.
     */
    void stop() throws Exception;

    /**
     * The number of tasks that may run at once; started jobs go on with the new number.
     */
    void setReplicatorThreadCount(Integer replicatorThreadCount) throws Exception;

    /**
     * The jobs started now, with the state of their runs.
     */
    List<ReplicationJob> getStartedReplicationJobs();
}

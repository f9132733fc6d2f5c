package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;

/**
 * What the replication tasks hand back to their manager (job data "callback").
 */
public interface ReplicationJobCallback {

    /**
     * A run of the kind ("tailsync") is done; the owners of the percolators that the processor
     * found are told.
     */
    void onFinished(String kind, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor);

    void logTailsyncData(TailsyncLogData tailsyncLogData);
}

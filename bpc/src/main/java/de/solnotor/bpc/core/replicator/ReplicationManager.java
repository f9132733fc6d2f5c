package de.solnotor.bpc.core.replicator;

/**
 * The scheduler of the replication jobs (OSGi service).
 */
public interface ReplicationManager {
}

/*
 * Holds the index name that a replication job writes to and that the consistency check reads from.
 */
package de.solnotor.bpc.core.replicator;

/**
 * The index a replication job writes to (setting targetIndex).
 */
public class ReplicationTarget {

    public static final String TARGET_INDEX_FIELD = "targetIndex";

    private final String index;

    public ReplicationTarget(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ReplicationTarget{index='" + index + "'}";
    }
}

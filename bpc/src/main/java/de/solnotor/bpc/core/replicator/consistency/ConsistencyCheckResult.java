package de.solnotor.bpc.core.replicator.consistency;

/**
 * The number of source rows and target documents in the checked range; both -1 when there was no
 * range to check.
 */
public class ConsistencyCheckResult {

    private final long numberOfSourceRows;
    private final long numberOfTargetDocuments;

    public ConsistencyCheckResult(long numberOfSourceRows, long numberOfTargetDocuments) {
        this.numberOfSourceRows = numberOfSourceRows;
        this.numberOfTargetDocuments = numberOfTargetDocuments;
    }

    public long getNumberOfSourceRows() {
        return numberOfSourceRows;
    }

    public long getNumberOfTargetDocuments() {
        return numberOfTargetDocuments;
    }
}

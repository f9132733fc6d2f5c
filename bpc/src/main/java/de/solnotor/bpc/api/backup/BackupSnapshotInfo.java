package de.solnotor.bpc.api.backup;

import java.util.List;

/**
 * A snapshot in the backup repository: its name, its indices and when it was started.
 */
public class BackupSnapshotInfo {

    private final String snapshotName;
    private final List<String> indices;
    private final long startTimeInMillis;

    public BackupSnapshotInfo(String snapshotName, List<String> indices, long startTimeInMillis) {
        this.snapshotName = snapshotName;
        this.indices = List.copyOf(indices);
        this.startTimeInMillis = startTimeInMillis;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public List<String> getIndices() {
        return indices;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }
}

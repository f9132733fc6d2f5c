/*
 * Immutable value for a restored backup: the snapshot name and, when a single index was restored
 * under another name, the index it came from and the one it went to.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupRestoredInfo;

public class BackupRestoredInfoImpl implements BackupRestoredInfo {

    private final String backupName;
    private final String restoredFromIndex;
    private final String restoredToIndex;

    /**
     * A snapshot whose indices were restored under their own names.
     */
    public BackupRestoredInfoImpl(String backupName) {
        this(backupName, null, null);
    }

    /**
     * Values are stored as given; both index names stay null for a restore under the original
     * names.
     */
    public BackupRestoredInfoImpl(String backupName, String restoredFromIndex, String restoredToIndex) {
        this.backupName = backupName;
        this.restoredFromIndex = restoredFromIndex;
        this.restoredToIndex = restoredToIndex;
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    @Override
    public String getRestoredFromIndex() {
        return restoredFromIndex;
    }

    @Override
    public String getRestoredToIndex() {
        return restoredToIndex;
    }
}

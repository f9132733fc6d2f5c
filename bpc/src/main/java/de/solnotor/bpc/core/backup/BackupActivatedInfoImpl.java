/*
 * Immutable value handed out as a BackupActivatedInfo: the name of an activated backup and whether
 * that backup is the index of the bpc configuration.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;

public class BackupActivatedInfoImpl implements BackupActivatedInfo {

    private final String backupName;
    private final boolean bpcConfigurationIndex;

    public BackupActivatedInfoImpl(String backupName, Boolean bpcConfigurationIndex) {
        this.backupName = backupName;
        // A null flag counts as false.
        this.bpcConfigurationIndex = Boolean.TRUE.equals(bpcConfigurationIndex);
    }

    @Override
    public String getBackupName() {
        return backupName;
    }

    @Override
    public boolean isBpcConfigurationIndex() {
        return bpcConfigurationIndex;
    }
}

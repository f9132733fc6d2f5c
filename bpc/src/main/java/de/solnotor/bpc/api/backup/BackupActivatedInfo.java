package de.solnotor.bpc.api.backup;

public interface BackupActivatedInfo {

    String getBackupName();

    /**
     * Whether the configuration index was among the activated ones.
     */
    boolean isBpcConfigurationIndex();
}

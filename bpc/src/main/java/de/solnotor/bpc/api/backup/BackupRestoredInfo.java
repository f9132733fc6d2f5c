package de.solnotor.bpc.api.backup;

/**
 * A restored snapshot; the index names are given when the snapshot held only one index.
 */
public interface BackupRestoredInfo {

    String getBackupName();

    String getRestoredFromIndex();

    String getRestoredToIndex();
}

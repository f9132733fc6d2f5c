package de.solnotor.bpc.api.backup;

import de.solnotor.bpc.api.BackupSetting;

/**
 * A scheduled backup job; each run takes a snapshot when one is due and prunes the job's old
 * snapshots. Jobs are equal when identifier and setting are.
 */
public interface BackupJob extends Runnable {

    String getBackupJobIdentifier();

    BackupSetting getBackupSetting();

    /**
     * The start of the form of the job's snapshot names; the rest is the time of the snapshot.
     */
    String getSnapshotNamePrefix();

    SnapshotName createNewSnapshotName();

    void setTimestampOfLatestBackup(long timestampOfLatestBackup);

    boolean isItTimeToCreateABackup();
}

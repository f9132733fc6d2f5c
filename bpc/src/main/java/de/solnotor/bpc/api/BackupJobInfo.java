package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupJob;

/**
 * A backup job as listed: whether it waits for the core settings (queued) or is scheduled, and the
 * seconds until its next run (-1 when not scheduled).
 */
public class BackupJobInfo {

    private final BackupJob backupJob;
    private final boolean queued;
    private final boolean scheduled;
    private final long delayInSeconds;

    public BackupJobInfo(BackupJob backupJob, boolean queued, boolean scheduled, long delayInSeconds) {
        this.backupJob = backupJob;
        this.queued = queued;
        this.scheduled = scheduled;
        this.delayInSeconds = delayInSeconds;
    }

    public String getBackupJobIdentifier() {
        return backupJob.getBackupJobIdentifier();
    }

    public BackupSetting getBackupSetting() {
        return backupJob.getBackupSetting();
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public long getDelayInSeconds() {
        return delayInSeconds;
    }
}

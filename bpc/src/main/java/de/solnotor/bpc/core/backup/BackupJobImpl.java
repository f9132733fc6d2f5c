/*
 * Each run looks up the BackupManager service and hands it this job, which answers the backup
 * setting, the snapshot names and whether a backup is due. A caller records the time of the latest
 * backup through setTimestampOfLatestBackup, and isItTimeToCreateABackup compares that time with
 * the interval from the setting.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.SnapshotName;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * A backup job; each run hands the job to the {@link BackupManager}. Its snapshots are named
 * <code>backup-&lt;identifier in lower case&gt;-&lt;time&gt;</code>.
 */
public class BackupJobImpl implements BackupJob {

    private static final Logger LOG = Logger.getLogger(BackupJobImpl.class.getName());

    private final BundleContext bundleContext;
    private final String backupJobIdentifier;
    private final BackupSetting backupSetting;
    /**
     * Starts at 0, so the first check after construction finds a backup due; volatile so a value
     * set on one thread is seen by a check on another.
     */
    private volatile long timestampOfLatestBackup;

    public BackupJobImpl(BundleContext bundleContext, String backupJobIdentifier, BackupSetting backupSetting) {
        this.bundleContext = bundleContext;
        this.backupJobIdentifier = backupJobIdentifier;
        this.backupSetting = backupSetting;
    }

    /**
     * Never throws, so the schedule goes on after a failed run.
     */
    @Override
    public void run() {
        // A new tracker is opened for every run and closed again when the run ends, even when it
        // fails.
        try (BpcServicesTracker<BackupManager> backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class)) {
            backupManagerTracker.getService().createBackupForBackupJob(this);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, backupJobIdentifier + ": the backup job failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public String getBackupJobIdentifier() {
        return backupJobIdentifier;
    }

    @Override
    public BackupSetting getBackupSetting() {
        return backupSetting;
    }

    /**
     * Snapshot names are lower case, without blanks and the characters OpenSearch does not allow.
     */
    @Override
    public String getSnapshotNamePrefix() {
        // Example: the identifier "Daily Job:A" becomes the prefix "backup-daily_job_a-".
        return "backup-" + backupJobIdentifier.toLowerCase(Locale.ROOT).replaceAll("[\\s\\\\/*?\"<>|,#:]", "_") + "-";
    }

    @Override
    public SnapshotName createNewSnapshotName() {
        return SnapshotName.withPrefix(getSnapshotNamePrefix(), System.currentTimeMillis());
    }

    @Override
    public void setTimestampOfLatestBackup(long timestampOfLatestBackup) {
        this.timestampOfLatestBackup = timestampOfLatestBackup;
    }

    @Override
    public boolean isItTimeToCreateABackup() {
        // The bound is included: with an interval of 3600 seconds and the latest backup at
        // 1,000,000 ms, a backup is due from 4,600,000 ms on.
        return System.currentTimeMillis() - timestampOfLatestBackup >= backupSetting.getBackupIntervalInSeconds() * 1000;
    }

    @Override
    public boolean equals(Object o) {
        // Jobs are equal by identifier and setting only; the bundle context and the latest backup
        // time do not count.
        return o instanceof BackupJobImpl that && backupJobIdentifier.equals(that.backupJobIdentifier) && backupSetting.equals(that.backupSetting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupJobIdentifier, backupSetting);
    }

    @Override
    public String toString() {
        return "BackupJob{" + backupJobIdentifier + ", " + backupSetting + "}";
    }
}

package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.GlobalConfig;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

/**
 * The backups: scheduled backup jobs and the snapshots of indices in the OpenSearch snapshot
 * repository of the program.
 */
public interface BackupManager {

    List<BackupJobInfo> getBackupJobs();

    int getNumberOfScheduledBackupJobs();

    Set<String> getIdentifiersOfScheduledBackupJobs();

    Set<String> getIdentifiersOfBackupJobs();

    /**
     * Schedules the job; a job of that identifier only takes the indices of the setting.
     */
    void scheduleBackupJobWithSettings(String backupJobIdentifier, BackupSetting backupSetting);

    void stopBackupJob(String backupJobIdentifier);

    void stopBackupJobsWithPrefix(String backupJobIdentifierPrefix);

    void deleteBackupJob(String backupJobIdentifier);

    List<BackupSnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException;

    BackupSnapshotInfo getBackupInfo(String snapshotName)
            throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    BackupSnapshotInfo createBackupUsingBackupJob(String backupJobIdentifier)
            throws BackupException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException;

    BackupSnapshotInfo createBackup(SnapshotName snapshotName, Set<String> indicesToBackup)
            throws BackupException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException;

    /**
     * One run of the job: a snapshot when one is due, then the job's snapshots older than it keeps
     * are deleted; null when no snapshot was taken.
     */
    BackupSnapshotInfo createBackupForBackupJob(BackupJob backupJob)
            throws BackupException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException;

    BackupSnapshotInfo deleteBackup(String snapshotName)
            throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Replaces the live indices by those of the snapshot (BPC indices by moving their alias).
     */
    BackupActivatedInfo activateBackup(String snapshotName)
            throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Restores the indices of the snapshot next to the live ones; the only index of a snapshot may
     * be given a name.
     */
    BackupRestoredInfo restoreBackup(String snapshotName, String givenIndexName)
            throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * The documents of the snapshot's indices as a JSON array of <code>{"index": …, "data": […]}</code>.
     */
    StreamingOutput downloadSnapshotContent(String snapshotName)
            throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    GlobalConfig exportBpcConfiguration(String snapshotName)
            throws BackupException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException;
}

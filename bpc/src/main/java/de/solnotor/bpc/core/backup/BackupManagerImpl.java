/*
 * Manages backups as OpenSearch snapshots in the single repository named by
 * SNAPSHOTS_REPOSITORY_NAME, and hands job scheduling and job bookkeeping to a BackupJobsManager.
 * Each snapshot operation fetches its services from the trackers when it runs, wraps
 * OpenSearchService in a new Snapshotter, looks the snapshot up and acts on it. Creating,
 * deleting, activating and restoring end with a websocket message to the "bpcadmin" role.
 * Activation restores each backup index under a fresh name and moves the alias onto it, between
 * restore start and done events, while download and export restore into prefixed temporary indices
 * that are deleted afterwards. The constructor registers a handler that registers the repository
 * again whenever the core "backupRepository" setting changes, and shutdownService releases the job
 * manager, that handler and the trackers.
 */
package de.solnotor.bpc.core.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractRestoreBackupDoneEventHandler;
import de.solnotor.bpc.api.AbstractRestoreBackupStartEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupJobInfo;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupJobNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceHandler;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

/**
 * The BackupManagerImpl service has the purpose to manage all things with backup.
 */
public class BackupManagerImpl implements BackupManager, BpcService {

  private static final Logger LOG = Logger.getLogger(BackupManagerImpl.class.getName());

  /**
   * Topic strings passed to sendToUserRolesByWebsocketAsync. Created and deleted carry snapshot
   * info maps, and deleted may carry a list of them. Activated and restored carry small maps built
   * from the returned info objects.
   */
  public static final String BACKUP_EVENT_TOPIC_CREATED = "de/solnotor/bpc/core/backup/backupCreated";
  public static final String BACKUP_EVENT_TOPIC_DELETED = "de/solnotor/bpc/core/backup/backupDeleted";
  public static final String BACKUP_EVENT_TOPIC_ACTIVATED = "de/solnotor/bpc/core/backup/backupActivated";
  public static final String BACKUP_EVENT_TOPIC_RESTORED = "de/solnotor/bpc/core/backup/backupRestored";

  /**
   * The name of the existing backup repository in OpenSearch to which all backup will be made.
   */
  public static final String SNAPSHOTS_REPOSITORY_NAME = "bpc_backup";

  /**
   * Owns all backup job state. The job methods below forward to it, createBackupUsingBackupJob
   * reads jobs from it, and shutdownService destroys it.
   */
  private final BackupJobsManager backupJobsManager;
  private final BundleContext bundleContext;
  /**
   * Services are fetched from these trackers each time they are used instead of being kept in
   * fields. shutdownService stops the trackers through BpcServicesTracker.stopAll(this).
   */
  private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
  private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
  private final BpcServicesTracker<EventManager> eventManagerTracker;
  /**
   * Holds the setting handler registered in the constructor, which unregisterAllEventHandler in
   * shutdownService removes.
   */
  private final EventRegistration eventRegistration;

  /* CONSTRUCTOR */
  public BackupManagerImpl(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
    // Everything is built from the same bundle context, which getBundleContext hands back
    // unchanged.
    this.backupJobsManager = new BackupJobsManager(bundleContext);
    this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    this.eventRegistration = new EventRegistration(bundleContext);

    // Register the event handler for updates of the core backup repository setting
    this.eventRegistration.forModuleUpdatedEvents("_core", "backupRepository", new BackupRepositoryUpdatedEventHandler());

  }

  @Override
  public BundleContext getBundleContext() {
    return this.bundleContext;
  }

  /**
   * Releases resources in this order: the job manager first, then the registered setting handler,
   * then the trackers through BpcServicesTracker.stopAll(this).
   */
  @Override
  public void shutdownService() {
    LOG.info("shutdownService");
    backupJobsManager.destroy();
    this.eventRegistration.unregisterAllEventHandler();
    BpcServicesTracker.stopAll(this);
  }

  /* BEGIN OF IMPL CODE FOR  BackupManager */

  @Override
  public List<BackupJobInfo> getBackupJobs() {
    // The job methods from here through deleteBackupJob only delegate to backupJobsManager, with
    // the mutating ones logging first. None of them reads or changes a snapshot.
    return backupJobsManager.getBackupJobs();
  }

  @Override
  public int getNumberOfScheduledBackupJobs() {
    return backupJobsManager.getNumberOfScheduledBackupJobs();
  }

  @Override
  public Set<String> getIdentifiersOfScheduledBackupJobs() {
    return backupJobsManager.getIdentifiersOfScheduledBackupJobs();
  }

  @Override
  public Set<String> getIdentifiersOfBackupJobs() {
    return backupJobsManager.getIdentifiersOfBackupJobs();
  }

  @Override
  public void scheduleBackupJobWithSettings(String backupJobIdentifier, BackupSetting backupSetting) {
    LOG.info("scheduleBackupJobWithSettings backupJobIdentifier=" + backupJobIdentifier + ", backupJobSetting=" + backupSetting);
    backupJobsManager.scheduleBackupJobWithSettings(backupJobIdentifier, backupSetting);
  }

  @Override
  public void stopBackupJob(String backupJobIdentifier) {
    LOG.info("stopBackupJob backupJobIdentifier=" + backupJobIdentifier);
    backupJobsManager.stopBackupJob(backupJobIdentifier);
  }

  @Override
  public void stopBackupJobsWithPrefix(String backupJobIdentifierPrefix) {
    LOG.info("stopBackupJobsWithPrefix backupJobIdentifierPrefix=" + backupJobIdentifierPrefix);
    backupJobsManager.stopBackupJobsWithPrefix(backupJobIdentifierPrefix);
  }

  @Override
  public void deleteBackupJob(String backupJobIdentifier) {
    LOG.info("deleteBackupJob backupJobIdentifier=" + backupJobIdentifier);
    backupJobsManager.deleteBackupJob(backupJobIdentifier);
  }

  /**
   * Lists the snapshots of the fixed repository. Unlike createBackup it does not call
   * checkIfBackupRepositoryExistsAndCreateIfNot, so reading never creates the repository.
   */
  @Override
  public List<BackupSnapshotInfo> getAllBackups()
          throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException {
    LOG.info("getAllBackups");
    OpenSearchService oss = this.openSearchServiceTracker.getService();
    Snapshotter snapshotter = new Snapshotter(oss);
    return snapshotter.getAllSnapshots(SNAPSHOTS_REPOSITORY_NAME);
  }

  @Override
  public BackupSnapshotInfo getBackupInfo(String snapshotNameAsString)
          throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
    LOG.info("getBackupInfo snapshotNameAsString=" + snapshotNameAsString);
    OpenSearchService oss = this.openSearchServiceTracker.getService();
    // The string is parsed first, and the not-found error below reports snapshotName.asString()
    // rather than the raw argument.
    SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
    Snapshotter snapshotter = new Snapshotter(oss);
    BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
    // A null from getSnapshot means the snapshot is absent. It becomes BackupNotFoundException, so
    // this method never returns null. Delete, activate, restore, download and export use the same
    // lookup.
    if(snapshotInfo == null) {
      throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
    }
    return snapshotInfo;
  }

  /**
   * Creates a snapshot for a registered job on demand. An unknown identifier raises
   * BackupJobNotFoundException; otherwise the job supplies the snapshot name and the index set.
   * Unlike createBackupForBackupJob it ignores isEnabled, the schedule and the retention period,
   * writes no audit log entry and deletes no old snapshots.
   */
  @Override
  public BackupSnapshotInfo createBackupUsingBackupJob(String backupJobIdentifier)
          throws BackupException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException {
    LOG.info("createBackupUsingBackupJob backupJobIdentifier=" + backupJobIdentifier);
    BackupJob backupJob = backupJobsManager.getBackupJob(backupJobIdentifier);
    if(backupJob == null) {
      throw new BackupJobNotFoundException(backupJobIdentifier);
    }
    // createBackup throws instead of returning null, so the job's latest-backup timestamp changes
    // only after a snapshot really exists. The timestamp is the snapshot's start time, not the
    // current clock.
    BackupSnapshotInfo backupInfo = createBackup(backupJob.createNewSnapshotName(), backupJob.getBackupSetting().getIndicesToBackup());
    // Set the information about the backup at "now".
    backupJob.setTimestampOfLatestBackup(backupInfo.getStartTimeInMillis());
    return backupInfo;
  }

  /**
   * Makes sure the repository exists, creates the snapshot, then notifies bpcadmin sessions. The
   * check comes first because a snapshot can only be written to a registered repository, and the
   * check may have just registered it from the core setting.
   */
  @Override
  public BackupSnapshotInfo createBackup(SnapshotName snapshotName, Set<String> indicesToBackup)
          throws BackupException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException {
    LOG.info("createBackup snapshotName=" + snapshotName + ", indicesToBackup=" + indicesToBackup);
    OpenSearchService oss = this.openSearchServiceTracker.getService();
    ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
    Snapshotter snapshotter = new Snapshotter(oss);
    this.checkIfBackupRepositoryExistsAndCreateIfNot(snapshotter);
    BackupSnapshotInfo snapshotInfo = snapshotter.createSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName, indicesToBackup);
    // A null result from createSnapshot is reported as BACKUP_CREATION_FAILED with the snapshot
    // name as a message parameter, and no websocket message is sent for it.
    if(snapshotInfo == null) {
      throw new BackupException(
              CoreErrorCode.BACKUP_CREATION_FAILED,
              "CORE_ERROR_BACKUP_SNAPSHOT_CREATION_FAILED",
              MapUtil.mapOf("snapshotName", snapshotName)
      );
    }

    // Sent only to the "bpcadmin" role.
    clientSessionManager.sendToUserRolesByWebsocketAsync(
            SetUtil.setOf("bpcadmin"),
            BACKUP_EVENT_TOPIC_CREATED,
            JsonUtil.getInstance().convertPojoToMap(snapshotInfo)
    );

    return snapshotInfo;
  }

  /**
   * Runs one scheduled pass of a job. It refreshes the job's latest-backup timestamp from the
   * repository and returns null for a disabled job. It creates a snapshot when
   * isItTimeToCreateABackup says so, then prunes old snapshots. The result is the new snapshot, or
   * null when none was created.
   */
  @Override
  public BackupSnapshotInfo createBackupForBackupJob(BackupJob backupJob)
          throws BackupException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException {
    LOG.info("createBackupForBackupJob backupJob=" + backupJob);
    OpenSearchService oss = this.openSearchServiceTracker.getService();
    ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
    String backupJobIdentifier = backupJob.getBackupJobIdentifier();
    Snapshotter snapshotter = new Snapshotter(oss);

    // Now checks if snapshot repository exists and if not it will be created.
    this.checkIfBackupRepositoryExistsAndCreateIfNot(snapshotter);

    // Snapshots are matched by the job's name prefix, so the timestamp reflects what is actually
    // stored and not what the job remembers. For example, no matching snapshot stores 0 below;
    // otherwise the value from getTimestampOfLatestSnapshot is stored.
    List<BackupSnapshotInfo> snapshots = snapshotter.getAllSnapshotsWithPrefix(SNAPSHOTS_REPOSITORY_NAME, backupJob.getSnapshotNamePrefix());
    if(snapshots != null && !snapshots.isEmpty()) {
      long timestampOfLatestBackup = snapshotter.getTimestampOfLatestSnapshot(snapshots);
      LOG.info(backupJobIdentifier + ": Snapshots exist; date of latest:" + new Date(timestampOfLatestBackup));
      backupJob.setTimestampOfLatestBackup(timestampOfLatestBackup);
    } else {
      LOG.info(backupJobIdentifier + ": No snapshots exist");
      backupJob.setTimestampOfLatestBackup(0);
    }
    // The enabled check comes after the timestamp refresh, so even a disabled job ends up with a
    // current timestamp. It returns before creation and pruning, so a disabled job's snapshots are
    // kept.
    if(!backupJob.getBackupSetting().isEnabled()) {
      LOG.info(backupJobIdentifier + ": Skipping backup job execution ... job is disabled.");
      return null;
    }
    BackupSnapshotInfo snapshotInfo = null;
    // This decision reads the timestamp set just above. When a snapshot is created, the timestamp
    // advances to its start time and an audit entry and a created message follow. A null result
    // produces neither, and the method goes on to pruning.
    if(backupJob.isItTimeToCreateABackup()) {
      LOG.info(backupJobIdentifier + ": Snapshot must be created");
      snapshotInfo = snapshotter.createSnapshot(SNAPSHOTS_REPOSITORY_NAME, backupJob.createNewSnapshotName(), backupJob.getBackupSetting().getIndicesToBackup());
      if (snapshotInfo != null) {
        // Set the information about the backup at "now".
        backupJob.setTimestampOfLatestBackup(snapshotInfo.getStartTimeInMillis());
        SystemAuditLog.info("BackupCreated", "Backup with the snapshot name '" + snapshotInfo.getSnapshotName() + "' created");

        clientSessionManager.sendToUserRolesByWebsocketAsync(
                SetUtil.setOf("bpcadmin"),
                BACKUP_EVENT_TOPIC_CREATED,
                JsonUtil.getInstance().convertPojoToMap(snapshotInfo)
        );
      }
    } else {
      LOG.info(backupJobIdentifier + ": Creating a snapshot is not necessary at the moment");
    }
    // Pruning works on the list read before creation, so the snapshot just made is not in it. The
    // retention is getKeepBackupsDurationInSeconds of the job's setting, and pruning runs whether
    // or not a snapshot was created.
    List<BackupSnapshotInfo> deletedSnapshots = snapshotter.deleteOldSnapshots(
            SNAPSHOTS_REPOSITORY_NAME, snapshots, backupJob.getBackupSetting().getKeepBackupsDurationInSeconds());

    if(!deletedSnapshots.isEmpty()) {
      List<Map<String, Object>> websocketMessageContent = new ArrayList<>();
      for (BackupSnapshotInfo deletedSnapshot : deletedSnapshots) {
        SystemAuditLog.info("BackupDeleted", "Backup with the snapshot name '" + deletedSnapshot.getSnapshotName() + "' deleted");
        websocketMessageContent.add(JsonUtil.getInstance().convertPojoToMap(deletedSnapshot));
      }
      // All deletions of this pass go out as one message whose content is a list of snapshot maps,
      // while each deletion gets its own audit log entry.
      clientSessionManager.sendToUserRolesByWebsocketAsync(
              SetUtil.setOf("bpcadmin"),
              BACKUP_EVENT_TOPIC_DELETED,
              websocketMessageContent
      );
    }
    return snapshotInfo;
  }

  /**
   * Registers the repository from the CoreModule setting "backupRepository" only when
   * existsBackupRepository reports it missing. An existing repository is left as it is.
   */
  private void checkIfBackupRepositoryExistsAndCreateIfNot(Snapshotter snapshotter)
          throws BackupException, ServiceNotFoundException, ModuleNotFoundException{
    LOG.info("checkIfBackupRepositoryExistsAndCreateIfNot snapshotter=...");
    try {
      // If the backup repository does not exist, it will be created.
      if(!snapshotter.existsBackupRepository(SNAPSHOTS_REPOSITORY_NAME)) {
        CoreModule coreModule = this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
        Setting backupRepositorySetting = coreModule.getConfiguration().getSetting("backupRepository");
        Map<String, Object> backupRepositoryDefinition = backupRepositorySetting.getSettingValue().asMap();
        snapshotter.createBackupRepository(SNAPSHOTS_REPOSITORY_NAME, backupRepositoryDefinition);
      }
    } catch (ServiceNotFoundException |  ModuleNotFoundException ex) {
      // Missing service or module errors pass through unchanged, so callers can tell them apart
      // from repository problems.
      throw ex;
    } catch (Exception ex) {
      // Every other failure, including one from the existence check itself, becomes
      // BACKUP_REPOSITORY_FAILURE with the repository name and the cause attached.
      throw new BackupException(CoreErrorCode.BACKUP_REPOSITORY_FAILURE,
              "CORE_ERROR_BACKUP_REPOSITORY_CREATION_FAILED",
              MapUtil.mapOf("repositoryName", SNAPSHOTS_REPOSITORY_NAME),
              ex);
    }
  }

  /**
   * Looks the snapshot up before deleting it, so a missing snapshot is reported as
   * BackupNotFoundException. The info read beforehand is both broadcast and returned, since the
   * snapshot is gone once deleteSnapshot has run.
   */
  @Override
  public BackupSnapshotInfo deleteBackup(String snapshotNameAsString)
          throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
    LOG.info("deleteBackup snapshotNameAsString=" + snapshotNameAsString);
    OpenSearchService oss = this.openSearchServiceTracker.getService();
    ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
    SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
    Snapshotter snapshotter = new Snapshotter(oss);
    BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
    if(snapshotInfo == null) {
      throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
    }
    // Deleting the backup
    snapshotter.deleteSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

    clientSessionManager.sendToUserRolesByWebsocketAsync(SetUtil.setOf("bpcadmin"), BACKUP_EVENT_TOPIC_DELETED, JsonUtil.getInstance().convertPojoToMap(snapshotInfo));
    return snapshotInfo;
  }

  /**
   * Makes a snapshot's indices the live ones. An aliased backup index is restored beside the
   * current index under a new name, the aliases move to it and the old index is closed. An index
   * without an alias replaces the existing index of the same name. Configuration, notification and
   * auditlog aliases trigger migrations, and restoring the configuration index also reloads all
   * modules and fires a broadcast event.
   */
  @Override
  public BackupActivatedInfo activateBackup(String snapshotNameAsString)
          throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
    LOG.info("activateBackup snapshotNameAsString=" + snapshotNameAsString);
    OpenSearchService oss = openSearchServiceTracker.getService();
    ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
    SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
    Snapshotter snapshotter = new Snapshotter(oss);
    BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
    if(snapshotInfo == null) {
      throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
    }
    List<String> backupIndexNames = snapshotInfo.getIndices();
    // Checking the preconditions for activation
    for(String index : backupIndexNames) {
      String aliasOfIndex = oss.aliasFromBpcIndexName(index);
      if(aliasOfIndex != null) {
        Set<String> existingIndexNames = oss.getIndexNamesWithAlias(aliasOfIndex);
        if(existingIndexNames.size() > 1) {
          throw new BackupConflictException(
                  CoreErrorCode.BACKUP_ACTIVATION_FAILED,
                  "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                  MapUtil.mapOf(
                          "numberOfIndicesWithAlias", existingIndexNames.size(),
                          "alias", aliasOfIndex,
                          "indexNames", "" + Arrays.asList(existingIndexNames.toArray(new String[0])),
                          "snapshot", snapshotName
                  )
          );
        }
      }
    }
    // One entry per backup index, in the same order: the alias when aliasFromBpcIndexName finds
    // one, otherwise the index name itself. For example, two backup indices where only the first
    // has an alias give [that alias, second index name]. Both restore events carry this list.
    List<String> aliasesOfBackupIndices = new ArrayList<>();
    for(String backupIndexName : backupIndexNames) {
      String aliasOfBackupIndexName = oss.aliasFromBpcIndexName(backupIndexName);
      if(aliasOfBackupIndexName != null) {
        aliasesOfBackupIndices.add(aliasOfBackupIndexName);
      } else {
        aliasesOfBackupIndices.add(backupIndexName);
      }
    }

    // Set when the index aliased "bpc-configuration" is restored. It decides the broadcast at the
    // end and goes into the returned info.
    boolean bpcConfigurationIndexRestored = false;
    List<Map<String, Object>> summary = new ArrayList<>();
    // The start event is sent before any index changes. Its success flag decides whether the done
    // event is sent in the finally block, so handlers only ever see a done event after a start
    // event.
    boolean startEventSent = sendBackupRestoreStartEvent(snapshotName, aliasesOfBackupIndices, backupIndexNames);

    try {
      // A brief pause gives the registered event handlers time to process the start event.
      try { Thread.sleep(2000); } catch (Exception ignored) {}

      // Activating the backup indices
      for(String backupIndexName : backupIndexNames) {
        // Each summary entry holds backupIndexName, the alias when there is one, and
        // restoredToIndexName. It is added only after its index is fully handled, so after an
        // exception the done event lists only finished indices.
        Map<String, Object> summaryEntry = new HashMap<>();
        summaryEntry.put("backupIndexName", backupIndexName);
        String aliasOfIndex = oss.aliasFromBpcIndexName(backupIndexName);
        if(aliasOfIndex != null) {
          summaryEntry.put("alias", aliasOfIndex);
          Set<String> existingIndexNames = oss.getIndexNamesWithAlias(aliasOfIndex);
          // The alias check is repeated because indices may change between the pre-check and this
          // point, for example during the pause above. A conflict here aborts midway, and the
          // indices handled earlier in the loop stay activated.
          if(existingIndexNames.size() > 1) {
            throw new BackupConflictException(
                    CoreErrorCode.BACKUP_ACTIVATION_FAILED,
                    "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                    MapUtil.mapOf(
                            "numberOfIndicesWithAlias", existingIndexNames.size(),
                            "alias", aliasOfIndex,
                            "indexNames", "" + Arrays.asList(existingIndexNames.toArray(new String[0])),
                            "snapshot", snapshotName
                    )
            );
          }

          String newIndexName;
          // When the backup index name is still in use, the restore goes to a fresh name from
          // newIndexNameForAlias; otherwise the original name is reused. Nothing existing is
          // overwritten on this path.
          if(oss.existsIndex(backupIndexName)) {
            newIndexName = oss.newIndexNameForAlias(aliasOfIndex);
          } else {
            newIndexName = backupIndexName;
          }
          LOG.info("Activating backup index '" + backupIndexName + "' to new index '" + newIndexName + "'");
          snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, newIndexName, false);
          summaryEntry.put("restoredToIndexName", newIndexName);

          // Prepare the activation of the new backup index
          if(existingIndexNames.size() == 1) {
            // With exactly one live index, all its aliases move to the restored index, and the old
            // index is closed rather than deleted, so its data stays in the cluster. With none,
            // only the alias is added. The case of more than one cannot reach here, since it threw
            // above.
            String currentIndexName = existingIndexNames.iterator().next();
            // Move all aliases to new index
            oss.moveAlias(currentIndexName, newIndexName);
            // Closing the formerly active index
            oss.closeIndex(currentIndexName);
          } else if(existingIndexNames.size() == 0) {
            // Adding the alias to the new index
            oss.addAliasToIndex(aliasOfIndex, newIndexName);
          }

          // Alias names are compared ignoring case. A migration failure for the configuration,
          // notification or auditlog index is logged, not rethrown, so activation continues. For
          // the configuration index, reloadAllModules runs even when migration failed, and a
          // SettingException from it is only logged.
          if("bpc-configuration".equalsIgnoreCase(aliasOfIndex)) {
            bpcConfigurationIndexRestored = true;
            try {
              BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(oss);
              indicesMigrator.migrateBpcConfigurationIndex();
            } catch (IndexMigrationException ex) {
              LOG.log(Level.SEVERE, "Could not migrate the '" + aliasOfIndex + "' index", ex);
            }
            try {
              this.moduleManagerTracker.getService().reloadAllModules();
            } catch (SettingException ex) {
              LOG.log(Level.SEVERE, "Could not reload all modules due to a setting problem.", ex);
            }
          } else if("bpc-notification".equalsIgnoreCase(aliasOfIndex)) {
            try {
              BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(oss);
              indicesMigrator.migrateBpcNotificationIndex();
            } catch (IndexMigrationException ex) {
              LOG.log(Level.SEVERE, "Could not migrate the '" + aliasOfIndex + "' index", ex);
            }
          } else if("bpc-auditlog".equalsIgnoreCase(aliasOfIndex)) {
            try {
              BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(oss);
              indicesMigrator.migrateBpcAuditlogIndex();
            } catch (IndexMigrationException ex) {
              LOG.log(Level.SEVERE, "Could not migrate the '" + aliasOfIndex + "' index", ex);
            }
          }

        } else {
          // An index without an alias is handled destructively: an existing index of the same name
          // is deleted first, because the restore targets that exact name.
          if(oss.existsIndex(backupIndexName)) {
            oss.deleteIndex(backupIndexName);
          }
          LOG.info("Activating backup index '" + backupIndexName);
          snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, backupIndexName, false);
          summaryEntry.put("restoredToIndexName", backupIndexName);
        }
        summary.add(summaryEntry);
      }
    } finally {
      // Runs on success and on failure. The summary then covers exactly the indices finished so
      // far.
      if(startEventSent) {
        sendBackupRestoreDoneEvent(snapshotName, aliasesOfBackupIndices, summary);
      }
    }
    // Reached only when every index was activated. An exception skips the activated message and
    // the broadcast.
    BackupActivatedInfo backupActivatedInfo =
            new BackupActivatedInfoImpl(snapshotName.asString(), bpcConfigurationIndexRestored);

    clientSessionManager.sendToUserRolesByWebsocketAsync(
            SetUtil.setOf("bpcadmin"),
            BACKUP_EVENT_TOPIC_ACTIVATED,
            MapUtil.mapOf(
                    "BackupName", backupActivatedInfo.getBackupName(),
                    "BpcConfigurationIndex", backupActivatedInfo.isBpcConfigurationIndex()
            )
    );

    // The cast below requires the EventManager service to be an EventManagerImpl, because the
    // server UUID is read through it.
    if(bpcConfigurationIndexRestored) {
      // Broadcast a websocket message that the bpc-configuration index has been restored.
      EventManager eventManager = eventManagerTracker.getService();
      BroadcastWebsocketMessage broadcastWebsocketMessage = new BroadcastWebsocketMessage(
              ((EventManagerImpl)eventManager).getServerUUID(),
              LocalDateTime.now(),
              "BpcConfigurationIndexRestored",
              null
      );
      eventManager.fireEvent(
              "de/solnotor/os-bpc-plugin-send-broadcast-message-to-all",
              "msg",
              broadcastWebsocketMessage
      );
    }
    return backupActivatedInfo;
  }

  /**
   * Fires the start event with the snapshot name, the alias list and the backup index names as a
   * dictionary. Any exception, including one from getService, is logged as a warning and reported
   * as false instead of stopping activation.
   */
  private boolean sendBackupRestoreStartEvent(SnapshotName snapshotName, List<String> aliasesOfBackupIndices, List<String> backupIndexNames) {
    try {
      AbstractRestoreBackupStartEventHandler.RestoreBackupStartEvent restoreBackupStartEvent =
              new AbstractRestoreBackupStartEventHandler.RestoreBackupStartEvent(snapshotName.asString(), aliasesOfBackupIndices, backupIndexNames);
      eventManagerTracker.getService().fireEvent(
              "de/solnotor/bpc/core/backup/restore/start",
              restoreBackupStartEvent.asDictionary()
      );
      return true;
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Failed to send the backup restore start event.", ex);
      return false;
    }
  }

  /**
   * Counterpart of the start event, carrying the per-index summary. Failures are only logged, and
   * activateBackup ignores the returned flag.
   */
  private boolean sendBackupRestoreDoneEvent(SnapshotName snapshotName, List<String> aliasesOfBackupIndices, List<Map<String, Object>> summary) {
    try {
      AbstractRestoreBackupDoneEventHandler.RestoreBackupDoneEvent restoreBackupDoneEvent =
              new AbstractRestoreBackupDoneEventHandler.RestoreBackupDoneEvent(snapshotName.asString(), aliasesOfBackupIndices, summary);
      eventManagerTracker.getService().fireEvent(
              "de/solnotor/bpc/core/backup/restore/done",
              restoreBackupDoneEvent.asDictionary()
      );
      return true;
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Failed to send the backup restore done event.", ex);
      return false;
    }
  }

  /**
   * Restores a snapshot without touching live indices. It never deletes or renames an existing
   * index, and it refuses with BackupConflictException whenever a target name is taken.
   */
  @Override
  public BackupRestoredInfo restoreBackup(String snapshotNameAsString, String givenIndexName)
          throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
    LOG.info("restoreBackup snapshotNameAsString=" + snapshotNameAsString + ", givenIndexName=" + givenIndexName);
    OpenSearchService oss = openSearchServiceTracker.getService();
    ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
    SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
    Snapshotter snapshotter = new Snapshotter(oss);
    BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
    if(snapshotInfo == null) {
      throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
    }

    List<String> indices = snapshotInfo.getIndices();
    // Single-index snapshots may be restored under another name. For example, index "a" with
    // givenIndexName null or empty restores to "a", while givenIndexName "b" restores to "b".
    // Either case fails if the target already exists.
    if(indices.size() == 1) {
      String backupIndexName = indices.get(0);
      String restoreToIndexName = StringUtil.isNullOrEmpty(givenIndexName) ? backupIndexName : givenIndexName;
      if(oss.existsIndex(restoreToIndexName)) {
        throw new BackupConflictException(
                CoreErrorCode.BACKUP_RESTORE_FAILED,
                "Restore not possible. There is already an index with the name '${index}'.",
                MapUtil.mapOf("index", restoreToIndexName)
        );
      }
      LOG.info("Restoring backup index: " + backupIndexName + " to new index " + restoreToIndexName);
      snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, restoreToIndexName, false);
      BackupRestoredInfo backupRestoredInfo = new BackupRestoredInfoImpl(snapshotName.asString(), backupIndexName, restoreToIndexName);

      clientSessionManager.sendToUserRolesByWebsocketAsync(
              SetUtil.setOf("bpcadmin"),
              BACKUP_EVENT_TOPIC_RESTORED,
              MapUtil.mapOf(
                      "BackupName", backupRestoredInfo.getBackupName(),
                      "RestoredFromIndex", backupRestoredInfo.getRestoredFromIndex(),
                      "RestoredToIndex", backupRestoredInfo.getRestoredToIndex()
              )
      );

      return backupRestoredInfo;
    }
    // Snapshots with zero or several indices ignore givenIndexName and restore every index under
    // its own name. All names are checked before anything is restored, so a conflict leaves the
    // cluster unchanged by this call.
    for(String index : indices) {
      if(oss.existsIndex(index)) {
        throw new BackupConflictException(
                CoreErrorCode.BACKUP_RESTORE_FAILED,
                "Restore not possible. There is already an index with the name '${index}'.",
                MapUtil.mapOf("index", index)
        );
      }
    }

    try {
      // Only this path wraps OpenSearchRelatedException into BACKUP_RESTORE_FAILED. On the
      // single-index path it propagates as declared.
      snapshotter.restoreAllSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, false);
      BackupRestoredInfo backupRestoredInfo = new BackupRestoredInfoImpl(snapshotName.asString());

      clientSessionManager.sendToUserRolesByWebsocketAsync(
              SetUtil.setOf("bpcadmin"),
              BACKUP_EVENT_TOPIC_RESTORED,
              MapUtil.mapOf("BackupName", backupRestoredInfo.getBackupName())
      );

      return backupRestoredInfo;
    } catch (OpenSearchRelatedException ex) {
      throw new BackupException(
              CoreErrorCode.BACKUP_RESTORE_FAILED,
              "Could not restore the indices of the snapshot '${snapshotName}'.",
              MapUtil.mapOf("snapshotName", snapshotName),
              ex
      );
    }
  }

  /**
   * Restores all snapshot indices into temporary indices right away. It returns a StreamingOutput
   * that later writes their documents as a JSON array of objects with "index" and "data" keys, and
   * then deletes the temporary indices.
   */
  @Override
  public StreamingOutput downloadSnapshotContent(String snapshotNameAsString)
          throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
    LOG.info("downloadSnapshotContent snapshotNameAsString=" + snapshotNameAsString);
    OpenSearchService oss = openSearchServiceTracker.getService();
    SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
    Snapshotter snapshotter = new Snapshotter(oss);
    BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
    if(snapshotInfo == null) {
      throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
    }
    List<String> indices = snapshotInfo.getIndices();
    // Each temporary name is the unique prefix followed by the original index name.
    TemporaryIndices temporaryIndices = new TemporaryIndices(oss, indices);
    // Refuses when a temporary name is already taken. This happens before anything is restored, so
    // deleteAll never removes an index that this call did not create.
    if(temporaryIndices.existsAtLeastOneOfThem()) {
      throw new BackupConflictException(
              CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
              "Download not possible. There is already an index with the temporary name '${index}'.",
              MapUtil.mapOf("index", temporaryIndices.getNameOfExistingTmpIndex())
      );
    }
    LOG.info("Temporary restoring backup indices ...");
    try {
      // The rename pattern captures each whole index name and puts the prefix in front. For
      // example, with prefix tmp_backup_restore_index_3_ the index "foo" is restored as
      // tmp_backup_restore_index_3_foo, matching the name that TemporaryIndices computed.
      snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", temporaryIndices.getPrefix() + "$1", false);
    } catch (Exception ex) {
      // A failed restore may leave some temporary indices behind, so all of them are deleted
      // before BACKUP_DOWNLOAD_FAILED is thrown. deleteAll logs rather than throws for names that
      // were never created.
      temporaryIndices.deleteAll();
      throw new BackupException(
              CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
              "Download not possible. Could not restore the content to temporary indices.",
              ex
      );
    }

    // Define a StreamingOutput to handle the output stream
    return new StreamingOutput() {

      // Called later by the JAX-RS runtime. After a successful restore this is the only place that
      // deletes the temporary indices, so they remain until it runs.
      @Override
      public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        // The mapper is borrowed from a shared pool and returned in the finally block, so it must
        // not escape this method.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        // Counts finished indices so that a comma goes between index objects but not after the
        // last one.
        int i = 0; // Index for the indices
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
          // Initialise the JSON file with the JSON array
          bw.write("[");
          bw.newLine();

          // Iterate over the specified indices
          for(String tmpIndexName : temporaryIndices) {
            // The loop sees temporary names, which are mapped back so that the output names the
            // original index. Indices appear in HashMap order, not snapshot order. Each is read
            // with a match-all query in pages of 500 hits.
            String indexName = temporaryIndices.getIndexName(tmpIndexName);
            // Define a search request for the current index
            SearchRequest searchReq = new SearchRequest()
                    .indices(tmpIndexName)
                    .source(new SearchSourceBuilder().size(500).query(QueryBuilders.matchAllQuery()));

            // Write the index entry to the stream
            bw.write("  {");
            bw.newLine();
            // The original index name is inserted between the quotes exactly as it stands.
            bw.write("    \"index\": \"" + indexName + "\"");
            bw.write(",");
            bw.newLine();

            // Write the JSON array to the stream for the "data"
            bw.write("    \"data\": ");

            bw.write("[");
            bw.newLine();

            // Initialise the row index for the current index
            int rowIdx = 0;
            // Retrieve the search results using a scrolling iterator
            try(SearchScrollIterator searchScrollIterator = new SearchScrollIterator(oss, searchReq)) {
              // Write the search results to the JSON stream row by row
              while (searchScrollIterator.hasNext()) {
                // Get the next page (hits) of search results
                SearchHits searchHits = searchScrollIterator.next();
                // Each hit becomes one line holding its source document, serialized by the pooled
                // mapper.
                for (SearchHit hit : searchHits) {
                  // Get the source values of the current hit
                  Map<String, Object> sourceValues = hit.getSourceAsMap();
                  bw.write("      ");
                  bw.write(mapper.writeValueAsString(sourceValues));
                  // The comma decision compares the running row count with getTotalHitsCount. For
                  // example, 3 total hits give commas after the first and second rows only, which
                  // keeps the data array valid JSON.
                  rowIdx++;
                  // Add a separator unless the current hit is the last one
                  if (rowIdx < searchScrollIterator.getTotalHitsCount()) {
                    bw.write(",");
                    bw.newLine();
                  }
                  // Every 5000 rows the writer is flushed, so written rows reach the response
                  // stream during long downloads.
                  if(rowIdx % 5000 == 0) {
                    bw.flush();
                  }
                }
              }
            }
            // Ends the last data row, then closes the data array and the index object. An index
            // with no hits still gets an empty data array.
            bw.newLine();

            // Close the JSON array containing the entry in the stream
            bw.write("    ]");
            bw.newLine();
            bw.write("  }");

            // In case not all specified indices have been processed yet
            if ((++i) < temporaryIndices.size()) {
              // Separator between index objects, decided by comparing i with the number of
              // temporary indices.
              bw.write(",");
              bw.newLine();
            }
          }
          bw.newLine();

          // Close the JSON array of the JSON file
          bw.write("]");
        } catch (IOException | OpenSearchException ex) {
          // Read and write failures are logged and rethrown unchanged. By the time this catch
          // runs, the try resource has already closed the writer, and with it the response stream.
          LOG.log(Level.SEVERE, "Failed to read the index content.", ex);
          throw ex;
        } catch (Exception ex) {
          // Any other exception is logged and wrapped in WebApplicationException, which the write
          // signature allows.
          LOG.log(Level.SEVERE, "Could not write the index content to the download stream.", ex);
          throw new WebApplicationException(ex);
        } finally {
          // The mapper goes back to the pool whatever happened while writing.
          if (mapper != null) {
            ObjectMapperPool.getInstance().restore(mapper);
          }
          // The temporary indices are deleted once streaming ends, whether it succeeded or not.
          // Exceptions above are logged and rethrown, so the download fails.
          temporaryIndices.deleteAll();
        }
      }
    };
  }

  /**
   * Reads the stored settings of a configuration snapshot without activating it. The single index
   * is restored under a temporary name, and its model version, index info and settings are read
   * into a SettingsBasedConfigImpl. The temporary index is then dropped again.
   */
  @Override
  public GlobalConfig exportBpcConfiguration(String snapshotNameAsString)
          throws BackupException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException {
    LOG.info("exportBpcConfiguration snapshotNameAsString=" + snapshotNameAsString);
    OpenSearchService oss = openSearchServiceTracker.getService();
    SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
    Snapshotter snapshotter = new Snapshotter(oss);
    BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
    if(snapshotInfo == null) {
      throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
    }
    List<String> indices = snapshotInfo.getIndices();
    // Only a snapshot whose sole index name starts with "bpc-configuration" qualifies. For
    // example, a snapshot holding that index plus one more is rejected, and so is one holding only
    // some other index.
    if(indices.size() != 1 || !indices.get(0).startsWith("bpc-configuration")) {
      throw new BackupConflictException(
              CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
              "Export not possible. Only snapshots of the bpc-configuration index can be exported."
      );
    }
    String bpcConfigurationIndexName = indices.get(0);
    TemporaryIndices temporaryIndices = new TemporaryIndices(oss, indices);
    // Checked before the try block, so the finally below never deletes an index that existed
    // before this call.
    if(temporaryIndices.existsAtLeastOneOfThem()) {
      throw new BackupConflictException(
              CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
              "Export not possible. There is already an index with the temporary name '${index}'.",
              MapUtil.mapOf("index", temporaryIndices.getNameOfExistingTmpIndex())
      );
    }
    // The temporary name is computed up front from the known prefix, so the settings can be read
    // from it once the restore is done.
    String restoredBpcConfigurationIndexName = temporaryIndices.getTmpIndexName(bpcConfigurationIndexName);

    try {
      LOG.info("Temporary restoring backup indices ...");
      try {
        // Only restore failures get the restore message here. The BackupException catch below
        // passes this one through instead of wrapping it a second time.
        snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", temporaryIndices.getPrefix() + "$1", false);
      } catch (OpenSearchRelatedException ex) {
        throw new BackupException(
                CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                "Download not possible. Could not restore the content to temporary indices.",
                ex
        );
      }

      // All reads go to the temporary copy, so neither the live configuration index nor the loaded
      // modules are touched.
      int modelVersion = oss.getModelVersion(restoredBpcConfigurationIndexName);
      BpcIndexInfo restoredBpcIndexInfo = oss.getBpcIndexInfoUsingIndexName(restoredBpcConfigurationIndexName);

      // Read all settings from the temporary restored index
      Settings allSettings = ModuleConfigurationPersistenceHandler.readAllSettingsFromBpcConfigurationIndex(
              oss, restoredBpcConfigurationIndexName);

      // Build a SettingsBasedConfig instance with the data of the temporary restored index
      return new SettingsBasedConfigImpl(
              moduleManagerTracker.getService(),
              restoredBpcIndexInfo,
              modelVersion,
              allSettings
      );
    } catch (BackupException ex) {
      // Rethrown unchanged so that the restore message above is kept. Everything else gets the
      // read-failure message.
      throw ex;
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Failed to read the settings from the temporarily restored bpc-configuration index: " + restoredBpcConfigurationIndexName, ex);
      throw new BackupException(CoreErrorCode.BACKUP_DOWNLOAD_FAILED, "Export not possible. Could not read the settings from the temporarily restored index.", ex);
    } finally {
      // Runs after the settings have been read into memory, and also when the restore or the
      // reading failed.
      temporaryIndices.deleteAll();
    }
  }

  /* Inner class */

  /** Helper class which handles the temporarily restored indices. */
  private static class TemporaryIndices implements Iterable<String> {

    private final OpenSearchService oss;
    /**
     * Maps each original index name to its temporary name. Duplicates in the given list collapse
     * into one entry, and iteration order is that of HashMap.
     */
    private final Map<String, String> tmpIndexNames;
    private final String prefix;
    /**
     * Shared by all instances and touched only inside the synchronized getNextPrefixCounter, so
     * two instances never draw the same value until the counter wraps.
     */
    private static long prefixCounter = 0L;
    /**
     * Set by existsAtLeastOneOfThem to the first taken name it finds. It is null until then, and
     * stays null when no temporary name exists.
     */
    private String existingIndexName;

    TemporaryIndices(OpenSearchService oss, List<String> indices) {
      this.oss = oss;
      // Each instance draws its own counter value, which keeps concurrent downloads and exports
      // from sharing temporary index names. Leftovers from earlier runs can still exist, which is
      // why callers check existsAtLeastOneOfThem first.
      this.prefix = "tmp_backup_restore_index_" + getNextPrefixCounter() + "_";
      this.tmpIndexNames = createTmpIndexNames(indices);
    }

    /**
     * Pre-increments, so the first prefix uses 1. At Long.MAX_VALUE the counter resets to 0 and
     * the next value is 1 again, so values stay between 1 and Long.MAX_VALUE without overflowing.
     */
    private static synchronized long getNextPrefixCounter() {
      if(prefixCounter == Long.MAX_VALUE) {
        prefixCounter = 0;
      }
      return ++prefixCounter;
    }

    String getPrefix() {
      return this.prefix;
    }

    private String createTmpIndexName(String indexName) {
      return prefix + indexName;
    }

    /**
     * A null list yields an empty map: size is then 0, iteration yields nothing and deleteAll does
     * nothing.
     */
    private Map<String, String> createTmpIndexNames(List<String> indices) {
      Map<String, String> result = new HashMap<>();
      if(indices != null) {
        for(String index : indices) {
          result.put(index, createTmpIndexName(index));
        }
      }
      return result;
    }

    /**
     * Iterates temporary names, not original ones; getIndexName maps them back.
     */
    @NotNull
    @Override
    public Iterator<String> iterator() {
      return this.tmpIndexNames.values().iterator();
    }

    int size() { return this.tmpIndexNames.size(); }

    String getTmpIndexName(String indexName) {
      return this.tmpIndexNames.get(indexName);
    }

    /**
     * Reverse lookup by a linear scan over the map. Returns null for a name that is not one of
     * this instance's temporary names.
     */
    String getIndexName(String temporaryIndexName) {
      for(Map.Entry<String, String> indexAndTmpIndexNames : tmpIndexNames.entrySet()) {
        String indexName = indexAndTmpIndexNames.getKey();
        String tmpIndexName = indexAndTmpIndexNames.getValue();
        if(tmpIndexName.equals(temporaryIndexName)) {
          return indexName;
        }
      }
      return null;
    }

    /**
     * Stops at the first temporary name that exists and records it for the error message. An empty
     * map gives false.
     */
    boolean existsAtLeastOneOfThem() throws OpenSearchRelatedException {
      LOG.info("existsAtLeastOneOfThem");
      for(String tmpIndexName : tmpIndexNames.values()) {
        if(oss.existsIndex(tmpIndexName)) {
          existingIndexName = tmpIndexName;
          return true;
        }
      }
      return false;
    }

    String getNameOfExistingTmpIndex() {
      return existingIndexName;
    }

    /**
     * Tries every temporary index and catches Throwable per index, so one failed deletion neither
     * stops the others nor reaches the caller. That lets it run in finally blocks and after
     * partial restores.
     */
    void deleteAll() {
      LOG.info("deleteAll");
      for(String tmpIndexName : this.tmpIndexNames.values()) {
        try {
          oss.deleteIndex(tmpIndexName);
        } catch (Throwable ex) {
          LOG.log(Level.SEVERE, "Failed to delete the temporary index: " + tmpIndexName, ex);
        }
      }
    }
  }

  /**
   * Registered in the constructor for the "_core" module's "backupRepository" setting. It is
   * non-static so it can use the outer openSearchServiceTracker.
   */
  private class BackupRepositoryUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

    /**
     * Registers the repository with the updated definition on every update, without the existence
     * check that createBackup uses. Any failure is only logged, so the event dispatch never sees
     * it.
     */
    @Override
    public void processSetting(Setting backupRepositorySetting) {
      LOG.info(this.getClass().getSimpleName() + ".processSetting backupRepositorySetting=...");
      try {
        OpenSearchService oss = openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(oss);
        Map<String, Object> backupRepositoryDefinition = backupRepositorySetting.getSettingValue().asMap();
        snapshotter.createBackupRepository(SNAPSHOTS_REPOSITORY_NAME, backupRepositoryDefinition);
      } catch (Exception ex) {
        LOG.log(Level.SEVERE, this.getClass().getSimpleName() + ": Failed to register the backup repository in OpenSearch.", ex);
      }
    }
  }

}

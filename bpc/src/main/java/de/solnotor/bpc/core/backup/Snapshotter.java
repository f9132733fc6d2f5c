/*
 * Wraps the OpenSearch snapshot client for the backups: checking and registering repositories,
 * listing snapshots oldest first, and taking, deleting and restoring them. Every request goes
 * through call, which takes the client from the OpenSearchService at that moment and turns
 * failures into BackupRepositoryNotFoundException or OpenSearchRelatedException. The listings
 * return BackupSnapshotInfo values whose start times drive the age check in deleteOldSnapshots and
 * the answer of getTimestampOfLatestSnapshot.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.opensearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.SnapshotClient;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.snapshots.RestoreInfo;
import org.opensearch.snapshots.SnapshotInfo;
import org.opensearch.snapshots.SnapshotState;

/**
 * The OpenSearch snapshot API for the repositories of the backups. Snapshots are taken and
 * restored synchronously, without the cluster's global state; a request to a repository that is
 * not registered throws {@link BackupRepositoryNotFoundException}.
 */
class Snapshotter {

    private static final Logger LOG = Logger.getLogger(Snapshotter.class.getName());

    private final OpenSearchService oss;

    Snapshotter(OpenSearchService oss) {
        this.oss = oss;
    }

    boolean existsBackupRepository(String repository) throws OpenSearchRelatedException {
        try {
            // The response is not looked at: only a missing repository gives false, and any other
            // failure is thrown as OpenSearchRelatedException.
            call(repository, snapshots -> snapshots.getRepository(new GetRepositoriesRequest(new String[]{repository}), RequestOptions.DEFAULT));
            return true;
        } catch (BackupRepositoryNotFoundException ex) {
            return false;
        }
    }

    /**
     * Registers (or registers again) the repository as the definition says:
     * <code>{"type": "fs", "settings": {"location": …}}</code>.
     */
    @SuppressWarnings("unchecked")
    void createBackupRepository(String repository, Map<String, Object> definition) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOG.info("createBackupRepository " + repository);
        Object settings = definition.get("settings");
        // A settings entry that is not a map gives empty settings; for example {"type": "fs",
        // "settings": {"location": "/backups"}} registers an fs repository at /backups.
        PutRepositoryRequest request = new PutRepositoryRequest(repository).type((String) definition.get("type"))
                .settings(settings instanceof Map ? (Map<String, Object>) settings : Map.of());
        call(repository, snapshots -> snapshots.createRepository(request, RequestOptions.DEFAULT));
    }

    /**
     * The snapshots of the repository, oldest first.
     */
    List<BackupSnapshotInfo> getAllSnapshots(String repository) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        List<BackupSnapshotInfo> result = new ArrayList<>();
        for (SnapshotInfo snapshot : call(repository, snapshots -> snapshots.get(new GetSnapshotsRequest(repository), RequestOptions.DEFAULT)).getSnapshots()) {
            result.add(asBackupSnapshotInfo(snapshot));
        }
        // Sorting by start time puts the oldest first, whatever order OpenSearch returned.
        result.sort(Comparator.comparingLong(BackupSnapshotInfo::getStartTimeInMillis));
        return result;
    }

    /**
     * The snapshots named by the prefix followed by a time (as the backup job names them).
     */
    List<BackupSnapshotInfo> getAllSnapshotsWithPrefix(String repository, String prefix) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        List<BackupSnapshotInfo> result = getAllSnapshots(repository);
        // Every snapshot is fetched and the filtering is done here; the prefix check is left to
        // SnapshotName.
        result.removeIf(snapshot -> !SnapshotName.parse(snapshot.getSnapshotName()).hasPrefix(prefix));
        return result;
    }

    /**
     * The snapshot, or null when the repository has none of that name.
     */
    BackupSnapshotInfo getSnapshot(String repository, SnapshotName snapshotName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        // ignoreUnavailable makes a missing snapshot come back as an empty list instead of an
        // error, which becomes the null answer.
        List<SnapshotInfo> found = call(repository, snapshots -> snapshots.get(new GetSnapshotsRequest(repository, new String[]{snapshotName.asString()})
                .ignoreUnavailable(true), RequestOptions.DEFAULT)).getSnapshots();
        return found.isEmpty() ? null : asBackupSnapshotInfo(found.get(0));
    }

    long getTimestampOfLatestSnapshot(List<BackupSnapshotInfo> snapshots) {
        // The start of the most recent snapshot, or 0 for an empty list.
        return snapshots.stream().mapToLong(BackupSnapshotInfo::getStartTimeInMillis).max().orElse(0);
    }

    /**
     * A snapshot of the indices (names, aliases or patterns); null when it did not succeed.
     */
    BackupSnapshotInfo createSnapshot(String repository, SnapshotName snapshotName, Set<String> indices)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOG.info("createSnapshot " + snapshotName + " of " + indices);
        // waitForCompletion makes the response carry the finished snapshot's info; the global
        // state is left out, so only the named indices are stored.
        SnapshotInfo snapshot = call(repository, snapshots -> snapshots.create(new CreateSnapshotRequest(repository, snapshotName.asString())
                .indices(indices.toArray(new String[0])).includeGlobalState(false).waitForCompletion(true), RequestOptions.DEFAULT)).getSnapshotInfo();
        // A snapshot in any state other than SUCCESS is logged and answered as null rather than
        // thrown; this method does not delete it.
        if (snapshot == null || snapshot.state() != SnapshotState.SUCCESS) {
            LOG.warning("The snapshot " + snapshotName + " did not succeed: " + (snapshot == null ? null : snapshot.state() + " " + snapshot.reason()));
            return null;
        }
        return asBackupSnapshotInfo(snapshot);
    }

    /**
     * Deletes those of the snapshots (may be null) started longer ago than they are kept; answers
     * the deleted ones.
     */
    List<BackupSnapshotInfo> deleteOldSnapshots(String repository, List<BackupSnapshotInfo> snapshots, long keepBackupsDurationInSeconds)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        List<BackupSnapshotInfo> deleted = new ArrayList<>();
        // Example: keeping 86400 seconds at 100,000,000 ms gives 13,600,000; a snapshot started at
        // 10,000,000 is deleted, one started at exactly 13,600,000 is kept.
        long keptFrom = System.currentTimeMillis() - keepBackupsDurationInSeconds * 1000;
        for (BackupSnapshotInfo snapshot : snapshots == null ? List.<BackupSnapshotInfo>of() : snapshots) {
            if (snapshot.getStartTimeInMillis() < keptFrom) {
                // Snapshots are deleted one by one; if a deletion fails, the exception ends the
                // loop, earlier deletions stand and no list is returned.
                deleteSnapshot(repository, SnapshotName.parse(snapshot.getSnapshotName()));
                deleted.add(snapshot);
            }
        }
        return deleted;
    }

    void deleteSnapshot(String repository, SnapshotName snapshotName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOG.info("deleteSnapshot " + snapshotName);
        call(repository, snapshots -> snapshots.delete(new DeleteSnapshotRequest(repository, snapshotName.asString()), RequestOptions.DEFAULT));
    }

    void restoreSingleSnapshotIndex(String repository, SnapshotName snapshotName, String index, String newIndexName, boolean includeAliases)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        // The pattern "(.+)" matches the whole index name and the replacement has no group, so the
        // single index is restored as exactly newIndexName, e.g. "orders" as "orders-copy".
        restore(repository, snapshotName, new String[]{index}, "(.+)", newIndexName, includeAliases);
    }

    void restoreAllSnapshotIndices(String repository, SnapshotName snapshotName, boolean includeAliases)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        // With no index list and no rename, every index of the snapshot is restored under its own
        // name.
        restore(repository, snapshotName, null, null, null, includeAliases);
    }

    /**
     * Restores every index of the snapshot under the name that the pattern and the replacement
     * (<code>$1</code> for a group) make of its name.
     */
    void restoreSnapshotIndices(String repository, SnapshotName snapshotName, String renamePattern, String renameReplacement, boolean includeAliases)
            throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        restore(repository, snapshotName, null, renamePattern, renameReplacement, includeAliases);
    }

    private void restore(String repository, SnapshotName snapshotName, String[] indices, String renamePattern, String renameReplacement,
                                boolean includeAliases) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOG.info("restore " + snapshotName + (renameReplacement == null ? "" : " to " + renameReplacement));
        // Restores wait for completion so the shard counts can be checked below; the global state
        // is never restored.
        RestoreSnapshotRequest request = new RestoreSnapshotRequest(repository, snapshotName.asString())
                .includeAliases(includeAliases).includeGlobalState(false).waitForCompletion(true);
        // A null index list leaves the request's default, which restores every index in the
        // snapshot.
        if (indices != null) {
            request.indices(indices);
        }
        // Renaming is set only when there is a pattern; a replacement without a pattern is
        // ignored.
        if (renamePattern != null) {
            request.renamePattern(renamePattern).renameReplacement(renameReplacement);
        }
        RestoreInfo restoreInfo = call(repository, snapshots -> snapshots.restore(request, RequestOptions.DEFAULT)).getRestoreInfo();
        // A missing restore info or any failed shard is thrown as an error.
        if (restoreInfo == null || restoreInfo.failedShards() > 0) {
            throw new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION, "The snapshot '" + snapshotName + "' was not fully restored.");
        }
    }

    private static BackupSnapshotInfo asBackupSnapshotInfo(SnapshotInfo snapshot) {
        return new BackupSnapshotInfo(snapshot.snapshotId().getName(), snapshot.indices(), snapshot.startTime());
    }

    /**
     * Lets the lambdas throw the IOException of the client's blocking calls, so call can map it.
     */
    private interface SnapshotCall<T> {
        T run(SnapshotClient snapshots) throws IOException;
    }

    /**
     * The status exception is caught before its supertype OpenSearchException so a missing
     * repository can be told apart; String.valueOf keeps a null message from throwing.
     */
    private <T> T call(String repository, SnapshotCall<T> call) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
        try {
            return call.run(oss.getClient().snapshot());
        } catch (OpenSearchStatusException ex) {
            // Only a 404 whose message names repository_missing_exception counts as a missing
            // repository; any other 404 is thrown as OpenSearchRelatedException.
            if (ex.status() == RestStatus.NOT_FOUND && String.valueOf(ex.getMessage()).contains("repository_missing_exception")) {
                throw new BackupRepositoryNotFoundException(repository, ex);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
}

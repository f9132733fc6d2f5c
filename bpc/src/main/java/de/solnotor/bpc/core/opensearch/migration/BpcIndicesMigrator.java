package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.index.reindex.ReindexRequest;

/**
 * Brings the BPC indices to the form the program needs: each is created with its mapping when it
 * does not exist yet. The configuration, notification and audit-log indices are aliases over an
 * index of a new name each time (so a backup can be activated by moving the alias); the mapping of
 * the index behind such an alias is brought up to date, and an index made under the alias' own
 * name by an earlier version is copied into one behind the alias.
 */
public class BpcIndicesMigrator {

    private static final Logger LOG = Logger.getLogger(BpcIndicesMigrator.class.getName());

    public static final String BPC_CONFIGURATION_INDEX = "bpc-configuration";
    /**
     * The version of the form in which the program stores its settings.
     */
    public static final int BPC_CONFIGURATION_MODEL_VERSION = 1;
    public static final String BPC_NOTIFICATION_INDEX = "bpc-notification";
    public static final String BPC_AUDITLOG_INDEX = "bpc-auditlog";
    public static final String BPC_FILESTORAGE_INDEX = "bpc-filestorage";
    public static final String BPC_DATALOCK_INDEX = "bpc-datalock";
    public static final List<String> BPC_ALIASES = List.of(BPC_CONFIGURATION_INDEX, BPC_NOTIFICATION_INDEX, BPC_AUDITLOG_INDEX);

    private final OpenSearchService openSearchService;

    public BpcIndicesMigrator(OpenSearchService openSearchService) {
        this.openSearchService = openSearchService;
    }

    /**
     * Settings keep values of any JSON type, so only the fields they are found by are indexed.
     */
    public void migrateBpcConfigurationIndex() throws IndexMigrationException {
        ensureAlias(BPC_CONFIGURATION_INDEX, Map.of("dynamic", false, "_meta", Map.of("modelVersion", BPC_CONFIGURATION_MODEL_VERSION), "properties", Map.of(
                "id", keyword(), "moduleId", keyword(), "instanceId", keyword(), "instanceType", keyword(),
                "name", keyword(), "type", keyword())));
    }

    public void migrateBpcNotificationIndex() throws IndexMigrationException {
        ensureAlias(BPC_NOTIFICATION_INDEX, Map.of("properties", Map.of("timestamp", Map.of("type", "date"))));
    }

    /**
     * The old and new values of an entry are kept as text, whatever JSON type they came as.
     */
    public void migrateBpcAuditlogIndex() throws IndexMigrationException {
        ensureAlias(BPC_AUDITLOG_INDEX, Map.of("properties", Map.of("timestamp", Map.of("type", "date"),
                "old", Map.of("type", "text"), "new", Map.of("type", "text"))));
    }

    /**
     * The file metadata: names and places are sorted and found as whole values.
     */
    public void migrateBpcFileStorageIndex() throws IndexMigrationException {
        ensureIndex(BPC_FILESTORAGE_INDEX, Map.of("properties", Map.ofEntries(Map.entry("id", keyword()),
                Map.entry("fileName", keyword()), Map.entry("contentType", keyword()), Map.entry("size", Map.of("type", "long")),
                Map.entry("backendConnectionId", keyword()), Map.entry("bucket", keyword()), Map.entry("fileKey", keyword()),
                Map.entry("creatorServiceId", keyword()), Map.entry("createdBy", keyword()), Map.entry("created", Map.of("type", "date")),
                Map.entry("modifiedBy", keyword()), Map.entry("modified", Map.of("type", "date")))));
    }

    /**
     * Locks are any JSON documents, so their fields are mapped as they come.
     */
    public void migrateBpcDatalockIndex() throws IndexMigrationException {
        ensureIndex(BPC_DATALOCK_INDEX, Map.of());
    }

    private static Map<String, Object> keyword() {
        return Map.of("type", "keyword");
    }

    private void ensureAlias(String alias, Map<String, Object> mapping) throws IndexMigrationException {
        try {
            if (!openSearchService.getIndexNamesWithAlias(alias).isEmpty()) {
                openSearchService.getClient().indices().putMapping(new PutMappingRequest(alias).source(mapping), RequestOptions.DEFAULT);
                return;
            }
            String index = openSearchService.newIndexNameForAlias(alias);
            CreateIndexRequest request = new CreateIndexRequest(index).settings(Map.of("number_of_replicas", 0)).mapping(mapping);
            if (!openSearchService.existsIndex(alias)) {
                LOG.info("Creating the index " + index + " with the alias " + alias);
                openSearchService.getClient().indices().create(request.alias(new Alias(alias)), RequestOptions.DEFAULT);
                return;
            }
            LOG.info("Copying the index " + alias + " to " + index + " behind the alias " + alias);
            openSearchService.getClient().indices().create(request, RequestOptions.DEFAULT);
            openSearchService.getClient().reindex(new ReindexRequest().setSourceIndices(alias).setDestIndex(index).setRefresh(true), RequestOptions.DEFAULT);
            openSearchService.deleteIndex(alias);
            openSearchService.addAliasToIndex(alias, index);
        } catch (Exception ex) {
            throw new IndexMigrationException(alias, ex);
        }
    }

    private void ensureIndex(String index, Map<String, Object> mapping) throws IndexMigrationException {
        try {
            if (!openSearchService.getClient().indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT)) {
                LOG.info("Creating the index " + index);
                openSearchService.getClient().indices().create(new CreateIndexRequest(index)
                        .settings(Map.of("number_of_replicas", 0)).mapping(mapping), RequestOptions.DEFAULT);
            }
        } catch (Exception ex) {
            throw new IndexMigrationException(index, ex);
        }
    }
}

package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Map;
import java.util.logging.Logger;

import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;

/**
 * Brings the BPC indices to the form the program needs: each is created with its mapping when it
 * does not exist yet.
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

   private final OpenSearchService openSearchService;

   public BpcIndicesMigrator(OpenSearchService openSearchService) {
      this.openSearchService = openSearchService;
   }

   /**
    * Settings keep values of any JSON type, so only the fields they are found by are indexed.
    */
   public void migrateBpcConfigurationIndex() throws IndexMigrationException {
      ensureIndex(BPC_CONFIGURATION_INDEX, Map.of("dynamic", false, "properties", Map.of(
              "id", keyword(), "moduleId", keyword(), "instanceId", keyword(), "instanceType", keyword(),
              "name", keyword(), "type", keyword())));
   }

   public void migrateBpcNotificationIndex() throws IndexMigrationException {
      ensureIndex(BPC_NOTIFICATION_INDEX, Map.of("properties", Map.of("timestamp", Map.of("type", "date"))));
   }

   /**
    * The old and new values of an entry are kept as text, whatever JSON type they came as.
    */
   public void migrateBpcAuditlogIndex() throws IndexMigrationException {
      ensureIndex(BPC_AUDITLOG_INDEX, Map.of("properties", Map.of("timestamp", Map.of("type", "date"),
              "old", Map.of("type", "text"), "new", Map.of("type", "text"))));
   }

   private static Map<String, Object> keyword() {
      return Map.of("type", "keyword");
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

package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /status jobs through the started program.
 */
class StatusIT {

   private static final String MAINTENANCE_SETTING = "/bpc-configuration/_doc/_core_noinstance_maintenanceMode_enabled";

   private static BpcHarness bpc;

   @BeforeAll
   static void start() throws Exception {
      bpc = BpcHarness.get();
   }

   @Test
   void healthBpcOpenSearchMaintenanceAndClusterMasterWhileAllRuns() throws Exception {
      for (String path : new String[] { "/status/health", "/status/bpc", "/status/opensearch", "/status/maintenance", "/status/clustermaster" }) {
         assertEquals(200, bpc.get(path).statusCode(), path);
      }
   }

   @Test
   void openSearchStoppedIs503() throws Exception {
      bpc.stopOpenSearch();
      try {
         assertEquals(503, bpc.get("/status/opensearch").statusCode());
         assertEquals(503, bpc.get("/status/health").statusCode());
         assertEquals(200, bpc.get("/status/bpc").statusCode());
      } finally {
         bpc.startOpenSearch();
         bpc.waitForStatus("/status/opensearch", 200);
      }
      assertEquals(200, bpc.get("/status/health").statusCode());
   }

   @Test
   void maintenanceModeSetWhileStoppedIs503AfterTheStart() throws Exception {
      bpc.stopProgram();
      setMaintenanceMode(true);
      bpc.startProgram();
      try {
         assertEquals(503, bpc.get("/status/maintenance").statusCode());
         assertEquals(503, bpc.get("/status/health").statusCode());
         assertEquals(200, bpc.get("/status/opensearch").statusCode());
      } finally {
         bpc.stopProgram();
         setMaintenanceMode(false);
         bpc.startProgram();
      }
      assertEquals(200, bpc.get("/status/maintenance").statusCode());
      assertEquals(200, bpc.get("/status/health").statusCode());
   }

   /**
    * Writes the stored core setting maintenanceMode_enabled in the configuration index.
    */
   private static void setMaintenanceMode(boolean enabled) throws Exception {
      URI uri = URI.create(bpc.openSearchUrl() + MAINTENANCE_SETTING);
      HttpResponse<String> stored = bpc.send(HttpRequest.newBuilder(uri).GET());
      assertEquals(200, stored.statusCode(), stored.body());
      ObjectNode setting = (ObjectNode) BpcHarness.JSON.readTree(stored.body()).get("_source");
      setting.put("value", enabled);
      HttpResponse<String> written = bpc.send(HttpRequest.newBuilder(URI.create(uri + "?refresh=true"))
              .header("Content-Type", "application/json")
              .PUT(HttpRequest.BodyPublishers.ofString(setting.toString())));
      assertEquals(200, written.statusCode(), written.body());
   }
}

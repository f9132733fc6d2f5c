/*
 * Tests how the program works with the BPC plugin endpoints under /_plugins/bpc in the OpenSearch
 * node. The program announces itself as a connected server, a second started program appears there
 * and is queried through the first, and a peer UUID registered in the plugin unlocks the admin
 * status through X-Active-Active without a session. Two tests build an
 * OpenSearchBpcPluginManagerImpl directly on an OpenSearchServiceImpl to exercise filters, plugin
 * config and replication jobs. The last test stops the node to watch the plugin state change in
 * GET status. Tests that change shared state (second program, peer entry, node) undo it in finally
 * blocks.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager.PluginState;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManagerImpl;
import de.solnotor.bpc.it.BpcHarness.Login;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The BPC OpenSearch plugin (its stand-in in the OpenSearch node) with the started program: the
 * program as a connected server, another server's status, X-Active-Active, the plugin manager's
 * filters, config and jobs, and the plugin state in GET status.
 */
class OpenSearchBpcPluginIT extends BpcIT {


    @Test
    void theProgramIsAConnectedServerAndAnAdminGetsAnotherServersStatus() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // The first program's own UUID, read from its admin status, must appear among the plugin's
        // connected servers. awaitConnectedServer waits because the announcement may not have
        // happened yet.
        awaitConnectedServer("serverUUID", adminStatus(admin).get("serverUUID").asText());
        // Only the port of the returned URL is kept, because the second server is then looked up
        // in the plugin by serverHttpPort.
        int secondPort = URI.create(bpc.startSecondProgram()).getPort();
        String secondUUID;
        try {
            // Assigned inside try and read again after finally. A failed wait throws first, so
            // that later read never runs without a value.
            secondUUID = awaitConnectedServer("serverHttpPort", String.valueOf(secondPort)).get("serverUUID").asText();
            // The admin asks the first program for the second's status by UUID. The answer must
            // come from the second server and report its plugin ACCESSIBLE.
            HttpResponse<String> remote = bpc.call(admin, "GET", "/status/server/" + secondUUID, null, null);
            assertEquals(200, remote.statusCode(), remote.body());
            JsonNode status = BpcHarness.JSON.readTree(remote.body());
            assertEquals(secondUUID, status.get("serverUUID").asText());
            assertEquals("ACCESSIBLE", status.at("/openSearchBpcPlugin/state").asText());
        } finally {
            bpc.stopSecondProgram();
        }
        // Checked once, without waiting: after stopSecondProgram the plugin's server list must no
        // longer contain the second UUID.
        assertFalse(plugin("GET", "/servers", null).body().contains(secondUUID), "a stopped server leaves the plugin");
    }

    @Test
    void xActiveActiveWithAConnectedServersUuidGetsTheAdminStatusWithoutSession() throws Exception {
        String peer = "it-peer-server";
        // Registers a made-up peer directly in the plugin, so the program finds its UUID among the
        // connected servers.
        assertEquals(200, plugin("PUT", "/servers/" + peer, "{\"serverUUID\":\"" + peer + "\",\"serverAddress\":\"127.0.0.1\",\"serverHttpPort\":1}")
                .statusCode());
        try {
            // With that UUID in X-Active-Active and no session, /status answers with the admin
            // view that includes openSearchBpcPlugin.
            HttpResponse<String> known = bpc.get("/status", "X-Active-Active", peer);
            assertEquals(200, known.statusCode());
            assertTrue(BpcHarness.JSON.readTree(known.body()).has("openSearchBpcPlugin"), known.body());
            // An unknown UUID still gets 200, but with an empty body instead of an error.
            HttpResponse<String> unknown = bpc.get("/status", "X-Active-Active", "it-unknown-server");
            assertEquals(200, unknown.statusCode());
            assertEquals("", unknown.body());
        } finally {
            // Removes the peer entry whatever the outcome, leaving the plugin's server list as
            // before.
            plugin("DELETE", "/servers/" + peer, null);
        }
    }

    @Test
    void filtersRegisteredThroughTheManagerAreListedAndRemoved() throws Exception {
        // A new service for each test, closed in finally.
        OpenSearchServiceImpl openSearch = openSearchService();
        try {
            // The manager speaks for a server with UUID it-filters, not for the running program.
            OpenSearchBpcPluginManagerImpl manager = new OpenSearchBpcPluginManagerImpl(null, new ServerStateInfoDTO("it-filters", "127.0.0.1", 1));
            assertEquals(200, manager.registerFilter(openSearch, new FilterDTO("a", "index-a")));
            manager.registerFilters(openSearch, new FiltersDTO(List.of(new FilterDTO("b", "index-b"), new FilterDTO("c", "index-c"))));
            // Single and batch registrations add up in registration order: a, then b and c.
            assertEquals(List.of("a", "b", "c"), ids(manager.getRegisteredFilters(openSearch)));
            // Unregistering needs only the id. A second removal of b answers 404, so the plugin
            // reports unknown ids instead of ignoring them.
            assertEquals(200, manager.unregisterFilter(openSearch, new FilterDTO("b", null)));
            assertEquals(404, manager.unregisterFilter(openSearch, new FilterDTO("b", null)));
            assertEquals(List.of("a", "c"), ids(manager.getRegisteredFilters(openSearch)));
            // unregisterAllFilters leaves an empty list, and after these calls the manager's state
            // is still ACCESSIBLE.
            assertEquals(200, manager.unregisterAllFilters(openSearch));
            assertEquals(List.of(), ids(manager.getRegisteredFilters(openSearch)));
            assertEquals(PluginState.ACCESSIBLE, manager.getPluginState());
        } finally {
            openSearch.close();
        }
    }

    @Test
    void theManagerReadsThePluginConfigAndHandsReplicationJobsOver() throws Exception {
        OpenSearchServiceImpl openSearch = openSearchService();
        try {
            OpenSearchBpcPluginManagerImpl manager = new OpenSearchBpcPluginManagerImpl(null, new ServerStateInfoDTO("it-jobs", "127.0.0.1", 1));
            // Sets the plugin config directly at the node, then reads it back through the manager
            // as a settings map.
            assertEquals(200, plugin("PUT", "/config", "{\"orchestration\":true}").statusCode());
            assertEquals(Map.of("orchestration", true), manager.getOpenSearchBpcPluginConfig(openSearch).getSettings());
            ReplicationJobsDTO jobs = new ReplicationJobsDTO();
            // The arguments are id, enabled flag and config hash code, as the expected JSON below
            // names them.
            jobs.add(new ReplicationJobDTO("job-1", true, 7));
            assertEquals(200, manager.orchestrateReplicationJobs(openSearch, jobs));
            // The jobs are stored under the manager's server UUID, it-jobs, and compared as exact
            // JSON, so field names and their order matter.
            assertEquals("{\"replicationJobs\":[{\"jobId\":\"job-1\",\"enabled\":true,\"configHashcode\":7}]}",
                    plugin("GET", "/servers/it-jobs/replicationjobs", null).body());
        } finally {
            openSearch.close();
        }
    }

    @Test
    void thePluginStateInStatusIsAccessibleAndNotAccessibleWhileTheNodeIsDown() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        assertEquals("ACCESSIBLE", adminStatus(admin).at("/openSearchBpcPlugin/state").asText());
        // While the node is stopped, both the plugin state and openSearchState must read
        // NOT_ACCESSIBLE in the admin status.
        bpc.stopOpenSearch();
        try {
            JsonNode down = adminStatus(admin);
            assertEquals("NOT_ACCESSIBLE", down.at("/openSearchBpcPlugin/state").asText());
            assertEquals("NOT_ACCESSIBLE", down.get("openSearchState").asText());
        } finally {
            // Restarts the node and waits until /status/opensearch answers 200, so later tests
            // find it up.
            bpc.startOpenSearch();
            bpc.waitForStatus("/status/opensearch", 200);
        }
    }

    /**
     * Fails the test unless the admin's GET /status answers 200, then parses the body.
     */
    private static JsonNode adminStatus(Login admin) throws Exception {
        HttpResponse<String> response = bpc.call(admin, "GET", "/status", null, null);
        assertEquals(200, response.statusCode(), response.body());
        return BpcHarness.JSON.readTree(response.body());
    }

    /**
     * The state info of the server that the stand-in lists with the field's value, waiting for the
     * program's next announcement (the stand-in forgets its servers when the node restarts).
     */
    private static JsonNode awaitConnectedServer(String field, String value) throws Exception {
        // Polls once a second for up to 60 seconds. Each pass reads all connectedServers and
        // compares the field under serverStateInfo as text, which is why a port is passed as a
        // string. It returns the first matching serverStateInfo, and the assertion fails the test
        // once time is up.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            for (JsonNode server : BpcHarness.JSON.readTree(plugin("GET", "/servers", null).body()).get("connectedServers")) {
                if (value.equals(server.at("/serverStateInfo/" + field).asText())) {
                    return server.get("serverStateInfo");
                }
            }
            assertTrue(System.currentTimeMillis() < end, "the plugin does not list the server with " + field + " " + value);
            Thread.sleep(1000);
        }
    }

    /**
     * A request to the plugin stand-in at the OpenSearch node.
     */
    private static HttpResponse<String> plugin(String method, String path, String json) throws Exception {
        // Every request carries a JSON content type. A null body sends none, as for GET and
        // DELETE.
        return bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + "/_plugins/bpc" + path)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    private static OpenSearchServiceImpl openSearchService() {
        // A dynamic proxy implements CoreBundleConfiguration, and its handler returns the node URL
        // for every method whatever its name. Any method it is asked for must therefore have a
        // return type a String can be cast to.
        return new OpenSearchServiceImpl((CoreBundleConfiguration) Proxy.newProxyInstance(OpenSearchBpcPluginIT.class.getClassLoader(),
                new Class<?>[] { CoreBundleConfiguration.class }, (proxy, method, args) -> bpc.openSearchUrl()));
    }

    /**
     * Collects the filter ids in list order, so the tests can compare registration order.
     */
    private static List<String> ids(FiltersDTO filters) {
        List<String> ids = new ArrayList<>();
        filters.getFilters().forEach(filter -> ids.add(filter.getId()));
        return ids;
    }
}

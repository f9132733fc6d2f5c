/*
 * Integration tests for the /status endpoints, run over HTTP against the started program through
 * the shared harness `bpc` inherited from BpcIT. The tests log in, create users and call the
 * endpoints to check what each caller may see. The last two tests stop OpenSearch or restart the
 * program, and each restores the running state in a finally block so that later tests find a
 * working system. setMaintenanceMode writes straight to OpenSearch, bypassing the program, and is
 * only called while the program is stopped.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URI;
import java.util.Set;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The /status jobs through the started program.
 */
class StatusIT extends BpcIT {

    /**
     * Path of the maintenance setting's document in the configuration index, relative to the
     * OpenSearch base URL; setMaintenanceMode appends it to that URL.
     */
    private static final String MAINTENANCE_SETTING = "/bpc-configuration/_doc/_core_noinstance_maintenanceMode_enabled";


    @Test
    void statusIsEmptyWithoutSessionTheUserViewForAUserAndTheAdminViewForAnAdmin() throws Exception {
        // Without a session cookie, /status still answers 200 but with an empty body, not with
        // 401.
        HttpResponse<String> none = bpc.get("/status");
        assertEquals(200, none.statusCode());
        assertEquals("", none.body());
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        bpc.createUser(admin, "status-user", "Status-Secret1");
        // The user is logged in inline, so this call and the admin login are the two sessions that
        // the admin view counts below.
        JsonNode user = okJson(bpc.call(bpc.login("status-user", "Status-Secret1"), "GET", "/status", null, null));
        assertEquals("BPC", user.get("serverName").asText());
        assertFalse(user.get("licensed").asBoolean());
        // The fields serverUUID and sessions belong only to the admin view; the whole body is the
        // failure message so the extra fields can be seen.
        assertFalse(user.has("serverUUID") || user.has("sessions"), user.toString());
        JsonNode adminView = okJson(bpc.call(admin, "GET", "/status", null, null));
        assertEquals("BPC", adminView.get("serverName").asText());
        // Count 2 matches the admin's login and the new user's login above.
        assertEquals(2, adminView.at("/sessions/count").asInt());
        assertEquals(5, adminView.at("/sessions/concurrentUserLimit").asInt());
        assertEquals("INFO", adminView.get("logLevel").asText());
        assertTrue(Set.of("GREEN", "YELLOW").contains(adminView.get("openSearchState").asText()), adminView.toString());
        // This compares raw JSON text, so it depends on the module entry's field order and spacing
        // as well as its values.
        assertTrue(adminView.get("modules").toString().contains("{\"id\":\"_core\",\"name\":\"Core\",\"loaded\":true}"), adminView.toString());
        assertTrue(adminView.get("license").has("application"));
    }

    @Test
    void sessionsNeedTheRightGetSessionStatusAndHideTheSessionIds() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        bpc.createUser(admin, "sessions-user", "Sessions-Secret1");
        // Only this user gets the right getSessionStatus; the other user has no extra rights,
        // which gives the 403 case below.
        bpc.createUser(admin, "sessions-viewer", "Sessions-Secret1", "getSessionStatus");
        assertEquals(401, bpc.get("/status/sessions").statusCode());
        // A logged-in user without the right gets 403, while no session at all gets 401 on the
        // line above.
        assertEquals(403, bpc.call(bpc.login("sessions-user", "Sessions-Secret1"), "GET", "/status/sessions", null, null).statusCode());
        HttpResponse<String> sessions = bpc.call(bpc.login("sessions-viewer", "Sessions-Secret1"), "GET", "/status/sessions", null, null);
        assertEquals(200, sessions.statusCode());
        JsonNode body = okJson(sessions);
        // Three sessions: the admin's and one login each of the two new users.
        assertEquals(3, body.get("count").asInt());
        for (String user : new String[] { BpcHarness.ADMIN, "sessions-user", "sessions-viewer" }) {
            assertTrue(body.get("sessions").toString().contains("\"loginName\":\"" + user + "\""), body.toString());
        }
        // The cookie has the form name=value, and the part after the first '=' is the session id,
        // which must not appear anywhere in the response text.
        assertFalse(sessions.body().contains(admin.cookie.substring(admin.cookie.indexOf('=') + 1)), "a session id is shown");
    }

    /**
     * Checks for 200 first and passes the body as the failure message, so an error response shows
     * its text instead of a parse error.
     */
    private static JsonNode okJson(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return BpcHarness.JSON.readTree(response.body());
    }

    @Test
    void healthBpcOpenSearchMaintenanceAndClusterMasterWhileAllRuns() throws Exception {
        // The path is the assertion message, so a failure names the endpoint that did not answer
        // 200.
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
            // /status/bpc stays 200 while OpenSearch is down, whereas /status/health follows the
            // failing OpenSearch check.
            assertEquals(200, bpc.get("/status/bpc").statusCode());
        } finally {
            bpc.startOpenSearch();
            // Waiting until OpenSearch reports 200 again keeps the next assertion, and later
            // tests, from running against a half-started cluster.
            bpc.waitForStatus("/status/opensearch", 200);
        }
        assertEquals(200, bpc.get("/status/health").statusCode());
    }

    @Test
    void maintenanceModeSetWhileStoppedIs503AfterTheStart() throws Exception {
        bpc.stopProgram();
        // The setting is written while the program is stopped, so the value is only picked up at
        // the next start.
        setMaintenanceMode(true);
        bpc.startProgram();
        try {
            assertEquals(503, bpc.get("/status/maintenance").statusCode());
            assertEquals(503, bpc.get("/status/health").statusCode());
            // OpenSearch is still healthy, so the 503 from /status/health comes only from
            // maintenance mode.
            assertEquals(200, bpc.get("/status/opensearch").statusCode());
        } finally {
            // Clearing the flag needs the same stop, write, start order, or the program would keep
            // running in maintenance mode.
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
        // Reads the stored document and changes only its value field, so the other fields in
        // _source are written back unchanged.
        HttpResponse<String> stored = bpc.send(HttpRequest.newBuilder(uri).GET());
        assertEquals(200, stored.statusCode(), stored.body());
        ObjectNode setting = (ObjectNode) BpcHarness.JSON.readTree(stored.body()).get("_source");
        setting.put("value", enabled);
        // refresh=true makes OpenSearch refresh the index before answering, so the new value can
        // be searched as soon as the PUT returns.
        HttpResponse<String> written = bpc.send(HttpRequest.newBuilder(URI.create(uri + "?refresh=true"))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(setting.toString())));
        assertEquals(200, written.statusCode(), written.body());
    }
}

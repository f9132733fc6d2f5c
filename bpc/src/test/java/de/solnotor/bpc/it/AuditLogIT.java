/*
 * Posts audit log entries as the admin and reads them back from the bpc-auditlog index in
 * OpenSearch, checks the validation errors of the same endpoint, and follows the redirects of the
 * monitor deep link. Settings for monitor instances and the maintenance mode are written straight
 * into bpc-configuration by writeSetting while the program is stopped, and take effect on the next
 * start. Because waitForHits polls with refreshes, the checks hold although the service stores
 * entries in the background.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * POST /auditlog/log and GET /auditlog/open/monitor through the started program.
 */
class AuditLogIT extends BpcIT {

    private static final String JSON = "application/json";

    @Test
    void entriesOfTwoLevelsStandInTheIndexWithTheHeaderReferences() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // A random action per run lets the term query find only this run's two entries, whatever
        // earlier runs left in the index.
        String action = "it-" + UUID.randomUUID();
        // The lowercase level, the object in oldValues and the plain string in newValues are
        // checked below as "INFO", the JSON text {"a":1} in old and "two" in new.
        assertEquals(200, bpc.call(admin, "POST", "/auditlog/log", JSON, "{\"level\":\"info\",\"originator\":\"tester\",\"action\":\"" + action
                + "\",\"description\":\"first\",\"oldValues\":{\"a\":1},\"newValues\":\"two\"}").statusCode());
        // Built by hand to add the X-Iguasu-OrderId header, with the admin's cookie and CSRF token
        // set explicitly.
        HttpResponse<String> withHeader = bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/auditlog/log")))
                .header("Cookie", admin.cookie).header("X-Csrf-Token", admin.csrfToken).header("Content-Type", JSON)
                .header("X-Iguasu-OrderId", "header-42")
                .POST(HttpRequest.BodyPublishers.ofString("{\"level\":\"ERROR\",\"action\":\"" + action
                        + "\",\"description\":\"second\",\"externalReference\":{\"orderid\":\"body-1\",\"customer\":\"c7\"}}")));
        assertEquals(200, withHeader.statusCode(), withHeader.body());

        // The action goes in already JSON-quoted, because waitForHits splices it into the query as
        // a JSON value.
        JsonNode hits = waitForHits(BpcHarness.JSON.writeValueAsString(action), 2);
        JsonNode info = source(hits, "first");
        assertEquals("INFO", info.get("level").asText());
        assertEquals("tester", info.get("originator").asText());
        assertEquals("{\"a\":1}", info.get("old").asText());
        assertEquals("two", info.get("new").asText());
        assertTrue(info.get("timestamp_seq").asInt() > 0);
        for (String field : new String[] { "timestamp", "serverName", "serverUUID" }) {
            assertFalse(info.get(field).asText().isEmpty(), field);
        }
        assertFalse(info.has("externalReference"));
        JsonNode error = source(hits, "second");
        assertEquals("ERROR", error.get("level").asText());
        // The entry sent without an originator is stored with "[UNKNOWN]".
        assertEquals("[UNKNOWN]", error.get("originator").asText());
        // The header's order id replaces body-1 from the body, while the body's other reference,
        // customer c7, is kept.
        assertEquals(BpcHarness.JSON.readTree("{\"orderid\":\"header-42\",\"customer\":\"c7\"}"), error.get("externalReference"));
    }

    @Test
    void emptyBodyAndUnknownLevelAreValidationErrors() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        HttpResponse<String> empty = bpc.call(admin, "POST", "/auditlog/log", JSON, "");
        assertEquals(400, empty.statusCode());
        assertEquals("VALIDATION_MISSING_INPUT", json(empty).get("errorCode").asText());
        // A level that is not known and a missing level both count as invalid input, unlike the
        // empty body above.
        for (String body : new String[] { "{\"level\":\"loud\",\"action\":\"x\"}", "{\"action\":\"x\"}" }) {
            HttpResponse<String> invalid = bpc.call(admin, "POST", "/auditlog/log", JSON, body);
            assertEquals(400, invalid.statusCode(), body);
            assertEquals("VALIDATION_INVALID_INPUT", json(invalid).get("errorCode").asText());
        }
        assertEquals(401, bpc.call(null, "POST", "/auditlog/log", JSON, "{\"level\":\"INFO\"}").statusCode());
    }

    /**
     * Monitor instances and the maintenance mode are written as stored settings while the program
     * is stopped, until the configuration API exists.
     */
    @Test
    void openMonitorRedirectsToTheOneInstanceOrTheChoiceAndMaintenanceRefuses() throws Exception {
        // With no monitor instance set up yet, the deep link cannot be made and the service
        // answers 400.
        HttpResponse<String> none = bpc.get("/auditlog/open/monitor");
        assertEquals(400, none.statusCode(), none.body());
        assertEquals("DEEPLINK_CREATION_FAILED", json(none).get("errorCode").asText());

        bpc.stopProgram();
        writeSetting("monitor", "auditmon", "data_index", "bpc-auditlog");
        // othermon reads another index, so auditmon is the only instance on bpc-auditlog and the
        // link redirects straight to it.
        writeSetting("monitor", "othermon", "data_index", "bpc-other");
        bpc.startProgram();
        assertTrue(location("").endsWith("/?#/module/monitor/auditmon"), location(""));
        String filtered = location("?orderId=42");
        assertTrue(filtered.contains("/?#/module/monitor/auditmon//"), filtered);
        // The store state follows the first "//" after '#'; searching from '#' skips the "//" of
        // the URL scheme, and the rest decodes from Base64 to this JSON filter on
        // externalReference.orderId.
        assertEquals("{\"storeState\":{\"filters\":[{\"field\":\"externalReference.orderId\",\"operator\":\"=\",\"value\":\"42\",\"negated\":false}]}}",
                new String(Base64.getDecoder().decode(filtered.substring(filtered.indexOf("//", filtered.indexOf('#')) + 2)), StandardCharsets.UTF_8));

        bpc.stopProgram();
        writeSetting("monitor", "auditmon2", "data_index", "bpc-auditlog");
        // A second instance on bpc-auditlog makes two candidates, and the maintenance mode is
        // switched on for the checks in the try block.
        writeSetting("_core", "noinstance", "maintenanceMode_enabled", true);
        bpc.startProgram();
        try {
            Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
            HttpResponse<String> refused = bpc.call(admin, "POST", "/auditlog/log", JSON, "{\"level\":\"INFO\",\"action\":\"x\"}");
            assertEquals(503, refused.statusCode());
            assertEquals("AUDITLOG_MAINTENANCE", json(refused).get("errorCode").asText());
            assertEquals(503, bpc.get("/auditlog/open/monitor").statusCode());
        } finally {
            bpc.stopProgram();
            writeSetting("_core", "noinstance", "maintenanceMode_enabled", false);
            bpc.startProgram();
        }
        String choice = location("?title=" + URLEncoder.encode("Audit log", StandardCharsets.UTF_8));
        assertTrue(choice.contains("/?instanceIds="), choice);
        // 12 is the length of "instanceIds="; the list ends at the first '&', which the check
        // below shows starts the title parameter, and the two ids may come in either order.
        String ids = choice.substring(choice.indexOf("instanceIds=") + 12, choice.indexOf('&'));
        assertTrue(ids.equals("auditmon,auditmon2") || ids.equals("auditmon2,auditmon"), choice);
        // URLEncoder encodes the space as '+', so "Audit log" arrives as Audit+log.
        assertTrue(choice.contains("&title=Audit+log#/!-1/action/selectInstance"), choice);
    }

    private static String location(String query) throws Exception {
        HttpResponse<String> response = bpc.get("/auditlog/open/monitor" + query);
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    /**
     * Writes the value into the stored setting document moduleId_instanceId_name, keeping its other
     * fields; a setting not stored yet is made as a string setting.
     */
    private static void writeSetting(String moduleId, String instanceId, String name, Object value) throws Exception {
        URI uri = URI.create(bpc.openSearchUrl() + "/bpc-configuration/_doc/" + moduleId + "_" + instanceId + "_" + name);
        HttpResponse<String> stored = bpc.send(HttpRequest.newBuilder(uri).GET());
        // An existing document keeps all its fields and only its value is replaced; otherwise a
        // new string setting is built whose id is the last path segment, moduleId_instanceId_name.
        ObjectNode setting = stored.statusCode() == 200 ? (ObjectNode) json(stored).get("_source")
                : BpcHarness.JSON.createObjectNode().put("id", uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1))
                        .put("name", name).put("type", "string").put("moduleId", moduleId).put("instanceId", instanceId);
        setting.set("value", BpcHarness.JSON.valueToTree(value));
        // refresh=true makes the document searchable as soon as the PUT returns.
        HttpResponse<String> written = bpc.send(HttpRequest.newBuilder(URI.create(uri + "?refresh=true"))
                .header("Content-Type", JSON).PUT(HttpRequest.BodyPublishers.ofString(setting.toString())));
        // Any 2xx passes, as OpenSearch answers 200 for a replaced document and 201 for a new one.
        assertTrue(written.statusCode() / 100 == 2, written.body());
    }

    /**
     * The entries of the action in bpc-auditlog once there are as many as expected; the service
     * writes them in the background.
     */
    private static JsonNode waitForHits(String action, int expected) throws Exception {
        String query = "{\"query\":{\"term\":{\"action.keyword\":" + action + "}}}";
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Refreshing before every search makes entries written since the last round visible to
            // it.
            bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + "/bpc-auditlog/_refresh")).POST(HttpRequest.BodyPublishers.noBody()));
            HttpResponse<String> found = bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + "/bpc-auditlog/_search"))
                    .header("Content-Type", JSON).POST(HttpRequest.BodyPublishers.ofString(query)));
            JsonNode hits = json(found).get("hits").get("hits");
            // The loop ends once enough hits exist or after 30 s; the equality check then also
            // fails when there are more hits than expected.
            if (hits.size() >= expected || System.currentTimeMillis() > end) {
                assertEquals(expected, hits.size(), found.body());
                return hits;
            }
            Thread.sleep(300);
        }
    }

    /**
     * Picks the entry by its description and fails the test when no hit has it.
     */
    private static JsonNode source(JsonNode hits, String description) {
        for (JsonNode hit : hits) {
            if (description.equals(hit.get("_source").get("description").asText())) {
                return hit.get("_source");
            }
        }
        throw new AssertionError("no entry '" + description + "' in " + hits);
    }

}

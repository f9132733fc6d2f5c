/*
 * Exercises the configuration endpoints of the running program end to end, checking both the HTTP
 * answers and the documents they leave in the OpenSearch indices bpc-configuration and
 * bpc-auditlog. Each test logs in, mostly as the admin, through the shared harness and drives a
 * sequence of calls. Wherever a test changes stored settings, it undoes the change in a finally
 * block, so the tests that follow see the delivered defaults again. The static helpers pick a
 * module or a setting out of a returned JSON tree, send requests straight to OpenSearch, and poll
 * the audit log, whose entries appear some time after the call that caused them.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The configuration API (/configuration) through the started program.
 */
class ConfigurationIT extends BpcIT {

    /**
     * Content type of every JSON body, sent both to the program and directly to OpenSearch.
     */
    private static final String JSON = "application/json";

    /**
     * Linear search of the "settings" array of a module or instance node for the entry whose
     * "name" matches. It returns null when no entry matches, which several tests assert on to
     * prove that a setting is absent or hidden. A node without a "settings" field makes config.get
     * return null, and the loop then throws a NullPointerException.
     */
    private static JsonNode setting(JsonNode config, String name) {
        for (JsonNode setting : config.get("settings")) {
            if (name.equals(setting.get("name").asText())) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Same lookup over the "modules" array by "moduleId". It returns null when the module is
     * absent, for example for a user who may not see it.
     */
    private static JsonNode module(JsonNode globalConfig, String moduleId) {
        for (JsonNode module : globalConfig.get("modules")) {
            if (moduleId.equals(module.get("moduleId").asText())) {
                return module;
            }
        }
        return null;
    }

    /**
     * Bypasses the program so that tests can read or plant raw index documents. A null body is
     * sent as an empty body, which the GET and DELETE calls rely on.
     */
    private static HttpResponse<String> openSearch(String method, String path, String body) throws Exception {
        return bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + path)).header("Content-Type", JSON)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Waits for the audit entry of the action whose description names the text.
     */
    private static void assertAudited(String action, String text) throws Exception {
        // Query-string syntax: the action must match and the description must contain the text as
        // a phrase. The whole query is URL-encoded because it holds spaces, quotes and colons.
        String query = URLEncoder.encode("action:" + action + " AND description:\"" + text + "\"", StandardCharsets.UTF_8);
        // Polls up to 60 times with 500 ms pauses, about 30 seconds, because the entry is written
        // after the API call has returned.
        for (int i = 0; i < 60; i++) {
            HttpResponse<String> found = openSearch("GET", "/bpc-auditlog/_search?q=" + query, null);
            // A non-200 answer, for instance while the audit index does not exist yet, counts as
            // "not found yet", so the loop keeps waiting instead of failing.
            if (found.statusCode() == 200 && json(found).get("hits").get("total").get("value").asInt() > 0) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no audit entry " + action + " about " + text);
    }

    @Test
    void initNeedsNoSession() throws Exception {
        // Called without any login, because init serves the settings that the login page needs
        // before a session exists.
        HttpResponse<String> init = bpc.get("/configuration/init");
        assertEquals(200, init.statusCode(), init.body());
        JsonNode settings = json(init);
        // These are the delivered core defaults. They hold only if every earlier test restored the
        // settings it changed.
        assertTrue(settings.get("login_showTenant").asBoolean());
        assertEquals("BPC", settings.get("login_title").asText());
        assertEquals("en", settings.get("login_defaultLanguage").asText());
        // For the name and the cookie name, only a non-empty value is checked, not the value
        // itself.
        assertFalse(settings.get("core_name").asText().isEmpty());
        assertFalse(settings.get("bpc_cookie_name").asText().isEmpty());
        assertFalse(settings.get("maintenanceMode_enabled").asBoolean());
        assertTrue(settings.get("themes_available").isArray());
    }

    @Test
    void coreSettingStoredWhileStoppedShowsInInitAfterTheStart() throws Exception {
        // The program is stopped while the document is written directly to the index. After the
        // restart, init must show the stored value in place of the default.
        bpc.stopProgram();
        try {
            // The document id follows moduleId_instanceId_settingName, here with the core module
            // and its instance "noinstance". refresh=true makes the document searchable before the
            // program starts again.
            HttpResponse<String> stored = openSearch("PUT", "/bpc-configuration/_doc/_core_noinstance_login_title?refresh=true",
                    "{\"id\":\"_core_noinstance_login_title\",\"name\":\"login_title\",\"type\":\"string\",\"value\":\"Offline change\","
                    + "\"moduleId\":\"_core\",\"instanceId\":\"noinstance\",\"instanceType\":\"none\"}");
            assertTrue(stored.statusCode() == 200 || stored.statusCode() == 201, stored.body());
        } finally {
            // The restart sits in finally, so that a failed write still leaves a running program
            // for the other tests.
            bpc.startProgram();
        }
        try {
            assertEquals("Offline change", json(bpc.get("/configuration/init")).get("login_title").asText());
        } finally {
            // A fresh admin session after the restart deletes the stored setting, which brings
            // back the default title for the tests that follow.
            Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
            assertEquals(200, bpc.call(admin, "DELETE", "/configuration/_core/noinstance/settings/login_title", null, null).statusCode());
        }
    }

    @Test
    void adminReadsTheConfigurationAndChangesACoreSetting() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        JsonNode whole = json(bpc.call(admin, "GET", "/configuration", null, null));
        // The full configuration carries metadata: the model version, and the concrete index
        // behind the alias bpc-configuration, whose name ends in digits.
        assertEquals(1, whole.get("metadata").get("modelVersion").asInt());
        JsonNode fromIndex = whole.get("metadata").get("fromIndex");
        assertTrue(fromIndex.get("indexName").asText().matches("bpc-configuration_\\d+"), fromIndex.toString());
        assertTrue(fromIndex.get("aliases").has("bpc-configuration"), fromIndex.toString());
        JsonNode core = module(whole, "_core");
        // The admin sees restricted settings such as login_mandatoryRole, and the module defaults;
        // the test for a user without rights expects both to be hidden.
        assertNotNull(setting(core, "login_mandatoryRole"));
        assertTrue(core.get("defaultConfiguration").size() > 0);
        assertTrue(module(whole, "monitor").has("instancesDefaultConfiguration"));

        // The compact form drops the index metadata. It contains browser_title but not
        // login_title, which has no stored value at this point.
        JsonNode compact = json(bpc.call(admin, "GET", "/configuration/compact", null, null));
        assertFalse(compact.get("metadata").has("fromIndex"));
        JsonNode compactCore = module(compact, "_core");
        assertEquals("BPC", setting(compactCore, "browser_title").get("value").asText());
        assertNull(setting(compactCore, "login_title"));

        try {
            // The body is an array of name/value pairs. The change is then checked four ways:
            // through the module endpoint, the raw index document, the public init endpoint and
            // the audit log.
            HttpResponse<String> changed = bpc.call(admin, "POST", "/configuration/_core", JSON, "[{\"name\":\"login_title\",\"value\":\"Welcome\"}]");
            assertEquals(200, changed.statusCode(), changed.body());
            assertEquals("Welcome", setting(json(bpc.call(admin, "GET", "/configuration/_core", null, null)), "login_title").get("value").asText());
            assertEquals("Welcome", json(openSearch("GET", "/bpc-configuration/_doc/_core_noinstance_login_title", null)).get("_source").get("value").asText());
            assertEquals("Welcome", json(bpc.get("/configuration/init")).get("login_title").asText());
            assertAudited("ModuleUpdated", "login_title");

            // A boolean value for a string setting and an unknown setting name are both refused
            // with 400.
            assertEquals(400, bpc.call(admin, "POST", "/configuration/_core", JSON, "[{\"name\":\"login_title\",\"value\":true}]").statusCode());
            assertEquals(400, bpc.call(admin, "POST", "/configuration/_core", JSON, "[{\"name\":\"no_such_setting\",\"value\":1}]").statusCode());
        } finally {
            // Deleting the stored setting returns it to its default, which the line after the
            // block confirms through init.
            assertEquals(200, bpc.call(admin, "DELETE", "/configuration/_core/noinstance/settings/login_title", null, null).statusCode());
        }
        assertEquals("BPC", json(bpc.get("/configuration/init")).get("login_title").asText());
    }

    @Test
    void monitorInstanceIsCreatedTestedChangedAndDeleted() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        List<String> events = new CopyOnWriteArrayList<>();
        // The websocket is opened before any change so that no module event is missed, and the
        // admin's session cookie authenticates it. Its URL is built from the REST base URL by
        // switching the scheme to ws and replacing the CXF path with the websocket path.
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", admin.cookie)
                .buildAsync(URI.create(bpc.url("").replace("http:", "ws:").replace("/cxf/bpc-core", "/bpc-websocket")), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // Frames are collected in a thread-safe list because they arrive on
                        // another thread. request(1) asks for the next frame; without it the
                        // listener would receive nothing further.
                        events.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(30, TimeUnit.SECONDS);
        try {
            JsonNode newId = json(bpc.call(admin, "GET", "/configuration/monitor/none/newInstanceId", null, null));
            // The proposed id is prefixed with "m", and that prefixed value is the instance id
            // used in every later path and assertion.
            String id = "m" + newId.get("instanceId").asText();
            String path = "/configuration/monitor/" + id;

            // Creating an instance answers 201, while a later POST to the same path updates it and
            // answers 200.
            HttpResponse<String> created = bpc.call(admin, "POST", path, JSON,
                    "[{\"name\":\"module_name\",\"value\":\"Orders\"},{\"name\":\"data_index\",\"value\":\"bpc-configuration\"}]");
            assertEquals(201, created.statusCode(), created.body());
            JsonNode instance = json(bpc.call(admin, "GET", path, null, null));
            assertEquals("Orders", setting(instance, "module_name").get("value").asText());
            // A setting that was never given comes back with an empty string value rather than
            // being left out.
            assertEquals("", setting(instance, "data_historyIndex").get("value").asText());
            assertTrue(json(bpc.call(admin, "GET", "/configuration/monitor", null, null)).get("instancesCompact").toString().contains(id));
            assertAudited("ModuleInstanceCreated", id);

            // A second instance with the same module_name is still accepted with 200, but the
            // answer carries a warning that names the first instance. The duplicate is deleted
            // right away.
            HttpResponse<String> sameName = bpc.call(admin, "POST", path + "2", JSON, "[{\"name\":\"module_name\",\"value\":\"Orders\"}]");
            assertEquals(200, sameName.statusCode(), sameName.body());
            assertTrue(json(sameName).get("warnings").toString().contains(id), sameName.body());
            assertEquals(200, bpc.call(admin, "DELETE", path + "2", null, null).statusCode());

            // The connection test passes with an empty body. A body whose data_index names a
            // missing index makes it fail with 500 and CONNECTION_TEST_FAILED.
            assertEquals(200, bpc.call(admin, "POST", "/configuration/test/monitor/" + id, JSON, "{}").statusCode());
            HttpResponse<String> missingIndex = bpc.call(admin, "POST", "/configuration/test/monitor/" + id, JSON, "{\"data_index\":\"no-such-index\"}");
            assertEquals(500, missingIndex.statusCode());
            assertEquals("CONNECTION_TEST_FAILED", json(missingIndex).get("errorCode").asText());

            assertEquals(200, bpc.call(admin, "POST", path, JSON, "[{\"name\":\"data_historyIndex\",\"value\":\"bpc-auditlog\"}]").statusCode());
            assertEquals("bpc-auditlog", setting(json(bpc.call(admin, "GET", path, null, null)), "data_historyIndex").get("value").asText());

            // Deleting a single setting removes its document from the index (404 on
            // monitor_<id>_data_historyIndex), and the value reads as empty again. The audit
            // description names the module as 'Monitor' (monitor).
            assertEquals(200, bpc.call(admin, "DELETE", path + "/settings/data_historyIndex", null, null).statusCode());
            assertAudited("ModuleInstanceSettingDeleted", "and module 'Monitor' (monitor) deleted: data_historyIndex");
            assertEquals("", setting(json(bpc.call(admin, "GET", path, null, null)), "data_historyIndex").get("value").asText());
            assertEquals(404, openSearch("GET", "/bpc-configuration/_doc/monitor_" + id + "_data_historyIndex", null).statusCode());
            // Several settings are deleted at once by listing their names in the body of a DELETE
            // on the settings path.
            assertEquals(200, bpc.call(admin, "DELETE", path + "/settings", JSON, "[{\"name\":\"module_name\"},{\"name\":\"data_index\"}]").statusCode());
            assertEquals("", setting(json(bpc.call(admin, "GET", path, null, null)), "data_index").get("value").asText());

            // Deleting the instance makes it 404 through the API, and the count query shows that
            // no configuration document with its instanceId is left.
            assertEquals(200, bpc.call(admin, "DELETE", path, null, null).statusCode());
            assertEquals(404, bpc.call(admin, "GET", path, null, null).statusCode());
            assertEquals(0, json(openSearch("GET", "/bpc-configuration/_count?q=instanceId:" + id, null)).get("count").asInt());
            assertAudited("ModuleInstanceDeleted", id);
            // Each of the four module topics must reach the websocket with the instance id in the
            // message. Each topic is polled for up to about 30 seconds, because events are pushed
            // asynchronously.
            for (String topic : new String[] { "instanceCreated", "instanceUpdated", "settingUpdated", "instanceDeleted" }) {
                for (int i = 0; i < 60 && events.stream().noneMatch(event -> event.contains("module/" + topic) && event.contains(id)); i++) {
                    Thread.sleep(500);
                }
                assertTrue(events.stream().anyMatch(event -> event.contains("module/" + topic) && event.contains(id)), topic + " in " + events);
            }
        } finally {
            // abort closes the websocket at once, without a close handshake, and it runs even when
            // an assertion has failed.
            webSocket.abort();
        }
    }

    @Test
    void userWithoutRightsGetsNotFoundAndNotAllowed() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // The user is created without any roles in the body, so it stands for a user without
        // configuration rights.
        assertEquals(200, bpc.call(admin, "POST", "/im/users", JSON,
                "{\"id\":\"cora\",\"password\":\"Cora-Secret1\",\"firstName\":\"C\",\"lastName\":\"L\",\"email\":\"c@x\"}").statusCode());
        Login cora = bpc.login("cora", "Cora-Secret1");

        // Without rights, the configuration has no metadata and only the core module, and neither
        // restricted settings nor defaults are included.
        JsonNode whole = json(bpc.call(cora, "GET", "/configuration", null, null));
        assertFalse(whole.has("metadata"));
        assertEquals(1, whole.get("modules").size());
        JsonNode core = module(whole, "_core");
        assertNull(setting(core, "login_mandatoryRole"));
        assertFalse(core.has("defaultConfiguration"));

        // A module the user may not see answers 404 MODULE_NOT_FOUND rather than 403, also for a
        // POST to one of its instances. Writing or deleting a restricted setting of a visible
        // module answers 403.
        HttpResponse<String> monitor = bpc.call(cora, "GET", "/configuration/monitor", null, null);
        assertEquals(404, monitor.statusCode());
        assertEquals("MODULE_NOT_FOUND", json(monitor).get("errorCode").asText());
        assertEquals(404, bpc.call(cora, "POST", "/configuration/monitor/x1", JSON, "[]").statusCode());
        HttpResponse<String> restricted = bpc.call(cora, "POST", "/configuration/_core", JSON, "[{\"name\":\"login_mandatoryRole\",\"value\":\"\"}]");
        assertEquals(403, restricted.statusCode());
        assertEquals("MODULE_SETTING_NO_ACCESS_RIGHT", json(restricted).get("errorCode").asText());
        assertEquals(403, bpc.call(cora, "DELETE", "/configuration/_core/noinstance/settings/login_mandatoryRole", null, null).statusCode());
    }

    @Test
    void passwordsAreMaskedOnTheWayOutAndUnmaskedOnTheWayIn() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        String path = "/configuration/backendconnection/db1";
        // An unknown instance type in the query parameter is refused with 400.
        assertEquals(400, bpc.call(admin, "POST", path + "?instanceType=mainframe", JSON, "[]").statusCode());
        assertEquals(201, bpc.call(admin, "POST", path + "?instanceType=database", JSON,
                "[{\"name\":\"url\",\"value\":\"jdbc:postgresql://127.0.0.1/bpc\"},{\"name\":\"password\",\"type\":\"password\",\"value\":\"Db-Secret1\"}]").statusCode());
        try {
            // The stored password comes back masked as eight asterisks. Posting that masked node
            // back unchanged is accepted, and the raw index document shows that the original
            // secret is kept instead of the mask.
            JsonNode password = setting(json(bpc.call(admin, "GET", path, null, null)), "password");
            assertEquals("********", password.get("value").asText());
            assertEquals(200, bpc.call(admin, "POST", path, JSON, "[" + password + "]").statusCode());
            assertEquals("Db-Secret1", json(openSearch("GET", "/bpc-configuration/_doc/backendconnection_db1_password", null)).get("_source").get("value").asText());
            // The database connection type has no connection test, which is answered with 501 and
            // CONNECTION_TEST_NOT_SUPPORTED.
            HttpResponse<String> test = bpc.call(admin, "POST", "/configuration/test/backendconnection/db1", JSON, "{}");
            assertEquals(501, test.statusCode());
            assertEquals("CONNECTION_TEST_NOT_SUPPORTED", json(test).get("errorCode").asText());
        } finally {
            // The instance is deleted in finally so that later tests do not find it.
            assertEquals(200, bpc.call(admin, "DELETE", path, null, null).statusCode());
        }
    }

    @Test
    void generatedIdsAndTheirErrors() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // A count of 0 is outside the allowed range of 1 to 1000 and is refused with 400 and the
        // message asserted next.
        HttpResponse<String> none = bpc.call(admin, "GET", "/configuration/uuid/generate?count=0", null, null);
        assertEquals(400, none.statusCode());
        assertEquals("The number of UUIDs must be from 1 to 1000.", json(none).get("message").asText());
        Set<String> uuids = new HashSet<>();
        // The values are collected in a set, so a size of 3 proves that the three are distinct.
        // Each must be 64 lowercase hex characters.
        json(bpc.call(admin, "GET", "/configuration/uuid/generate?count=3", null, null)).forEach(uuid -> uuids.add(uuid.asText()));
        assertEquals(3, uuids.size());
        assertTrue(uuids.stream().allMatch(uuid -> uuid.matches("[0-9a-f]{64}")), uuids.toString());

        JsonNode apiKey = json(bpc.call(admin, "GET", "/configuration/apikey/generate", null, null));
        assertTrue(apiKey.get("apiKey").asText().matches("[0-9a-f]{64}"));
        // The API key is 64 hex characters, and its id is "api-" followed by 7 hex characters.
        assertTrue(apiKey.get("id").asText().matches("api-[0-9a-f]{7}"), apiKey.toString());

        // For backendconnection, instance type "none" answers 404, while the core module answers
        // 400 for it. A real type such as database yields a non-empty id.
        assertEquals(404, bpc.call(admin, "GET", "/configuration/backendconnection/none/newInstanceId", null, null).statusCode());
        assertEquals(400, bpc.call(admin, "GET", "/configuration/_core/none/newInstanceId", null, null).statusCode());
        assertNotEquals("", json(bpc.call(admin, "GET", "/configuration/backendconnection/database/newInstanceId", null, null)).get("instanceId").asText());
    }

    @Test
    void jsonSchemaOfASettingIsServed() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // Only a setting that has a JSON schema, such as backupRepository, serves one. A plain
        // string setting answers 400 and an unknown name answers 404. Instance settings take the
        // instance type in the path: monitor's data_index has no schema (400), while logservice's
        // fields_parent has an object schema.
        HttpResponse<String> schema = bpc.call(admin, "GET", "/configuration/jsonschema/_core/backupRepository", null, null);
        assertEquals(200, schema.statusCode(), schema.body());
        assertEquals("object", json(schema).get("type").asText());
        assertEquals(400, bpc.call(admin, "GET", "/configuration/jsonschema/_core/login_title", null, null).statusCode());
        assertEquals(404, bpc.call(admin, "GET", "/configuration/jsonschema/_core/no_such_setting", null, null).statusCode());
        assertEquals(400, bpc.call(admin, "GET", "/configuration/jsonschema/monitor/none/data_index", null, null).statusCode());
        HttpResponse<String> instanceSchema = bpc.call(admin, "GET", "/configuration/jsonschema/logservice/none/fields_parent", null, null);
        assertEquals(200, instanceSchema.statusCode(), instanceSchema.body());
        assertEquals("object", json(instanceSchema).get("type").asText());
    }
}

/*
 * Stores API keys with different validity windows in the apikeys module as the admin, then calls
 * /im/users with each key in the X-APIKey header and no session cookie. One key is valid, one
 * expired, one not yet active and one never stored; only the valid one gets 200, the others 401
 * with their own messageKey. An admin websocket, opened before the keys are stored, collects
 * messages until the seven-day expiry notification arrives, and exactly one notification document
 * from apikeys must then be in OpenSearch. The finally block closes the socket and stores an empty
 * key list.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * API keys stored in the module "apikeys" through the configuration API, used with X-APIKey, and
 * their expiry notifications.
 */
class ApiKeysIT extends BpcIT {

    private static final String JSON = "application/json";

    /**
     * One stored key entry; its name uses the first six characters of the key, so a key shorter
     * than that would throw here.
     */
    private static String key(String key, ZonedDateTime issuedOn, ZonedDateTime expiresOn) {
        return "{\"key\":\"" + key + "\",\"name\":\"test " + key.substring(0, 6) + "\",\"issuedOn\":\"" + issuedOn
                + "\",\"expiresOn\":\"" + expiresOn + "\",\"rights\":[\"IDENTITY_MANAGER_USERS_READ\"]}";
    }

    private static HttpResponse<String> withKey(String key) throws Exception {
        return bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/im/users"))).header("X-APIKey", key));
    }

    @Test
    void keysGiveSessionsWithTheirRightsOrTheirErrorsAndExpiringKeysANotification() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // Four keys are generated but only the first three are stored, so keys[3] exists nowhere
        // on the server.
        String[] keys = new String[4];
        for (int i = 0; i < keys.length; i++) {
            JsonNode generated = BpcHarness.JSON.readTree(bpc.call(admin, "GET", "/configuration/apikey/generate", null, null).body());
            keys[i] = generated.get("apiKey").asText();
            assertTrue(generated.get("id").asText().startsWith("api-"));
        }
        ZonedDateTime now = ZonedDateTime.now();
        // keys[0] runs from yesterday to seven days and one hour ahead, so during the wait of at
        // most 75 s it stays between seven and eight days from expiry; keys[1] ended yesterday and
        // keys[2] starts tomorrow.
        String apiKeys = "[" + key(keys[0], now.minusDays(1), now.plusDays(7).plusHours(1)) + "," + key(keys[1], now.minusDays(9), now.minusDays(1))
                + "," + key(keys[2], now.plusDays(1), now.plusDays(30)) + "]";

        List<String> received = new CopyOnWriteArrayList<>();
        // The websocket URL comes from the REST base with http: turned into ws: and /cxf/bpc-core
        // replaced by /bpc-websocket; the admin cookie ties the socket to that session.
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", admin.cookie)
                .buildAsync(URI.create(bpc.url("").replace("http:", "ws:").replace("/cxf/bpc-core", "/bpc-websocket")), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // java.net.http delivers a further message only after request is called,
                        // so without this the list would stop growing after the first text.
                        webSocket.request(1);
                        return null;
                    }
                }).get();
        try {
            HttpResponse<String> stored = bpc.call(admin, "POST", "/configuration/apikeys", JSON, "[{\"name\":\"apiKeys\",\"value\":" + apiKeys
                    + "},{\"name\":\"apiKeysNotifications\",\"value\":{\"daysBeforeExpiration\":[7]}}]");
            assertEquals(200, stored.statusCode(), stored.body());

            assertEquals(200, withKey(keys[0]).statusCode());
            String[] errors = { null, "CORE_ERROR_APIKEY_IS_EXPIRED", "CORE_ERROR_APIKEY_NOT_ACTIVE", "CORE_ERROR_APIKEY_NOT_FOUND" };
            for (int i = 1; i < keys.length; i++) {
                HttpResponse<String> refused = withKey(keys[i]);
                assertEquals(401, refused.statusCode(), refused.body());
                assertEquals(errors[i], BpcHarness.JSON.readTree(refused.body()).get("messageKey").asText());
            }

            // the checker runs once a minute
            for (int i = 0; i < 150 && received.stream().noneMatch(m -> m.contains("API key expires in 7 days")); i++) {
                // 150 rounds of 500 ms allow 75 s, more than one checker interval.
                Thread.sleep(500);
            }
            assertTrue(received.stream().anyMatch(m -> m.contains("API key expires in 7 days")), received.toString());
            HttpResponse<String> notifications = bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl()
                    + "/bpc-notification/_search?q=originator:apikeys")));
            // Only keys[0] expires within the seven days, so a single notification is expected.
            assertEquals(1, BpcHarness.JSON.readTree(notifications.body()).at("/hits/total/value").asInt(), notifications.body());
        } finally {
            // Emptying the key list leaves the server without these keys for later tests; the
            // notification setting stays as stored.
            webSocket.abort();
            bpc.call(admin, "POST", "/configuration/apikeys", JSON, "[{\"name\":\"apiKeys\",\"value\":[]}]");
        }
    }
}

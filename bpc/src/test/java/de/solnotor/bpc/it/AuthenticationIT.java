/*
 * Drives the authentication endpoints of the running program over HTTP: login, session check and
 * logout, refused logins, rights and the CSRF header for a second user, language and password
 * changes, ending all sessions, the websocket with its metrics, and the forwarding of password
 * resets to a self-service URL from the identity provider's backend connection. Further users are
 * created through the admin, and a null Login makes an anonymous call, as the 401 answers show.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Sessions and the login form through the started program.
 */
class AuthenticationIT extends BpcIT {

    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    void adminLogsInChecksTheSessionAndLogsOut() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        assertFalse(admin.session.has("sensitiveCustomData"));
        assertTrue(admin.session.get("roles").toString().contains("bpcadmin"));

        HttpResponse<String> check = bpc.call(admin, "GET", "/authentication", null, null);
        assertEquals(200, check.statusCode());
        assertEquals(BpcHarness.ADMIN, json(check).get("loginName").asText());
        assertEquals(401, bpc.call(null, "GET", "/authentication", null, null).statusCode());

        assertEquals(200, bpc.call(admin, "DELETE", "/authentication", null, null).statusCode());
        // After the DELETE the old cookie no longer gives a session.
        assertEquals(401, bpc.call(admin, "GET", "/authentication", null, null).statusCode());
    }

    @Test
    void wrongPasswordUnknownUserAndEmptyNameAreRefused() throws Exception {
        // bpc.login throws IllegalStateException when the program refuses the credentials, which
        // is what these two checks rely on.
        assertThrows(IllegalStateException.class, () -> bpc.login(BpcHarness.ADMIN, "wrong"));
        assertThrows(IllegalStateException.class, () -> bpc.login("nobody", "Whatever1"));
        // Posted directly as a form so that the 401 itself can be checked.
        assertEquals(401, bpc.call(null, "POST", "/authentication", FORM, "username=&password=x").statusCode());
    }

    @Test
    void rightsAndCsrfAreEnforcedForASecondUser() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        bpc.createUser(admin, "anna", "Anna-Secret1", "org:north", "org:south");
        Login anna = bpc.login("anna", "Anna-Secret1");
        // The 403 shows anna's session lacks the right to end all sessions.
        assertEquals(403, bpc.call(anna, "DELETE", "/authentication/sessions/all", null, null).statusCode());

        // Built by hand without X-Csrf-Token: a valid cookie alone is refused for this PUT.
        HttpResponse<String> withoutCsrf = bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/authentication")))
                .header("Cookie", anna.cookie).header("Content-Type", FORM)
                .PUT(HttpRequest.BodyPublishers.ofString("tenantname=south")));
        assertEquals(403, withoutCsrf.statusCode());

        // Switching the tenant to south leaves only that organisation in the session, and the
        // Set-Cookie name=value part, after dropping the attributes behind ';', must differ from
        // the cookie of the login.
        HttpResponse<String> switched = bpc.call(anna, "PUT", "/authentication", FORM, "tenantname=south");
        assertEquals(200, switched.statusCode(), switched.body());
        assertEquals("[{\"name\":\"south\"}]", json(switched).get("organisations").toString());
        assertNotEquals(anna.cookie, switched.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0]);
    }

    @Test
    void languageAndPasswordChange() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        bpc.createUser(admin, "bert", "Bert-Secret1");
        Login bert = bpc.login("bert", "Bert-Secret1");
        assertEquals(200, bpc.call(bert, "PUT", "/authentication/language/de", null, null).statusCode());
        // The language set above shows up as customData.locale of the session.
        assertEquals("de", json(bpc.call(bert, "GET", "/authentication", null, null)).get("customData").get("locale").asText());

        // A too weak new password is refused with 401; either the provider's validation key in the
        // body or the generic AUTHENTICATION_UNAUTHORIZED code is accepted.
        HttpResponse<String> weak = bpc.call(bert, "POST", "/authentication/changepassword", FORM,
                BpcHarness.form("username", "bert", "oldPassword", "Bert-Secret1", "newPassword", "weak"));
        assertEquals(401, weak.statusCode());
        assertTrue(weak.body().contains("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_VALIDATION_FAILED")
                || json(weak).get("errorCode").asText().equals("AUTHENTICATION_UNAUTHORIZED"), weak.body());
        assertEquals(200, bpc.call(bert, "POST", "/authentication/changepassword", FORM,
                BpcHarness.form("username", "bert", "oldPassword", "Bert-Secret1", "newPassword", "Bert-Secret2")).statusCode());
        // Logging in with the new password is the check, as login throws on refusal.
        bpc.login("bert", "Bert-Secret2");
    }

    @Test
    void adminEndsAllSessions() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        bpc.createUser(admin, "carl", "Carl-Secret1");
        Login carl = bpc.login("carl", "Carl-Secret1");
        assertEquals(200, bpc.call(admin, "DELETE", "/authentication/sessions/all", null, null).statusCode());
        // After the admin ends all sessions, carl's cookie is refused as well.
        assertEquals(401, bpc.call(carl, "GET", "/authentication", null, null).statusCode());
    }

    @Test
    void websocketClientReceivesWhatIsSentToItsSession() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // complete only takes the first text; later messages leave the future unchanged.
        CompletableFuture<String> received = new CompletableFuture<>();
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", admin.cookie)
                .buildAsync(URI.create(bpc.url("").replace("http:", "ws:").replace("/cxf/bpc-core", "/bpc-websocket")), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.complete(data.toString());
                        return null;
                    }
                }).get(30, TimeUnit.SECONDS);
        // the first websocket of a user brings the user online, an event every client is told
        assertTrue(received.get(30, TimeUnit.SECONDS).contains("de/solnotor/bpc/core/collaboration/onlineUsersUpdated"));
        // The metrics endpoint sits beside the REST base, reached by swapping /cxf/bpc-core for
        // /metrics.
        HttpResponse<String> metrics = bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("").replace("/cxf/bpc-core", "/metrics"))));
        assertTrue(metrics.body().contains("bpc_websocket_connections_total 1.0"), metrics.body());
        assertTrue(metrics.body().contains("bpc_user_sessions_total 1.0"), metrics.body());
        webSocket.abort();
    }

    @Test
    void resetIsForwardedToTheUserSelfServiceOfTheProvidersConfiguration() throws Exception {
        // The handler runs on the HTTP server's own thread, so the body it sees is handed over
        // through an AtomicReference.
        java.util.concurrent.atomic.AtomicReference<String> seen = new java.util.concurrent.atomic.AtomicReference<>();
        // Port 0 lets the system pick a free port, read back below with getAddress().getPort().
        com.sun.net.httpserver.HttpServer selfService = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        selfService.createContext("/reset", exchange -> {
            seen.set(new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            // 202 with length -1 sends no body; the reset call below must return this same 202,
            // showing the status is passed on.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        selfService.start();
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        try {
            // Creates the backend connection uss of type identity_provider with the form provider
            // and the reset URL of the local server, then makes it the one _core uses.
            assertEquals(201, bpc.call(admin, "POST", "/configuration/backendconnection/uss?instanceType=identity_provider", "application/json",
                    "[{\"name\":\"identityProvider_name\",\"value\":\"form\"},{\"name\":\"identityProvider_ussUrl\",\"value\":\"http://127.0.0.1:"
                            + selfService.getAddress().getPort() + "/reset\"}]").statusCode());
            assertEquals(200, bpc.call(admin, "POST", "/configuration/_core", "application/json",
                    "[{\"name\":\"identityProviderBackendConnection\",\"value\":\"uss\"}]").statusCode());
            // The reset is sent without a session, and its form body must reach the server
            // unchanged.
            HttpResponse<String> reset = bpc.call(null, "POST", "/authentication/reset", FORM, "username=anna");
            assertEquals(202, reset.statusCode(), reset.body());
            assertEquals("username=anna", seen.get());
        } finally {
            // Clears the provider setting and stops the server even on failure; the uss connection
            // itself stays stored.
            bpc.call(admin, "POST", "/configuration/_core", "application/json", "[{\"name\":\"identityProviderBackendConnection\",\"value\":\"\"}]");
            selfService.stop(0);
        }
    }
}

/*
 * Runs a full OpenID Connect sign-in through the running program. An OidcServer is started with a
 * realm, a client and two users, and the program is pointed at it by creating an identity-provider
 * backend connection and selecting it in the core configuration. The test then checks redirect
 * sign-in, bearer tokens, user info, impersonation, language change, a failed callback and logout.
 * signIn plays the browser at the OidcServer and returns its redirect; callback resends that
 * redirect's query to the program and turns the answer into a Login. The finally block clears the
 * core setting and ends all sessions, so later tests in the same program can use form login again.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;
import de.solnotor.bpc.stubs.oidc.OidcServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sign-in with the Keycloak provider against the sign-in stand-in, through the started program.
 */
class OidcIT {

    private static final String JSON = "application/json";
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * A client separate from the harness, used only for requests to the OidcServer. A default
     * HttpClient does not follow redirects, and signIn relies on that to read the 302 itself.
     */
    private final HttpClient browser = HttpClient.newHttpClient();

    private static String query(String url, String name) {
        for (String pair : URI.create(url).getRawQuery().split("&")) {
            // Matching on the name plus "=" keeps a parameter such as "codex" from matching
            // "code".
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Follows the login URL as the user (the stand-in's direct call) and returns the callback URL. */
    private String signIn(String loginUrl, String user) throws Exception {
        // The user name is appended unencoded as both username and password. loginUrl must already
        // carry a query, since the appended parameters start with "&".
        HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(loginUrl + "&username=" + user + "&password=" + user)).build(),
                HttpResponse.BodyHandlers.ofString());
        // A 302 means the OidcServer accepted the credentials and redirects to the client's
        // redirect URI. Otherwise the body becomes the failure message.
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    /** The program's session for the callback: cookie and JSON. */
    private Login callback(BpcHarness bpc, String callbackUrl) throws Exception {
        // Only the callback's query (code and state) is carried over and resent to the program's
        // own /authentication endpoint. The host the redirect URI names therefore does not matter.
        HttpResponse<String> response = bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/authentication?" + URI.create(callbackUrl).getRawQuery()))));
        assertEquals(200, response.statusCode(), response.body());
        JsonNode session = BpcHarness.JSON.readTree(response.body());
        // The cookie kept is the Set-Cookie text before the first ";", that is name=value without
        // attributes. The CSRF token is the first entry under principals.X-Csrf-Token. Both go
        // into the Login that later bpc.call requests send.
        return new Login(response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0],
                session.get("principals").get("X-Csrf-Token").get(0).asText(), session);
    }

    @Test
    void keycloakSignInBearerUserInfoImpersonationLanguageAndLogout() throws Exception {
        BpcHarness bpc = BpcHarness.get();
        // Try-with-resources closes the OidcServer only after the inner finally block has restored
        // the configuration.
        try (OidcServer server = OidcServer.start(0, "bpc")) {
            server.addClient("bpc", "secret");
            // kcadmin gets the bpcadmin and impersonation roles, which the user-info and
            // impersonation steps below need; alice only gets reporter.
            server.addUser("kcadmin", "kcadmin", List.of("bpcadmin", "impersonation"), List.of("default"));
            server.addUser("alice", "alice", List.of("reporter"), List.of("north"));
            // The configuration is changed through a form-based admin session, which works before
            // the provider is selected. The same session is reused in finally to undo the change.
            Login formAdmin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
            // Creates backend connection "kc" of instance type identity_provider, pointing at the
            // OidcServer's URL, realm bpc and the client registered above.
            HttpResponse<String> created = bpc.call(formAdmin, "POST", "/configuration/backendconnection/kc?instanceType=identity_provider", JSON,
                    "[{\"name\":\"identityProvider_name\",\"value\":\"keycloak\"},{\"name\":\"identityProvider_serverUrl\",\"value\":\""
                            + server.getServerUrl() + "\"},{\"name\":\"identityProvider_realm\",\"value\":\"bpc\"},"
                            + "{\"name\":\"identityProvider_clientId\",\"value\":\"bpc\"},{\"name\":\"identityProvider_clientSecret\",\"value\":\"secret\"}]");
            assertEquals(201, created.statusCode(), created.body());
            // Selecting "kc" as identityProviderBackendConnection switches the program's sign-in
            // to this provider.
            assertEquals(200, bpc.call(formAdmin, "POST", "/configuration/_core", JSON, "[{\"name\":\"identityProviderBackendConnection\",\"value\":\"kc\"}]").statusCode());
            try {
                // The unauthenticated init data must now send the login redirect to the OidcServer
                // and offer a password-change URL.
                JsonNode init = BpcHarness.JSON.readTree(bpc.get("/configuration/init").body());
                String loginUrl = init.get("login_redirectUrl").asText();
                assertTrue(loginUrl.startsWith(server.getServerUrl()), loginUrl);
                assertTrue(init.has("identityProvider_updatePasswordUrl"), init.toString());

                Login alice = callback(bpc, signIn(loginUrl, "alice"));
                assertEquals("alice", alice.session.get("loginName").asText());
                assertTrue(alice.session.get("roles").toString().contains("reporter"));
                // The session cookie from the callback is accepted on a GET of /authentication.
                assertEquals(200, bpc.call(alice, "GET", "/authentication", null, null).statusCode());
                // With a provider active, a form post of credentials is refused with this error
                // code instead of signing in.
                HttpResponse<String> form = bpc.call(null, "POST", "/authentication", FORM, "username=alice&password=alice");
                assertEquals("AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED", BpcHarness.JSON.readTree(form.body()).get("errorCode").asText());

                // The language change reaches the provider: alice's locale attribute on the
                // OidcServer becomes "de".
                assertEquals(200, bpc.call(alice, "PUT", "/authentication/language/de", null, null).statusCode());
                assertEquals("de", server.getUser("alice").getAttribute("locale"));

                // a token the stand-in gives another client of the realm for alice serves as her bearer token
                String code = query(signIn(server.getServerUrl() + "/realms/bpc/protocol/openid-connect/auth?client_id=bpc&response_type=code"
                        + "&scope=openid&redirect_uri=" + URLEncoder.encode("http://127.0.0.1/cb", StandardCharsets.UTF_8), "alice"), "code");
                // Exchanges the code directly at the token endpoint, with the same redirect_uri as
                // the auth request, and keeps access_token. The program never saw this code, so
                // the next request tests bearer handling alone.
                String token = BpcHarness.JSON.readTree(browser.send(HttpRequest.newBuilder(URI.create(server.getServerUrl()
                        + "/realms/bpc/protocol/openid-connect/token")).header("Content-Type", FORM).POST(HttpRequest.BodyPublishers.ofString(
                        BpcHarness.form("grant_type", "authorization_code", "code", code, "redirect_uri", "http://127.0.0.1/cb",
                                "client_id", "bpc", "client_secret", "secret"))).build(), HttpResponse.BodyHandlers.ofString()).body()).get("access_token").asText();
                // The request carries no cookie, only the Authorization header, so the loginName
                // in the answer can only come from the token.
                HttpResponse<String> bearer = bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/authentication"))).header("Authorization", "Bearer " + token));
                assertEquals("alice", BpcHarness.JSON.readTree(bearer.body()).get("loginName").asText(), bearer.body());

                // kcadmin gets its own session through a fresh login redirect, separate from
                // alice's session.
                Login admin = callback(bpc, signIn(BpcHarness.JSON.readTree(bpc.get("/configuration/init").body()).get("login_redirectUrl").asText(), "kcadmin"));
                // The admin has the program resolve alice's access token into user information,
                // which must name alice.
                HttpResponse<String> info = bpc.call(admin, "POST", "/authentication/user/info/BEARER/token", FORM, "accessToken=" + token);
                assertEquals(200, info.statusCode(), info.body());
                assertTrue(info.body().contains("alice"), info.body());
                // Impersonation returns a session whose loginName is alice, while
                // impersonatorUsername keeps kcadmin.
                HttpResponse<String> impersonated = bpc.call(admin, "POST", "/authentication/alice/impersonate", null, null);
                assertEquals(200, impersonated.statusCode(), impersonated.body());
                JsonNode impersonation = BpcHarness.JSON.readTree(impersonated.body());
                assertEquals("alice", impersonation.get("loginName").asText());
                assertEquals("kcadmin", impersonation.get("impersonatorUsername").asText());

                // A callback with an unknown code and state fails with 500, and the response
                // clears the session cookie with Max-Age=0.
                HttpResponse<String> wrongCode = bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/authentication?code=wrong&state=wrong"))));
                assertEquals(500, wrongCode.statusCode());
                assertTrue(wrongCode.headers().firstValue("Set-Cookie").orElse("").contains("Max-Age=0"), wrongCode.headers().toString());

                // Logout answers 205 with a Location pointing at the provider's logout endpoint
                // under /protocol/openid-connect/logout.
                HttpResponse<String> logout = bpc.call(alice, "DELETE", "/authentication", null, null);
                assertEquals(205, logout.statusCode());
                assertTrue(logout.headers().firstValue("Location").orElse("").contains("/protocol/openid-connect/logout"), logout.headers().toString());
            } finally {
                // An empty value deselects the provider. This runs even after a failed assertion.
                HttpResponse<String> restored = bpc.call(formAdmin, "POST", "/configuration/_core", JSON, "[{\"name\":\"identityProviderBackendConnection\",\"value\":\"\"}]");
                assertEquals(200, restored.statusCode(), restored.body());
                // Drops the sessions made here, alice's and kcadmin's among them.
                bpc.endAllSessions();
            }
        }
    }
}

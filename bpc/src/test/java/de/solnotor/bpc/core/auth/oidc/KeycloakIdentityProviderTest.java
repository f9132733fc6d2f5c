/*
 * Runs KeycloakIdentityProvider end to end against an OidcServer started in the same JVM. The
 * server is set up once with a realm, a client and two users. The provider is built from the
 * backendconnection default identity provider settings, overridden to point at that server. Each
 * login follows the provider's authentication URL over HTTP, reads code and state from the
 * redirect and hands them back to the provider. The resulting sessions then serve the bearer,
 * userinfo, refresh, impersonation, language and logout checks.
 */
package de.solnotor.bpc.core.auth.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.stubs.oidc.OidcServer;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Keycloak provider against the sign-in stand-in, in this JVM: login by code, bearer tokens,
 * userinfo, refresh, impersonation, language and logout.
 */
class KeycloakIdentityProviderTest {

    /**
     * The URL the provider is asked to return to; follow checks that the redirect goes to the
     * authentication endpoint on the same host.
     */
    private static final String INIT_URL = "http://127.0.0.1:8181/cxf/bpc-core/configuration/init";

    /**
     * Shared by all tests. One test changes the server's access token lifespan and restores it in
     * a finally block.
     */
    private static OidcServer server;
    private static KeycloakIdentityProvider provider;

    @BeforeAll
    static void startServer() throws Exception {
        server = OidcServer.start(0, "bpc");
        server.addClient("bpc", "secret");
        // Each user's password equals the login name, which follow relies on.
        server.addUser("admin", "admin", List.of("bpcadmin", "impersonation"), List.of("default"));
        // The client role on client bpc shows up later as the session right loadModule_reports.
        server.addUser("alice", "alice", List.of("reporter"), List.of("north", "south")).setClientRoles("bpc", "loadModule_reports");
        // Starts from the default identity provider settings file of the backendconnection module.
        // The set calls below override only the values needed to reach the server.
        ModuleConfiguration configuration = ModuleConfigurationBuilder.newInstance().withModuleId("backendconnection")
                .addSortableGroupedSettingsFromFile(null, "defaults/backendconnection/default_instance_settings_identity_provider.json").build();
        set(configuration, "identityProvider_name", "keycloak");
        set(configuration, "identityProvider_serverUrl", server.getServerUrl());
        set(configuration, "identityProvider_realm", "bpc");
        set(configuration, "identityProvider_clientId", "bpc");
        set(configuration, "identityProvider_clientSecret", "secret");
        provider = new KeycloakIdentityProvider(new IdentityProviderConfiguration(configuration));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * Writes the name, the type "string" and the value as JSON and reads that back as a
     * SimpleSettingImpl, so Jackson builds the setting.
     */
    private static void set(ModuleConfiguration configuration, String name, Object value) throws Exception {
        configuration.updateSetting(new ObjectMapper().readValue(new ObjectMapper().writeValueAsString(
                Map.of("name", name, "type", "string", "value", value)), SimpleSettingImpl.class));
    }

    /** Follows the login URL as the user (the stand-in's direct call) and hands the callback to the provider. */
    private static OidcUserSession signIn(String loginUrl, String userName) throws Exception {
        // The code and state from the redirect are handed to the provider as form fields.
        Map<String, String> callback = follow(loginUrl, userName);
        return (OidcUserSession) provider.requestUserSession(new HttpUserSessionRequest(null, form(callback.get("code"), callback.get("state"))));
    }

    private static Map<String, String> follow(String loginUrl, String userName) throws Exception {
        // The credentials go as query parameters on the login URL, so a plain GET is answered with
        // the 302 redirect to the callback.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(loginUrl + "&username=" + userName + "&password=" + userName)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, response.statusCode());
        String location = response.headers().firstValue("Location").orElseThrow();
        // The redirect must target the authentication endpoint on the host and port of INIT_URL.
        assertTrue(location.startsWith("http://127.0.0.1:8181/cxf/bpc-core/authentication?"), location);
        Map<String, String> parameters = new java.util.HashMap<>();
        for (String pair : URI.create(location).getRawQuery().split("&")) {
            // The limit of 2 keeps any '=' inside a value. Values are URL-decoded, names are not.
            String[] nameAndValue = pair.split("=", 2);
            parameters.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static MultivaluedMap<String, String> form(String code, String state) {
        MultivaluedMap<String, String> form = new MultivaluedHashMap<>();
        form.putSingle("code", code);
        form.putSingle("state", state);
        return form;
    }

    @Test
    void codeLoginGivesTheUsersSessionAndItsTokensServeBearerRequestsAndUserinfo() throws Exception {
        // alice's role, her client role as a right, both organisations and the email the server
        // provides all reach the session.
        OidcUserSession session = signIn(provider.createAuthenticationRequestContext(INIT_URL), "alice");
        assertEquals("alice", session.getLoginName());
        assertTrue(session.hasRole("reporter"));
        assertTrue(session.hasRight("loadModule_reports"));
        assertTrue(session.hasOrganisation("north") && session.hasOrganisation("south"));
        assertEquals("alice@example.org", session.getCustomData().get("email"));
        // The tokens are kept in the sensitive custom data under oidc.* keys.
        String accessToken = (String) session.getSensitiveCustomData().get("oidc.accessToken");
        assertTrue(session.getSensitiveCustomData().containsKey("oidc.refreshToken"));
        // Serializing the session to JSON must not reveal the access token.
        assertFalse(new ObjectMapper().writeValueAsString(session).contains(accessToken));

        assertEquals("alice", provider.getSessionFromBearerToken("Bearer " + accessToken).getLoginName());
        // The token type is accepted in capitals.
        assertEquals("alice", provider.getUserInfo(null, "BEARER", accessToken).getLoginName());
        // Replaces the signature part after the last dot, so the signature check fails and the
        // token is refused.
        String tampered = accessToken.substring(0, accessToken.lastIndexOf('.') + 1) + "AAAA";
        assertThrows(IdentityProviderException.class, () -> provider.getSessionFromBearerToken("Bearer " + tampered));

        // Choosing the organisation south narrows the session to that organisation alone.
        UserSession southOnly = provider.updateSession(session, "south");
        assertTrue(southOnly.hasOrganisation("south") && !southOnly.hasOrganisation("north"));

        URI logoutUri = provider.createLogoutURI(southOnly, null);
        // The logout URI uses the issuer's logout endpoint, with client_id and the id token as
        // hint.
        assertTrue(logoutUri.toString().startsWith(server.getIssuer() + "/protocol/openid-connect/logout?client_id=bpc&id_token_hint="));
    }

    @Test
    void aWrongCodeOrAReusedStateIsRefused() throws Exception {
        Map<String, String> callback = follow(provider.createAuthenticationRequestContext(INIT_URL), "alice");
        // A wrong code with a valid state fails.
        assertThrows(IdentityProviderException.class,
                () -> provider.requestUserSession(new HttpUserSessionRequest(null, form("wrong", callback.get("state")))));
        // After that failed attempt, the correct code with the same state is refused as well.
        assertThrows(IdentityProviderException.class,
                () -> provider.requestUserSession(new HttpUserSessionRequest(null, form(callback.get("code"), callback.get("state")))));
    }

    @Test
    void anExpiredAccessTokenIsRefreshedAndLogoutEndsTheServersSession() throws Exception {
        // A one-second lifespan applies to the tokens of this sign-in only. The finally block
        // restores 300 s, so the other tests keep long-lived tokens even if the sign-in throws.
        server.setAccessTokenLifespanSeconds(1);
        OidcUserSession session;
        try {
            session = signIn(provider.createAuthenticationRequestContext(INIT_URL), "alice");
        } finally {
            server.setAccessTokenLifespanSeconds(300);
        }
        String oldToken = (String) session.getSensitiveCustomData().get("oidc.accessToken");
        // 1100 ms is just past the one-second lifespan, so the access token has expired.
        Thread.sleep(1100);
        provider.refreshTokensWithFocusOnExpiredAccessToken(session);
        assertNotEquals(oldToken, session.getSensitiveCustomData().get("oidc.accessToken"));
        // The refreshed token got the restored 300 s lifespan, so it expires more than 200 s from
        // now.
        assertTrue(session.getAccessTokenExpiresAt() > System.currentTimeMillis() + 200000);

        int signInSessions = server.getSignInSessionCount();
        provider.logout(session.getSessionId());
        // Logout ends exactly one sign-in session on the server.
        assertEquals(signInSessions - 1, server.getSignInSessionCount());
    }

    @Test
    void anAdministratorImpersonatesAUserAndTheUsersLanguageReachesTheServer() throws Exception {
        OidcUserSession admin = signIn(provider.createAuthenticationRequestContext(INIT_URL), "admin");
        // The administrator's access token allows impersonating alice, and the resulting session
        // records admin as the impersonator.
        UserSession impersonated = provider.impersonateUser(null, (String) admin.getSensitiveCustomData().get("oidc.accessToken"), "alice");
        assertEquals("alice", impersonated.getLoginName());
        assertEquals("admin", impersonated.getImpersonatorUsername());

        provider.updateUserLanguage("alice", "de");
        // The language is stored on the server as the user's locale attribute.
        assertEquals("de", server.getUser("alice").getAttribute("locale"));

        // The password change URL asks the server for the UPDATE_PASSWORD action.
        assertTrue(provider.getUpdatePasswordUrl(INIT_URL).contains("kc_action=UPDATE_PASSWORD"));
    }

    @Test
    void aTokenIsRefreshedWhenLessThanFiveSecondsOrAQuarterOfItsLifetimeIsLeft() {
        // Going by these cases, a refresh is due when the time left is at most the smaller of 5 s
        // and a quarter of the lifetime. With a 300000 ms lifetime, 6000 ms left is not due, but
        // 5000 ms is.
        assertFalse(OidcIdentityProvider.isRefreshDue(0, 300000, 294000));
        assertTrue(OidcIdentityProvider.isRefreshDue(0, 300000, 295000));
        // With a 2000 ms lifetime the quarter, 500 ms, is the tighter bound: 600 ms left is not
        // due, 500 ms is.
        assertFalse(OidcIdentityProvider.isRefreshDue(0, 2000, 1400));
        assertTrue(OidcIdentityProvider.isRefreshDue(0, 2000, 1500));
        // A zero lifetime is not due here, even far past its end.
        assertFalse(OidcIdentityProvider.isRefreshDue(0, 0, 999999));
    }
}

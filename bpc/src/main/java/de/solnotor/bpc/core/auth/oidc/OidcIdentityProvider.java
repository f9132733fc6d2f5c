package de.solnotor.bpc.core.auth.oidc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * Sign-in at an OpenID Connect server with the authorization-code flow, as a confidential client
 * (client id and secret of the backend connection, see {@link IdentityProviderConfiguration}).
 * <ul>
 * <li>The login URL sends the browser to the server's authorization endpoint with a fresh state,
 * nonce and PKCE challenge (S256); the server sends it back to the redirect URL with code and state,
 * and <code>GET /authentication</code> hands these to {@link #requestUserSession}, which exchanges
 * the code at the token endpoint.</li>
 * <li>The server's endpoints come from its discovery document
 * (<code>&lt;issuer&gt;/.well-known/openid-configuration</code>). The issuer is
 * <code>&lt;serverUrl&gt;/realms/&lt;realm&gt;</code> with a realm, else the server URL.</li>
 * <li>Tokens are JSON web tokens signed with RSA (RS256, the default of Keycloak-like servers; RS384
 * and RS512 too); the signature is checked with the server's published keys (<code>jwks_uri</code>),
 * and issuer, expiry and audience are checked. Opaque access tokens are checked by asking the
 * userinfo endpoint.</li>
 * <li>The session's login name, roles, rights and organisations come from the token claims named by
 * the settings; the tokens are kept in the session's sensitive custom data
 * ({@link OidcUserSession#ACCESS_TOKEN}, …) and refreshed shortly before the access token ends.</li>
 * </ul>
 */
public class OidcIdentityProvider implements UserFlowIdentityProvider {

    private static final Logger LOG = Logger.getLogger(OidcIdentityProvider.class.getName());
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };
    private static final SecureRandom RANDOM = new SecureRandom();

    /** How long a login URL stays usable. */
    static final long PENDING_LOGIN_LIFETIME_MS = 10 * 60 * 1000L;
    private static final int MAX_PENDING_LOGINS = 10000;
    private static final int MAX_BEARER_SESSIONS = 1000;
    /** Tolerated difference between the clocks of this server and the sign-in server. */
    static final long CLOCK_SKEW_SECONDS = 5;
    /** An access token is refreshed when less than this (or a quarter of its lifetime) is left. */
    static final long REFRESH_AHEAD_MS = 5000;
    /** The key set is fetched again for an unknown key id at most this often. */
    private static final long KEYS_REFETCH_INTERVAL_MS = 10000;
    private static final int CONNECTION_TIMEOUT_MS = 10000;
    private static final int RECEIVE_TIMEOUT_MS = 30000;

    protected final IdentityProviderConfiguration configuration;

    private final Map<String, PendingLogin> pendingLogins = new LinkedHashMap<>();
    private final Map<String, OidcUserSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, OidcUserSession> bearerSessions = new ConcurrentHashMap<>();
    private volatile Map<String, Object> discovery;
    private volatile String discoveryIssuer;
    private volatile JsonWebKeySet keys;
    private volatile long keysFetchedAt;

    public OidcIdentityProvider(IdentityProviderConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A login that was started by handing out a login URL and not yet finished.
     */
    private static final class PendingLogin {
        private final String redirectUri;
        private final String nonce;
        private final String codeVerifier;
        private final long createdAt = System.currentTimeMillis();

        private PendingLogin(String redirectUri, String nonce, String codeVerifier) {
            this.redirectUri = redirectUri;
            this.nonce = nonce;
            this.codeVerifier = codeVerifier;
        }

        private boolean isExpired(long now) {
            return now - createdAt > PENDING_LOGIN_LIFETIME_MS;
        }
    }

    // ------------------------------------------------------------------ the user flow

    @Override
    public String createAuthenticationRequestContext(String requestUrl) throws IdentityProviderException {
        return createAuthorizationUrl(requestUrl, Map.of());
    }

    /**
     * The authorization endpoint's URL for a new login coming back to the redirect URL, with extra
     * query parameters.
     */
    protected String createAuthorizationUrl(String requestUrl, Map<String, String> extraParameters) throws IdentityProviderException {
        String redirectUri = getRedirectUri(requestUrl);
        String state = randomToken();
        String nonce = randomToken();
        String codeVerifier = randomToken() + randomToken();
        addPendingLogin(state, new PendingLogin(redirectUri, nonce, codeVerifier));

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("response_type", "code");
        parameters.put("client_id", getClientId());
        parameters.put("redirect_uri", redirectUri);
        parameters.put("scope", getScopes());
        parameters.put("state", state);
        parameters.put("nonce", nonce);
        parameters.put("code_challenge", codeChallenge(codeVerifier));
        parameters.put("code_challenge_method", "S256");
        parameters.putAll(extraParameters);
        return withQuery(getEndpoint("authorization_endpoint"), parameters);
    }

    /**
     * The callback of the login: the code and state the sign-in server sent the browser back with
     * (request parameters "code" and "state") become a session. Null when the request carries no
     * code; an exception when the server reported an error or the code or state is not valid.
     */
    @Override
    public UserSession requestUserSession(HttpUserSessionRequest request) throws IdentityProviderException {
        String error = request.getFormParam("error");
        if (error != null) {
            String description = request.getFormParam("error_description");
            LOG.warning("The sign-in server refused the login: " + error + (description == null ? "" : " (" + description + ")"));
            throw authenticationFailed(error);
        }
        String code = request.getFormParam("code");
        if (code == null || code.isEmpty()) {
            return null;
        }
        String state = request.getFormParam("state");
        PendingLogin pendingLogin = takePendingLogin(state);
        if (pendingLogin == null) {
            LOG.warning("Login callback with an unknown or expired state");
            throw authenticationFailed("invalid_state");
        }

        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", pendingLogin.redirectUri);
        form.put("code_verifier", pendingLogin.codeVerifier);
        Map<String, Object> tokens = tokenRequest(form);

        OidcUserSession userSession = createSession(tokens, pendingLogin.nonce, null);
        registerSession(userSession);
        LOG.info("User '" + userSession.getLoginName() + "' signed in at the OIDC server");
        return userSession;
    }

    /**
     * The same user's session with another organisation active, from the claims of the session's
     * tokens; the tokens move to the new session.
     */
    @Override
    public UserSession updateSession(UserSession userSession, String tenantName) throws IdentityProviderException {
        if (!(userSession instanceof OidcUserSession)) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_CLIENT_SESSION_MISSING");
        }
        OidcUserSession oldSession = (OidcUserSession) userSession;
        refreshTokensWithFocusOnExpiredAccessToken(oldSession);
        OidcUserSession newSession = buildSession(oldSession.getClaims(), tenantName, null);
        newSession.getCustomData().putAll(oldSession.getCustomData());
        synchronized (oldSession) {
            newSession.getSensitiveCustomData().putAll(oldSession.getSensitiveCustomData());
            newSession.setAccessTokenObtainedAt(oldSession.getAccessTokenObtainedAt());
        }
        sessions.remove(oldSession.getSessionId());
        if (oldSession.getSensitiveCustomData().containsKey(OidcUserSession.REFRESH_TOKEN)) {
            registerSession(newSession);
        }
        return newSession;
    }

    /**
     * Ends the user's session at the sign-in server too (back channel: the end-session endpoint
     * with the refresh token and the ID token as hint, authenticated as the client).
     */
    @Override
    public void logout(String sessionId) throws IdentityProviderException {
        OidcUserSession userSession = sessionId == null ? null : sessions.remove(sessionId);
        if (userSession == null) {
            LOG.fine("logout: no OIDC session with this id");
            return;
        }
        String endSessionEndpoint = getOptionalEndpoint("end_session_endpoint");
        if (endSessionEndpoint == null) {
            LOG.info("The sign-in server has no end-session endpoint; its session ends with its tokens");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", getClientId());
        putIfNotNull(form, "client_secret", configuration.getClientSecret());
        synchronized (userSession) {
            putIfNotNull(form, "refresh_token", (String) userSession.getSensitiveCustomData().get(OidcUserSession.REFRESH_TOKEN));
            putIfNotNull(form, "id_token_hint", (String) userSession.getSensitiveCustomData().get(OidcUserSession.ID_TOKEN));
        }
        try (HttpAnswer answer = post(endSessionEndpoint, form, null)) {
            if (answer.status >= 400) {
                LOG.warning("The sign-in server did not end the session: HTTP " + answer.status + " " + answer.body);
            }
        }
    }

    @Override
    public boolean canUpdateUserPasswords() {
        return false;
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_NOT_SUPPORTED");
    }

    /**
     * The end-session endpoint the browser is sent to, with the session's ID token as hint and the
     * post-logout redirect URL when one is configured.
     */
    @Override
    public URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException {
        String endSessionEndpoint = getOptionalEndpoint("end_session_endpoint");
        if (endSessionEndpoint == null) {
            String postLogout = configuration.getPostLogoutRedirectUrl();
            return postLogout == null ? null : URI.create(postLogout);
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("client_id", getClientId());
        if (userSession != null) {
            Object idToken = userSession.getSensitiveCustomData().get(OidcUserSession.ID_TOKEN);
            if (idToken != null) {
                parameters.put("id_token_hint", idToken.toString());
            }
            sessions.remove(userSession.getSessionId());
        }
        putIfNotNull(parameters, "post_logout_redirect_uri", configuration.getPostLogoutRedirectUrl());
        return URI.create(withQuery(endSessionEndpoint, parameters));
    }

    // ------------------------------------------------------------------ tokens of sessions and requests

    /**
     * Refreshes the session's tokens when its access token has ended or is about to (less than five
     * seconds, or a quarter of its lifetime, left). Sessions without a refresh token stay as they are.
     */
    public void refreshTokensWithFocusOnExpiredAccessToken(UserSession userSession) throws IdentityProviderException {
        if (!(userSession instanceof OidcUserSession)) {
            return;
        }
        OidcUserSession oidcSession = (OidcUserSession) userSession;
        synchronized (oidcSession) {
            String refreshToken = (String) oidcSession.getSensitiveCustomData().get(OidcUserSession.REFRESH_TOKEN);
            if (refreshToken == null || !isRefreshDue(oidcSession.getAccessTokenObtainedAt(), oidcSession.getAccessTokenExpiresAt(), System.currentTimeMillis())) {
                return;
            }
            LOG.fine("Refreshing the tokens of a user session");
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken);
            Map<String, Object> tokens = tokenRequest(form);
            storeTokens(oidcSession, tokens, verifyAccessToken((String) tokens.get("access_token"), false));
        }
    }

    /**
     * Whether an access token obtained and ending at the given times (ms) is to be refreshed now:
     * when less than five seconds or a quarter of its lifetime is left. An unknown end (0) is never due.
     */
    static boolean isRefreshDue(long obtainedAt, long expiresAt, long now) {
        if (expiresAt <= 0) {
            return false;
        }
        long lifetime = Math.max(0, expiresAt - obtainedAt);
        long ahead = Math.min(REFRESH_AHEAD_MS, lifetime / 4);
        return now >= expiresAt - ahead;
    }

    /**
     * The session of a request that carries the user's access token (the whole Authorization header,
     * "Bearer …"). The token must be valid and issued to this client (audience or authorized party).
     * The session is not registered; the same token gives the same session while it is valid.
     */
    public UserSession getSessionFromBearerToken(String authorizationHeaderValue) throws IdentityProviderException {
        String token = stripScheme(authorizationHeaderValue, "Bearer");
        if (token == null || token.isEmpty()) {
            throw authenticationFailed("missing_token");
        }
        long now = System.currentTimeMillis();
        OidcUserSession cached = bearerSessions.get(token);
        if (cached != null && cached.getAccessTokenExpiresAt() > now) {
            return cached;
        }
        Map<String, Object> claims = JsonWebToken.isJsonWebToken(token) ? verifyAccessToken(token, true) : fetchUserInfo("Bearer", token);
        OidcUserSession userSession = buildSession(claims, null, null);
        userSession.getSensitiveCustomData().put(OidcUserSession.ACCESS_TOKEN, token);
        userSession.getSensitiveCustomData().put(OidcUserSession.TOKEN_TYPE, "Bearer");
        Object exp = claims.get("exp");
        long expiresAt = exp instanceof Number ? ((Number) exp).longValue() * 1000 : now + 60000;
        userSession.getSensitiveCustomData().put(OidcUserSession.ACCESS_TOKEN_EXPIRES_AT, expiresAt);
        userSession.setAccessTokenObtainedAt(now);
        bearerSessions.values().removeIf(session -> session.getAccessTokenExpiresAt() <= now);
        if (bearerSessions.size() < MAX_BEARER_SESSIONS) {
            bearerSessions.put(token, userSession);
        }
        return userSession;
    }

    /**
     * A session (not registered) of the user an access token belongs to, from the answer of the
     * userinfo endpoint; a signed access token adds its own claims (roles, rights, …).
     */
    public UserSession getUserInfo(HttpServletRequest request, String accessTokenType, String accessToken) throws IdentityProviderException {
        String scheme = "DPOP".equalsIgnoreCase(accessTokenType) ? "DPoP" : "MAC".equalsIgnoreCase(accessTokenType) ? "MAC" : "Bearer";
        Map<String, Object> claims = new LinkedHashMap<>();
        if (JsonWebToken.isJsonWebToken(accessToken)) {
            try {
                claims.putAll(verifyAccessToken(accessToken, false));
            } catch (IdentityProviderException ex) {
                LOG.fine("The access token's own claims are not used: " + ex.getMessageKey());
            }
        }
        claims.putAll(fetchUserInfo(scheme, accessToken));
        OidcUserSession userSession = buildSession(claims, null, null);
        userSession.getSensitiveCustomData().put(OidcUserSession.ACCESS_TOKEN, accessToken);
        userSession.getSensitiveCustomData().put(OidcUserSession.TOKEN_TYPE, scheme);
        return userSession;
    }

    /**
     * The claims the userinfo endpoint gives for the token.
     */
    protected Map<String, Object> fetchUserInfo(String scheme, String accessToken) throws IdentityProviderException {
        try (HttpAnswer answer = get(getEndpoint("userinfo_endpoint"), scheme + " " + accessToken)) {
            if (answer.status != 200) {
                LOG.warning("The userinfo endpoint refused the token: HTTP " + answer.status);
                throw authenticationFailed("invalid_token");
            }
            Map<String, Object> claims = answer.json();
            if (claims.get("sub") == null) {
                throw authenticationFailed("invalid_userinfo");
            }
            return claims;
        }
    }

    // ------------------------------------------------------------------ sessions from tokens

    /**
     * A session from the answer of the token endpoint: its ID token (checked, with the nonce when one
     * is given) and access token give the claims; the tokens are stored in the session.
     */
    protected OidcUserSession createSession(Map<String, Object> tokens, String nonce, Map<String, Object> impersonator) throws IdentityProviderException {
        String accessToken = (String) tokens.get("access_token");
        if (accessToken == null) {
            throw authenticationFailed("no_access_token");
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        String idToken = (String) tokens.get("id_token");
        if (idToken != null) {
            Map<String, Object> idClaims = verifyToken(idToken);
            if (!getAudiences(idClaims).contains(getClientId())) {
                throw authenticationFailed("invalid_audience");
            }
            if (nonce != null && !nonce.equals(idClaims.get("nonce"))) {
                throw authenticationFailed("invalid_nonce");
            }
            claims.putAll(idClaims);
        }
        Map<String, Object> accessClaims = JsonWebToken.isJsonWebToken(accessToken) ? verifyAccessToken(accessToken, false)
                : fetchUserInfo("Bearer", accessToken);
        if (claims.get("sub") != null && !claims.get("sub").equals(accessClaims.get("sub"))) {
            throw authenticationFailed("subject_mismatch");
        }
        claims.putAll(accessClaims);
        OidcUserSession userSession = buildSession(claims, null, impersonator);
        storeTokens(userSession, tokens, accessClaims);
        return userSession;
    }

    /**
     * A session from claims: login name, roles, rights and organisations at the paths the settings
     * name, the tenant (when given) as the active organisation and the others inactive; the user's
     * details (locale, e-mail, names) in the custom data and the impersonator (given, or the token's
     * "impersonator" or "act" claim) under "impersonator".
     */
    protected OidcUserSession buildSession(Map<String, Object> claims, String tenant, Map<String, Object> impersonator) throws IdentityProviderException {
        Object loginNameClaim = claims.get(configuration.getUserNameClaim());
        String loginName = loginNameClaim != null ? loginNameClaim.toString() : claims.get("sub") == null ? null : claims.get("sub").toString();
        if (loginName == null) {
            throw authenticationFailed("no_user_name");
        }
        List<String> organisationNames = claimNames(claims, configuration.getOrganisationsClaim());
        if (organisationNames.isEmpty()) {
            organisationNames = List.of(OrganisationFactory.DEFAULT_ORGANISATION);
        }
        boolean hasTenant = tenant != null && !tenant.isEmpty();
        if (hasTenant && !organisationNames.contains(tenant)) {
            throw authenticationFailed("unknown_tenant");
        }
        List<Organisation> organisations = new ArrayList<>();
        List<InactiveOrganisation> inactiveOrganisations = new ArrayList<>();
        for (String name : organisationNames) {
            if (!hasTenant || name.equals(tenant)) {
                organisations.add(OrganisationFactory.getOrganisation(name));
            } else {
                inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(name));
            }
        }
        List<Role> roles = new ArrayList<>();
        for (String name : claimNames(claims, configuration.getRolesClaim())) {
            roles.add(RolesFactory.getRole(name));
        }
        List<Right> rights = new ArrayList<>();
        for (String name : claimNames(claims, configuration.getRightsClaim().replace("{clientId}", getClientId()))) {
            rights.add(RightFactory.getRight(name));
        }

        OidcUserSession userSession = new OidcUserSession(loginName, organisations, inactiveOrganisations, roles, rights);
        userSession.setClaims(claims);
        Map<String, Object> customData = userSession.getCustomData();
        putIfNotNull(customData, "userId", claims.get("sub"));
        putIfNotNull(customData, "locale", claims.get("locale"));
        putIfNotNull(customData, "email", claims.get("email"));
        putIfNotNull(customData, "firstName", claims.get("given_name"));
        putIfNotNull(customData, "lastName", claims.get("family_name"));
        putIfNotNull(customData, "displayName", claims.get("name"));
        Map<String, Object> impersonatorData = impersonator != null ? impersonator : impersonatorFromClaims(claims);
        if (impersonatorData != null) {
            customData.put("impersonator", impersonatorData);
        }
        return userSession;
    }

    /**
     * The impersonator a token names: Keycloak's "impersonator" claim ({id, username}) or the
     * token-exchange "act" claim ({sub, preferred_username}); null when there is none.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> impersonatorFromClaims(Map<String, Object> claims) {
        Object impersonator = claims.get("impersonator");
        if (impersonator instanceof Map && ((Map<String, Object>) impersonator).get("username") != null) {
            return new LinkedHashMap<>((Map<String, Object>) impersonator);
        }
        Object actor = claims.get("act");
        if (actor instanceof Map) {
            Map<String, Object> act = (Map<String, Object>) actor;
            Object userName = act.get("preferred_username") != null ? act.get("preferred_username") : act.get("sub");
            if (userName != null) {
                Map<String, Object> result = new LinkedHashMap<>();
                putIfNotNull(result, "id", act.get("sub"));
                result.put("username", userName.toString());
                return result;
            }
        }
        return null;
    }

    /**
     * The names at a dot-separated claim path: the entries of a list, the keys of an object, or a
     * single text; an empty list when the path leads nowhere.
     */
    @SuppressWarnings("unchecked")
    static List<String> claimNames(Map<String, Object> claims, String path) {
        Object value = claims;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return List.of();
            }
            value = ((Map<String, Object>) value).get(part);
        }
        List<String> names = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object entry : (Collection<Object>) value) {
                if (entry != null) {
                    names.add(entry.toString());
                }
            }
        } else if (value instanceof Map) {
            names.addAll(((Map<String, Object>) value).keySet());
        } else if (value instanceof String && !((String) value).isEmpty()) {
            names.add((String) value);
        }
        return names;
    }

    /**
     * Puts the tokens of a token endpoint answer into the session; a refresh token that is not
     * renewed stays.
     */
    private void storeTokens(OidcUserSession userSession, Map<String, Object> tokens, Map<String, Object> accessClaims) {
        long now = System.currentTimeMillis();
        Map<String, Object> sensitive = userSession.getSensitiveCustomData();
        sensitive.put(OidcUserSession.ACCESS_TOKEN, tokens.get("access_token"));
        sensitive.put(OidcUserSession.TOKEN_TYPE, tokens.get("token_type") == null ? "Bearer" : tokens.get("token_type"));
        Object expiresIn = tokens.get("expires_in");
        Object exp = accessClaims == null ? null : accessClaims.get("exp");
        long expiresAt = expiresIn instanceof Number ? now + ((Number) expiresIn).longValue() * 1000
                : exp instanceof Number ? ((Number) exp).longValue() * 1000 : 0L;
        sensitive.put(OidcUserSession.ACCESS_TOKEN_EXPIRES_AT, expiresAt);
        userSession.setAccessTokenObtainedAt(now);
        if (tokens.get("refresh_token") != null) {
            sensitive.put(OidcUserSession.REFRESH_TOKEN, tokens.get("refresh_token"));
            Object refreshExpiresIn = tokens.get("refresh_expires_in");
            if (refreshExpiresIn instanceof Number && ((Number) refreshExpiresIn).longValue() > 0) {
                sensitive.put(OidcUserSession.REFRESH_TOKEN_EXPIRES_AT, now + ((Number) refreshExpiresIn).longValue() * 1000);
            } else {
                sensitive.remove(OidcUserSession.REFRESH_TOKEN_EXPIRES_AT);
            }
        }
        if (tokens.get("id_token") != null) {
            sensitive.put(OidcUserSession.ID_TOKEN, tokens.get("id_token"));
        }
    }

    /**
     * Keeps the session for the back-channel logout, dropping sessions whose tokens have all ended.
     */
    protected void registerSession(OidcUserSession userSession) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(session -> {
            long end = session.getRefreshTokenExpiresAt() > 0 ? session.getRefreshTokenExpiresAt()
                    : session.getSensitiveCustomData().containsKey(OidcUserSession.REFRESH_TOKEN) ? Long.MAX_VALUE : session.getAccessTokenExpiresAt();
            return end > 0 && end < now;
        });
        sessions.put(userSession.getSessionId(), userSession);
    }

    // ------------------------------------------------------------------ checking tokens

    /**
     * The claims of a signed access token after checking signature, issuer and expiry; with
     * checkAudience also that it was issued to this client (its audience or authorized party).
     */
    protected Map<String, Object> verifyAccessToken(String token, boolean checkAudience) throws IdentityProviderException {
        Map<String, Object> claims = verifyToken(token);
        if (checkAudience && !getAudiences(claims).contains(getClientId()) && !getClientId().equals(claims.get("azp"))) {
            LOG.warning("Token of another client (azp " + claims.get("azp") + ")");
            throw authenticationFailed("invalid_audience");
        }
        return claims;
    }

    /**
     * The claims of a token signed by the sign-in server and not expired, with the server as issuer.
     */
    protected Map<String, Object> verifyToken(String token) throws IdentityProviderException {
        JsonWebToken jwt;
        try {
            jwt = JsonWebToken.parse(token);
        } catch (IllegalArgumentException ex) {
            throw authenticationFailed("malformed_token");
        }
        if (JsonWebToken.javaSignatureAlgorithm(jwt.getAlgorithm()) == null) {
            LOG.warning("Token signed with the unsupported algorithm " + jwt.getAlgorithm());
            throw authenticationFailed("unsupported_algorithm");
        }
        PublicKey key = getSigningKey(jwt.getKeyId());
        if (key == null || !jwt.isSignedBy(key)) {
            throw authenticationFailed("invalid_signature");
        }
        Map<String, Object> claims = jwt.getClaims();
        String issuer = getIssuer();
        if (!issuer.equals(claims.get("iss"))) {
            LOG.warning("Token of another issuer: " + claims.get("iss"));
            throw authenticationFailed("invalid_issuer");
        }
        long nowSeconds = System.currentTimeMillis() / 1000;
        Object exp = claims.get("exp");
        if (!(exp instanceof Number) || ((Number) exp).longValue() + CLOCK_SKEW_SECONDS < nowSeconds) {
            throw authenticationFailed("token_expired");
        }
        Object nbf = claims.get("nbf");
        if (nbf instanceof Number && ((Number) nbf).longValue() - CLOCK_SKEW_SECONDS > nowSeconds) {
            throw authenticationFailed("token_not_yet_valid");
        }
        return claims;
    }

    @SuppressWarnings("unchecked")
    private static List<String> getAudiences(Map<String, Object> claims) {
        Object aud = claims.get("aud");
        List<String> audiences = new ArrayList<>();
        if (aud instanceof Collection) {
            for (Object entry : (Collection<Object>) aud) {
                audiences.add(String.valueOf(entry));
            }
        } else if (aud != null) {
            audiences.add(aud.toString());
        }
        return audiences;
    }

    /**
     * The server's key with the id; the key set is fetched again when it does not hold the id.
     */
    private PublicKey getSigningKey(String keyId) throws IdentityProviderException {
        JsonWebKeySet current = keys;
        PublicKey key = current == null ? null : current.getKey(keyId);
        if (key == null && System.currentTimeMillis() - keysFetchedAt > KEYS_REFETCH_INTERVAL_MS) {
            synchronized (this) {
                try (HttpAnswer answer = get(getEndpoint("jwks_uri"), null)) {
                    if (answer.status != 200) {
                        throw configurationFailed("jwks_uri", "HTTP " + answer.status);
                    }
                    keys = JsonWebKeySet.fromJson(answer.json());
                    keysFetchedAt = System.currentTimeMillis();
                }
                key = keys.getKey(keyId);
            }
        }
        return key;
    }

    // ------------------------------------------------------------------ the server's endpoints

    /**
     * The issuer: <code>&lt;serverUrl&gt;/realms/&lt;realm&gt;</code> with a realm, else the server URL.
     */
    protected String getIssuer() throws IdentityProviderException {
        String serverUrl = getServerUrl();
        String realm = configuration.getRealm();
        return realm == null ? serverUrl : serverUrl + "/realms/" + urlEncode(realm).replace("+", "%20");
    }

    protected String getServerUrl() throws IdentityProviderException {
        String serverUrl = configuration.getServerUrl();
        if (serverUrl == null) {
            throw settingMissing("identityProvider_serverUrl");
        }
        return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    }

    protected String getClientId() throws IdentityProviderException {
        String clientId = configuration.getClientId();
        if (clientId == null) {
            throw settingMissing("identityProvider_clientId");
        }
        return clientId;
    }

    private String getScopes() {
        String scopes = configuration.getScopes();
        return (" " + scopes + " ").contains(" openid ") ? scopes : "openid " + scopes;
    }

    protected String getEndpoint(String name) throws IdentityProviderException {
        String endpoint = getOptionalEndpoint(name);
        if (endpoint == null) {
            throw configurationFailed(name, "missing in the discovery document");
        }
        return endpoint;
    }

    /**
     * An endpoint of the server's discovery document, or null when it names none.
     */
    protected String getOptionalEndpoint(String name) throws IdentityProviderException {
        Object endpoint = getDiscovery().get(name);
        return endpoint == null ? null : endpoint.toString();
    }

    private Map<String, Object> getDiscovery() throws IdentityProviderException {
        String issuer = getIssuer();
        Map<String, Object> current = discovery;
        if (current != null && issuer.equals(discoveryIssuer)) {
            return current;
        }
        synchronized (this) {
            if (discovery == null || !issuer.equals(discoveryIssuer)) {
                try (HttpAnswer answer = get(issuer + "/.well-known/openid-configuration", null)) {
                    if (answer.status != 200) {
                        throw configurationFailed("discovery", "HTTP " + answer.status + " from " + issuer);
                    }
                    Map<String, Object> document = answer.json();
                    if (!issuer.equals(document.get("issuer"))) {
                        throw configurationFailed("discovery", "issuer " + document.get("issuer") + " instead of " + issuer);
                    }
                    discovery = document;
                    discoveryIssuer = issuer;
                    keys = null;
                    keysFetchedAt = 0;
                }
            }
            return discovery;
        }
    }

    /**
     * The redirect URL: the setting, else the request URL with its path from "/configuration/" on
     * replaced by "/authentication" (the endpoint that takes the callback), else the request URL.
     */
    protected String getRedirectUri(String requestUrl) throws IdentityProviderException {
        String configured = configuration.getRedirectUrl();
        if (configured != null) {
            return configured;
        }
        if (requestUrl == null || requestUrl.isEmpty()) {
            throw settingMissing("identityProvider_redirectUrl");
        }
        String url = requestUrl.contains("?") ? requestUrl.substring(0, requestUrl.indexOf('?')) : requestUrl;
        int configurationPath = url.lastIndexOf("/configuration/");
        return configurationPath < 0 ? url : url.substring(0, configurationPath) + "/authentication";
    }

    private void addPendingLogin(String state, PendingLogin pendingLogin) {
        synchronized (pendingLogins) {
            long now = System.currentTimeMillis();
            Iterator<PendingLogin> iterator = pendingLogins.values().iterator();
            while (iterator.hasNext()) {
                PendingLogin oldest = iterator.next();
                if (oldest.isExpired(now) || pendingLogins.size() >= MAX_PENDING_LOGINS) {
                    iterator.remove();
                } else {
                    break;
                }
            }
            pendingLogins.put(state, pendingLogin);
        }
    }

    private PendingLogin takePendingLogin(String state) {
        if (state == null) {
            return null;
        }
        synchronized (pendingLogins) {
            PendingLogin pendingLogin = pendingLogins.remove(state);
            return pendingLogin == null || pendingLogin.isExpired(System.currentTimeMillis()) ? null : pendingLogin;
        }
    }

    // ------------------------------------------------------------------ HTTP

    /**
     * A request to the token endpoint as this client (client id and secret in the form); its JSON
     * answer, or an exception with the server's error.
     */
    protected Map<String, Object> tokenRequest(Map<String, String> form) throws IdentityProviderException {
        Map<String, String> request = new LinkedHashMap<>(form);
        request.put("client_id", getClientId());
        putIfNotNull(request, "client_secret", configuration.getClientSecret());
        try (HttpAnswer answer = post(getEndpoint("token_endpoint"), request, null)) {
            if (answer.status != 200) {
                String error = answer.errorCode();
                LOG.warning("The token endpoint refused the " + form.get("grant_type") + " request: HTTP " + answer.status + " " + error);
                throw authenticationFailed(error);
            }
            return answer.json();
        }
    }

    protected HttpAnswer get(String url, String authorization) throws IdentityProviderException {
        return send("GET", url, authorization, null, null);
    }

    protected HttpAnswer post(String url, Map<String, String> form, String authorization) throws IdentityProviderException {
        Form body = new Form();
        form.forEach(body::param);
        return send("POST", url, authorization, body, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
    }

    protected HttpAnswer putJson(String url, Map<String, Object> json, String authorization) throws IdentityProviderException {
        try {
            return send("PUT", url, authorization, MAPPER.writeValueAsString(json), MediaType.APPLICATION_JSON_TYPE);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private HttpAnswer send(String method, String url, String authorization, Object body, MediaType type) throws IdentityProviderException {
        WebClient webClient = WebClient.create(url);
        try {
            BpcTrustStore.getInstance().setTo(webClient, configuration.isTrustAllCertificates());
            HTTPConduit conduit = WebClient.getConfig(webClient).getHttpConduit();
            conduit.getClient().setConnectionTimeout(CONNECTION_TIMEOUT_MS);
            conduit.getClient().setReceiveTimeout(RECEIVE_TIMEOUT_MS);
            webClient.accept(MediaType.APPLICATION_JSON_TYPE, MediaType.WILDCARD_TYPE);
            if (authorization != null) {
                webClient.header("Authorization", authorization);
            }
            if (type != null) {
                webClient.type(type);
            }
            Response response = webClient.invoke(method, body);
            String text = response.hasEntity() ? response.readEntity(String.class) : "";
            return new HttpAnswer(webClient, response.getStatus(), text);
        } catch (NoSuchAlgorithmException | java.security.KeyStoreException ex) {
            webClient.close();
            throw configurationFailed("tls", ex.toString());
        } catch (RuntimeException ex) {
            webClient.close();
            LOG.log(Level.WARNING, "The sign-in server cannot be reached at " + url, ex);
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_NOT_REACHABLE",
                    MapUtil.mapOf("url", url));
        }
    }

    /**
     * The status and text of an answer of the sign-in server.
     */
    protected static final class HttpAnswer implements AutoCloseable {
        private final WebClient webClient;
        final int status;
        final String body;

        private HttpAnswer(WebClient webClient, int status, String body) {
            this.webClient = webClient;
            this.status = status;
            this.body = body;
        }

        Map<String, Object> json() throws IdentityProviderException {
            try {
                return MAPPER.readValue(body, MAP_TYPE);
            } catch (IOException ex) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_INVALID_ANSWER");
            }
        }

        <T> T json(TypeReference<T> type) throws IdentityProviderException {
            try {
                return MAPPER.readValue(body, type);
            } catch (IOException ex) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_INVALID_ANSWER");
            }
        }

        /**
         * The OAuth error code of an error answer ("error"), else the HTTP status.
         */
        String errorCode() {
            try {
                Object error = MAPPER.readValue(body, MAP_TYPE).get("error");
                if (error != null) {
                    return error.toString();
                }
            } catch (IOException | RuntimeException ex) {
                // not JSON
            }
            return "http_" + status;
        }

        @Override
        public void close() {
            webClient.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    protected static IdentityProviderException authenticationFailed(String reason) {
        return new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED",
                MapUtil.mapOf("reason", reason));
    }

    protected static IdentityProviderException settingMissing(String field) {
        return new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING",
                MapUtil.mapOf("field", field));
    }

    private static IdentityProviderException configurationFailed(String what, String reason) {
        LOG.warning("The sign-in server's " + what + " cannot be used: " + reason);
        return new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_CONFIG_INVALID",
                MapUtil.mapOf("field", what));
    }

    private static String stripScheme(String authorization, String scheme) {
        if (authorization == null) {
            return null;
        }
        String value = authorization.trim();
        if (value.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
            return value.substring(scheme.length() + 1).trim();
        }
        return value;
    }

    protected static String withQuery(String url, Map<String, String> parameters) {
        StringJoiner query = new StringJoiner("&");
        parameters.forEach((name, value) -> query.add(urlEncode(name) + "=" + urlEncode(value)));
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    protected static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static <V> void putIfNotNull(Map<String, V> map, String key, V value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String codeChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

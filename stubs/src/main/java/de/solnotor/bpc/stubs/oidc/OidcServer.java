/*
 * Serves a Keycloak-like sign-in server for one realm from a single handle method that dispatches
 * on the request path. The authorization endpoint creates a SignInSession and a one-time Code tied
 * to it. The token endpoint turns codes, refresh tokens, client credentials and exchanged access
 * tokens into tokens: userTokens or serviceAccountTokens build the claim maps, and sign turns them
 * into RS256 JSON web tokens. verify and bearerClaims check such tokens again for the userinfo
 * endpoint, token exchange, logout by ID token and the admin user API. Clients, users, codes,
 * sessions and refresh tokens live in concurrent maps shared by the handler threads. Logout
 * removes a session together with its refresh tokens, so later refreshes and userinfo calls for
 * that session fail.
 */
package de.solnotor.bpc.stubs.oidc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the OpenID Connect / Keycloak sign-in server that the program's
 * <code>OidcIdentityProvider</code> and <code>KeycloakIdentityProvider</code> talk to. It serves, for
 * one realm, what those callers use, under Keycloak's paths (issuer
 * <code>http://&lt;host&gt;:&lt;port&gt;/realms/&lt;realm&gt;</code>, the host as the caller names it):
 * <ul>
 * <li><code>/.well-known/openid-configuration</code> (discovery) and <code>…/certs</code> (its RSA
 * signing key as a JSON web key set);</li>
 * <li><code>…/auth</code>: the authorization endpoint; it shows a login form, or, as a direct call
 * for tests, takes the query parameters <code>username</code> and <code>password</code>; either
 * way it sends the browser back to <code>redirect_uri</code> with <code>code</code> and
 * <code>state</code>;</li>
 * <li><code>…/token</code>: the grants authorization_code (with PKCE), refresh_token,
 * client_credentials (the client's service account, realm role "manage-users") and token exchange
 * (RFC 8693, impersonation: the subject token's user needs the realm role "impersonation"); the
 * client authenticates with its id and secret in the form or as HTTP Basic;</li>
 * <li><code>…/userinfo</code>, <code>…/logout</code> (end-session, by browser or back channel, with
 * <code>id_token_hint</code> or <code>refresh_token</code>);</li>
 * <li><code>/admin/realms/&lt;realm&gt;/users</code> (search by <code>username</code>) and
 * <code>…/users/{id}</code> (read, and update of attributes such as "locale"), with a token that
 * holds the realm role "manage-users".</li>
 * </ul>
 * Access and ID tokens are JSON web tokens signed RS256 with a key made at start; refresh tokens,
 * codes, sign-in sessions, users and clients live in memory only.
 * <p>
 * From the command line, system properties set it up: <code>oidc.port</code> (8180),
 * <code>oidc.host</code> (127.0.0.1), <code>oidc.realm</code> (bpc), <code>oidc.clientId</code>
 * (bpc), <code>oidc.clientSecret</code> (bpc-secret), <code>oidc.accessTokenLifespan</code>
 * (seconds, 300) and <code>oidc.users</code>, entries separated by ";", each
 * <code>name:password:realmRole,…:organisation,…</code> (default
 * <code>admin:admin:bpcadmin,impersonation:default;user:user::default</code>).
 */
public final class OidcServer implements Closeable {

    private static final Logger LOG = Logger.getLogger(OidcServer.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    private static final String REFRESH_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:refresh_token";
    private static final String ACCESS_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";
    private static final long CODE_LIFETIME_SECONDS = 60;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String realm;
    private final KeyPair keyPair;
    private final String keyId = randomToken(8);
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    /**
     * Unlike Keycloak, whose SSO sessions end after idle and maximum timeouts (30 minutes and 10
     * hours by default), an entry here is removed only by logout, so a session stays usable until
     * then or until the server stops; only the token lifespans limit its use.
     */
    private final Map<String, SignInSession> signInSessions = new ConcurrentHashMap<>();
    /**
     * Refresh tokens here are random opaque strings looked up in this map, whereas Keycloak issues
     * signed JSON web tokens as refresh tokens, so a caller that reads claims from a refresh token
     * finds none here.
     */
    private final Map<String, RefreshToken> refreshTokens = new ConcurrentHashMap<>();
    private volatile long accessTokenLifespanSeconds = 300;
    private volatile long refreshTokenLifespanSeconds = 1800;

    /** A client of the realm: its secret and the roles of its service account. */
    public static final class Client {
        final String clientId;
        final String secret;
        final List<String> serviceAccountRoles;

        Client(String clientId, String secret, List<String> serviceAccountRoles) {
            this.clientId = clientId;
            this.secret = secret;
            this.serviceAccountRoles = serviceAccountRoles;
        }
    }

    /** A user of the realm. */
    public static final class User {
        final String id = UUID.randomUUID().toString();
        final String userName;
        final String password;
        final List<String> realmRoles;
        final Map<String, List<String>> clientRoles = new ConcurrentHashMap<>();
        final List<String> organisations;
        final Map<String, List<String>> attributes = new ConcurrentHashMap<>();
        volatile String email;
        volatile String firstName;
        volatile String lastName;

        User(String userName, String password, List<String> realmRoles, List<String> organisations) {
            this.userName = userName;
            this.password = password;
            this.realmRoles = realmRoles;
            this.organisations = organisations;
            this.email = userName + "@example.org";
            this.firstName = userName.substring(0, 1).toUpperCase(Locale.ROOT) + userName.substring(1);
            this.lastName = "Tester";
        }

        public String getId() {
            return id;
        }

        /** The first value of the attribute, or null. */
        public String getAttribute(String name) {
            List<String> values = attributes.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public User setAttribute(String name, String value) {
            attributes.put(name, List.of(value));
            return this;
        }

        /** Gives the user roles of a client (they appear under resource_access.&lt;clientId&gt;.roles). */
        public User setClientRoles(String clientId, String... roles) {
            clientRoles.put(clientId, List.of(roles));
            return this;
        }
    }

    private static final class Code {
        final String clientId;
        final String redirectUri;
        final String nonce;
        final String scope;
        final String codeChallenge;
        final String codeChallengeMethod;
        final String sessionId;
        final long createdAt = nowSeconds();

        Code(String clientId, String redirectUri, String nonce, String scope, String codeChallenge, String codeChallengeMethod, String sessionId) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.nonce = nonce;
            this.scope = scope;
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            this.sessionId = sessionId;
        }
    }

    /** A user's sign-in at the server; ending it ends its refresh tokens. */
    private static final class SignInSession {
        final String id = UUID.randomUUID().toString();
        final User user;
        final Map<String, Object> actor;
        final long authTime = nowSeconds();

        SignInSession(User user, Map<String, Object> actor) {
            this.user = user;
            this.actor = actor;
        }
    }

    private static final class RefreshToken {
        final String clientId;
        final String sessionId;
        final String scope;
        final long expiresAt;

        RefreshToken(String clientId, String sessionId, String scope, long expiresAt) {
            this.clientId = clientId;
            this.sessionId = sessionId;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    private OidcServer(HttpServer server, String realm) throws GeneralSecurityException {
        this.server = server;
        this.realm = realm;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "oidc-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts the server for the realm on host:port (port 0: any free port).
     */
    public static OidcServer start(String host, int port, String realm) throws IOException, GeneralSecurityException {
        OidcServer oidcServer = new OidcServer(HttpServer.create(new InetSocketAddress(host, port), 0), realm);
        oidcServer.server.start();
        LOG.info("OIDC stand-in serves realm '" + realm + "' at " + oidcServer.getIssuer());
        return oidcServer;
    }

    /** Starts the server on 127.0.0.1:port. */
    public static OidcServer start(int port, String realm) throws IOException, GeneralSecurityException {
        return start("127.0.0.1", port, realm);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to configure as the server URL: <code>http://127.0.0.1:&lt;port&gt;</code>. */
    public String getServerUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + getPort();
    }

    public String getIssuer() {
        return getServerUrl() + "/realms/" + realm;
    }

    public OidcServer addClient(String clientId, String secret) {
        // Every client gets a service account here, while Keycloak gives one only to clients with
        // service accounts enabled. Here "manage-users" is a realm role, checked through
        // realm_access by adminUsers; in Keycloak it is a client role of the realm-management
        // client and appears under resource_access.
        clients.put(clientId, new Client(clientId, secret, List.of("manage-users")));
        return this;
    }

    public User addUser(String userName, String password, List<String> realmRoles, List<String> organisations) {
        User user = new User(userName, password, List.copyOf(realmRoles), List.copyOf(organisations));
        users.put(userName, user);
        return user;
    }

    public User getUser(String userName) {
        return users.get(userName);
    }

    public void setAccessTokenLifespanSeconds(long seconds) {
        accessTokenLifespanSeconds = seconds;
    }

    public void setRefreshTokenLifespanSeconds(long seconds) {
        refreshTokenLifespanSeconds = seconds;
    }

    /** The number of sign-in sessions that have not been ended. */
    public int getSignInSessionCount() {
        return signInSessions.size();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("oidc.port", "8180"));
        String clientId = System.getProperty("oidc.clientId", "bpc");
        OidcServer oidcServer = start(System.getProperty("oidc.host", "127.0.0.1"), port, System.getProperty("oidc.realm", "bpc"));
        oidcServer.addClient(clientId, System.getProperty("oidc.clientSecret", "bpc-secret"));
        oidcServer.setAccessTokenLifespanSeconds(Long.parseLong(System.getProperty("oidc.accessTokenLifespan", "300")));
        for (String entry : System.getProperty("oidc.users", "admin:admin:bpcadmin,impersonation:default;user:user::default").split(";")) {
            String[] fields = entry.split(":", -1);
            if (fields.length < 2 || fields[0].isEmpty()) {
                continue;
            }
            oidcServer.addUser(fields[0], fields[1], names(fields.length > 2 ? fields[2] : ""), names(fields.length > 3 ? fields[3] : ""));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(oidcServer::close));
        System.out.println("OIDC stand-in ready: issuer " + oidcServer.getIssuer() + ", client " + clientId + ", users " + oidcServer.users.keySet());
        Thread.currentThread().join();
    }

    private static List<String> names(String commaSeparated) {
        List<String> names = new ArrayList<>();
        for (String name : commaSeparated.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String realmPath = "/realms/" + realm;
            String protocolPath = realmPath + "/protocol/openid-connect/";
            String adminUsersPath = "/admin/realms/" + realm + "/users";
            if (path.equals(realmPath + "/.well-known/openid-configuration")) {
                sendJson(exchange, 200, discovery(exchange));
            } else if (path.equals(protocolPath + "certs")) {
                sendJson(exchange, 200, Map.of("keys", List.of(jwk())));
            } else if (path.equals(protocolPath + "auth")) {
                authorize(exchange);
            } else if (path.equals(protocolPath + "token")) {
                token(exchange);
            } else if (path.equals(protocolPath + "userinfo")) {
                userInfo(exchange);
            } else if (path.equals(protocolPath + "logout")) {
                logout(exchange);
            } else if (path.equals(adminUsersPath) || path.startsWith(adminUsersPath + "/")) {
                adminUsers(exchange, path.substring(adminUsersPath.length()));
            } else {
                sendJson(exchange, 404, Map.of("error", "not_found"));
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "OIDC stand-in failed on " + exchange.getRequestURI(), ex);
            sendJson(exchange, 500, Map.of("error", "server_error", "error_description", String.valueOf(ex)));
        } finally {
            exchange.close();
        }
    }

    private String issuer(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? server.getAddress().getHostString() + ":" + getPort() : host) + "/realms/" + realm;
    }

    private Map<String, Object> discovery(HttpExchange exchange) {
        String issuer = issuer(exchange);
        String protocol = issuer + "/protocol/openid-connect/";
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("issuer", issuer);
        document.put("authorization_endpoint", protocol + "auth");
        document.put("token_endpoint", protocol + "token");
        document.put("userinfo_endpoint", protocol + "userinfo");
        document.put("end_session_endpoint", protocol + "logout");
        document.put("jwks_uri", protocol + "certs");
        document.put("response_types_supported", List.of("code"));
        document.put("grant_types_supported", List.of("authorization_code", "refresh_token", "client_credentials", TOKEN_EXCHANGE));
        document.put("subject_types_supported", List.of("public"));
        document.put("id_token_signing_alg_values_supported", List.of("RS256"));
        document.put("code_challenge_methods_supported", List.of("S256", "plain"));
        document.put("token_endpoint_auth_methods_supported", List.of("client_secret_post", "client_secret_basic"));
        return document;
    }

    private Map<String, Object> jwk() {
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("kid", keyId);
        jwk.put("kty", "RSA");
        jwk.put("alg", "RS256");
        jwk.put("use", "sig");
        jwk.put("n", base64Url(unsigned(publicKey.getModulus().toByteArray())));
        jwk.put("e", base64Url(unsigned(publicKey.getPublicExponent().toByteArray())));
        return jwk;
    }

    // ------------------------------------------------------------------ authorization endpoint

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = queryParameters(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            parameters.putAll(formParameters(exchange));
        }
        Client client = clients.get(String.valueOf(parameters.get("client_id")));
        String redirectUri = parameters.get("redirect_uri");
        // Any non-empty redirect_uri is accepted for a known client, whereas Keycloak rejects one
        // that does not match the client's valid redirect URIs and shows an error page instead of
        // redirecting.
        if (client == null || redirectUri == null || redirectUri.isEmpty()) {
            sendText(exchange, 400, "text/plain", "Unknown client or missing redirect_uri");
            return;
        }
        if (!"code".equals(parameters.get("response_type"))) {
            redirect(exchange, redirectUri, Map.of("error", "unsupported_response_type", "state", parameters.getOrDefault("state", "")));
            return;
        }
        String userName = parameters.get("username");
        // No session cookie is set or read, so every authorization request without credentials
        // shows the form again and creates a new sign-in session; Keycloak skips the login when
        // its SSO cookie names a live session.
        if (userName == null) {
            sendText(exchange, 200, "text/html; charset=utf-8", loginForm(parameters, null));
            return;
        }
        User user = users.get(userName);
        if (user == null || !user.password.equals(parameters.get("password"))) {
            sendText(exchange, 401, "text/html; charset=utf-8", loginForm(parameters, "Invalid username or password."));
            return;
        }
        SignInSession session = new SignInSession(user, null);
        signInSessions.put(session.id, session);
        String code = randomToken(32);
        codes.put(code, new Code(client.clientId, redirectUri, parameters.get("nonce"), parameters.getOrDefault("scope", "openid"),
                parameters.get("code_challenge"), parameters.getOrDefault("code_challenge_method", "plain"), session.id));
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("state", parameters.getOrDefault("state", ""));
        answer.put("session_state", session.id);
        answer.put("code", code);
        if (parameters.get("kc_action") != null) {
            answer.put("kc_action_status", "success");
        }
        redirect(exchange, redirectUri, answer);
    }

    private static String loginForm(Map<String, String> parameters, String error) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>");
        if (error != null) {
            html.append("<p class=\"error\">").append(escape(error)).append("</p>");
        }
        html.append("<form method=\"post\">");
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (!parameter.getKey().equals("username") && !parameter.getKey().equals("password")) {
                html.append("<input type=\"hidden\" name=\"").append(escape(parameter.getKey())).append("\" value=\"")
                        .append(escape(parameter.getValue())).append("\">");
            }
        }
        html.append("<label>Username <input name=\"username\"></label> <label>Password <input type=\"password\" name=\"password\"></label>")
                .append(" <button type=\"submit\">Sign in</button></form></body></html>");
        return html.toString();
    }

    // ------------------------------------------------------------------ token endpoint

    private void token(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, Map.of("error", "invalid_request"));
            return;
        }
        Map<String, String> form = formParameters(exchange);
        Client client = authenticateClient(exchange, form);
        if (client == null) {
            sendJson(exchange, 401, error("invalid_client", "Client authentication failed"));
            return;
        }
        String grantType = String.valueOf(form.get("grant_type"));
        switch (grantType) {
            case "authorization_code":
                authorizationCodeGrant(exchange, client, form);
                break;
            case "refresh_token":
                refreshTokenGrant(exchange, client, form);
                break;
            case "client_credentials":
                sendJson(exchange, 200, serviceAccountTokens(exchange, client));
                break;
            case TOKEN_EXCHANGE:
                tokenExchange(exchange, client, form);
                break;
            default:
                sendJson(exchange, 400, error("unsupported_grant_type", grantType));
        }
    }

    private Client authenticateClient(HttpExchange exchange, Map<String, String> form) {
        String clientId = form.get("client_id");
        String secret = form.get("client_secret");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = URLDecoder.decode(credentials[0], StandardCharsets.UTF_8);
            secret = credentials.length > 1 ? URLDecoder.decode(credentials[1], StandardCharsets.UTF_8) : null;
        }
        Client client = clientId == null ? null : clients.get(clientId);
        return client != null && client.secret.equals(secret) ? client : null;
    }

    private void authorizationCodeGrant(HttpExchange exchange, Client client, Map<String, String> form) throws IOException {
        Code code = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (code == null || !code.clientId.equals(client.clientId) || nowSeconds() - code.createdAt > CODE_LIFETIME_SECONDS) {
            sendJson(exchange, 400, error("invalid_grant", "Code not valid"));
            return;
        }
        if (!code.redirectUri.equals(form.get("redirect_uri"))) {
            sendJson(exchange, 400, error("invalid_grant", "Incorrect redirect_uri"));
            return;
        }
        if (code.codeChallenge != null && !code.codeChallenge.equals(challenge(form.get("code_verifier"), code.codeChallengeMethod))) {
            sendJson(exchange, 400, error("invalid_grant", "PKCE verification failed"));
            return;
        }
        SignInSession session = signInSessions.get(code.sessionId);
        if (session == null) {
            sendJson(exchange, 400, error("invalid_grant", "Session not active"));
            return;
        }
        sendJson(exchange, 200, userTokens(exchange, client, session, code.scope, code.nonce, true));
    }

    private void refreshTokenGrant(HttpExchange exchange, Client client, Map<String, String> form) throws IOException {
        String token = form.get("refresh_token");
        RefreshToken refreshToken = token == null ? null : refreshTokens.get(token);
        if (refreshToken == null || !refreshToken.clientId.equals(client.clientId) || refreshToken.expiresAt < nowSeconds()) {
            sendJson(exchange, 400, error("invalid_grant", "Invalid refresh token"));
            return;
        }
        SignInSession session = signInSessions.get(refreshToken.sessionId);
        if (session == null) {
            refreshTokens.remove(token);
            sendJson(exchange, 400, error("invalid_grant", "Session not active"));
            return;
        }
        // Each refresh token works once here, because it is removed when redeemed; with Keycloak's
        // default setting (refresh token revocation off), a redeemed refresh token stays valid
        // until it expires.
        refreshTokens.remove(token);
        sendJson(exchange, 200, userTokens(exchange, client, session, refreshToken.scope, null, true));
    }

    /**
     * Impersonation: the subject token (an access token of this server) names the acting user, who
     * needs the realm role "impersonation"; the tokens are the requested subject's, with the actor in
     * the claim "act".
     */
    private void tokenExchange(HttpExchange exchange, Client client, Map<String, String> form) throws IOException {
        if (form.get("subject_token_type") != null && !ACCESS_TOKEN_TYPE.equals(form.get("subject_token_type"))) {
            sendJson(exchange, 400, error("invalid_request", "Unsupported subject_token_type"));
            return;
        }
        Map<String, Object> subjectClaims = verify(form.get("subject_token"), issuer(exchange), true);
        if (subjectClaims == null) {
            sendJson(exchange, 400, error("invalid_token", "Subject token not valid"));
            return;
        }
        User actor = users.get(String.valueOf(subjectClaims.get("preferred_username")));
        if (actor == null || !actor.realmRoles.contains("impersonation")) {
            sendJson(exchange, 403, error("access_denied", "Client not allowed to exchange"));
            return;
        }
        User subject = form.get("requested_subject") == null ? null : users.get(form.get("requested_subject"));
        if (subject == null) {
            sendJson(exchange, 400, error("invalid_request", "Requested subject not found"));
            return;
        }
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("sub", actor.id);
        act.put("preferred_username", actor.userName);
        SignInSession session = new SignInSession(subject, act);
        signInSessions.put(session.id, session);
        boolean withRefreshToken = REFRESH_TOKEN_TYPE.equals(form.get("requested_token_type"));
        Map<String, Object> tokens = userTokens(exchange, client, session, form.getOrDefault("scope", "openid"), null, withRefreshToken);
        tokens.put("issued_token_type", withRefreshToken ? REFRESH_TOKEN_TYPE : ACCESS_TOKEN_TYPE);
        sendJson(exchange, 200, tokens);
    }

    private Map<String, Object> userTokens(HttpExchange exchange, Client client, SignInSession session, String scope, String nonce, boolean withRefreshToken) {
        String issuer = issuer(exchange);
        User user = session.user;
        long now = nowSeconds();
        Map<String, Object> access = new LinkedHashMap<>();
        access.put("exp", now + accessTokenLifespanSeconds);
        access.put("iat", now);
        access.put("jti", UUID.randomUUID().toString());
        access.put("iss", issuer);
        access.put("aud", "account");
        access.put("sub", user.id);
        access.put("typ", "Bearer");
        access.put("azp", client.clientId);
        access.put("sid", session.id);
        access.put("scope", scope);
        // Only the roles given to the user appear here, whereas Keycloak also puts the realm's
        // default roles (the default-roles composite with offline_access and uma_authorization)
        // into realm_access.
        access.put("realm_access", Map.of("roles", user.realmRoles));
        Map<String, Object> resourceAccess = new LinkedHashMap<>();
        user.clientRoles.forEach((clientId, roles) -> resourceAccess.put(clientId, Map.of("roles", roles)));
        access.put("resource_access", resourceAccess);
        access.put("organisations", user.organisations);
        putUserClaims(access, user);
        if (session.actor != null) {
            access.put("act", session.actor);
        }

        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("access_token", sign(access));
        tokens.put("expires_in", accessTokenLifespanSeconds);
        tokens.put("token_type", "Bearer");
        tokens.put("scope", scope);
        tokens.put("session_state", session.id);
        if (withRefreshToken) {
            String refreshToken = randomToken(32);
            refreshTokens.put(refreshToken, new RefreshToken(client.clientId, session.id, scope, now + refreshTokenLifespanSeconds));
            tokens.put("refresh_token", refreshToken);
            tokens.put("refresh_expires_in", refreshTokenLifespanSeconds);
        }
        if (Arrays.asList(scope.split(" ")).contains("openid")) {
            Map<String, Object> id = new LinkedHashMap<>();
            id.put("exp", now + accessTokenLifespanSeconds);
            id.put("iat", now);
            id.put("auth_time", session.authTime);
            id.put("jti", UUID.randomUUID().toString());
            id.put("iss", issuer);
            id.put("aud", client.clientId);
            id.put("sub", user.id);
            id.put("typ", "ID");
            id.put("azp", client.clientId);
            id.put("sid", session.id);
            if (nonce != null) {
                id.put("nonce", nonce);
            }
            putUserClaims(id, user);
            tokens.put("id_token", sign(id));
        }
        return tokens;
    }

    private Map<String, Object> serviceAccountTokens(HttpExchange exchange, Client client) {
        long now = nowSeconds();
        Map<String, Object> access = new LinkedHashMap<>();
        access.put("exp", now + accessTokenLifespanSeconds);
        access.put("iat", now);
        access.put("jti", UUID.randomUUID().toString());
        access.put("iss", issuer(exchange));
        access.put("aud", "account");
        access.put("sub", "service-account-" + client.clientId);
        access.put("typ", "Bearer");
        access.put("azp", client.clientId);
        access.put("preferred_username", "service-account-" + client.clientId);
        access.put("realm_access", Map.of("roles", client.serviceAccountRoles));
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("access_token", sign(access));
        tokens.put("expires_in", accessTokenLifespanSeconds);
        tokens.put("token_type", "Bearer");
        return tokens;
    }

    private static void putUserClaims(Map<String, Object> claims, User user) {
        claims.put("preferred_username", user.userName);
        claims.put("email", user.email);
        claims.put("given_name", user.firstName);
        claims.put("family_name", user.lastName);
        claims.put("name", user.firstName + " " + user.lastName);
        if (user.getAttribute("locale") != null) {
            claims.put("locale", user.getAttribute("locale"));
        }
    }

    // ------------------------------------------------------------------ userinfo and end-session

    private void userInfo(HttpExchange exchange) throws IOException {
        Map<String, Object> claims = bearerClaims(exchange);
        SignInSession session = claims == null ? null : signInSessions.get(String.valueOf(claims.get("sid")));
        if (session == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            sendJson(exchange, 401, error("invalid_token", "Token not valid or session ended"));
            return;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("sub", session.user.id);
        putUserClaims(info, session.user);
        info.put("organisations", session.user.organisations);
        sendJson(exchange, 200, info);
    }

    private void logout(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = queryParameters(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            parameters.putAll(formParameters(exchange));
        }
        String sessionId = null;
        RefreshToken refreshToken = parameters.get("refresh_token") == null ? null : refreshTokens.get(parameters.get("refresh_token"));
        if (refreshToken != null) {
            Client client = authenticateClient(exchange, parameters);
            if (client == null || !client.clientId.equals(refreshToken.clientId)) {
                sendJson(exchange, 401, error("invalid_client", "Client authentication failed"));
                return;
            }
            sessionId = refreshToken.sessionId;
        } else if (parameters.get("id_token_hint") != null) {
            Map<String, Object> claims = verify(parameters.get("id_token_hint"), issuer(exchange), false);
            sessionId = claims == null ? null : String.valueOf(claims.get("sid"));
        }
        if (sessionId != null && signInSessions.remove(sessionId) != null) {
            String endedSession = sessionId;
            refreshTokens.values().removeIf(token -> token.sessionId.equals(endedSession));
            LOG.info("OIDC stand-in ended sign-in session " + sessionId);
        }
        String postLogoutRedirectUri = parameters.get("post_logout_redirect_uri");
        // The post_logout_redirect_uri is followed as given, whereas Keycloak requires it to match
        // the client's valid post-logout redirect URIs and, without an id_token_hint, also a
        // client_id. A browser call without a hint gets the logged-out page below without ending
        // any session, where Keycloak first asks for confirmation.
        if (postLogoutRedirectUri != null) {
            Map<String, String> answer = parameters.get("state") == null ? Map.of() : Map.of("state", parameters.get("state"));
            redirect(exchange, postLogoutRedirectUri, answer);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            sendText(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><p>You are logged out.</p></body></html>");
        }
    }

    // ------------------------------------------------------------------ admin API

    private void adminUsers(HttpExchange exchange, String rest) throws IOException {
        Map<String, Object> claims = bearerClaims(exchange);
        if (claims == null) {
            sendJson(exchange, 401, error("HTTP 401 Unauthorized", null));
            return;
        }
        if (!realmRoles(claims).contains("manage-users")) {
            sendJson(exchange, 403, error("HTTP 403 Forbidden", null));
            return;
        }
        String method = exchange.getRequestMethod();
        if (rest.isEmpty() || rest.equals("/")) {
            Map<String, String> query = queryParameters(exchange);
            String userName = query.get("username");
            boolean exact = Boolean.parseBoolean(query.getOrDefault("exact", "false"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (User user : users.values()) {
                if (userName == null || (exact ? user.userName.equalsIgnoreCase(userName) : user.userName.toLowerCase(Locale.ROOT).contains(userName.toLowerCase(Locale.ROOT)))) {
                    found.add(representation(user));
                }
            }
            sendJson(exchange, 200, found);
            return;
        }
        String id = URLDecoder.decode(rest.substring(1), StandardCharsets.UTF_8);
        User user = users.values().stream().filter(candidate -> candidate.id.equals(id)).findFirst().orElse(null);
        if (user == null) {
            sendJson(exchange, 404, error("User not found", null));
        } else if ("GET".equals(method)) {
            sendJson(exchange, 200, representation(user));
        } else if ("PUT".equals(method)) {
            Map<String, Object> update = MAPPER.readValue(readBody(exchange), new TypeReference<Map<String, Object>>() {
            });
            if (update.get("attributes") instanceof Map) {
                user.attributes.clear();
                ((Map<?, ?>) update.get("attributes")).forEach((name, values) -> user.attributes.put(String.valueOf(name), valueList(values)));
            }
            if (update.get("email") != null) {
                user.email = update.get("email").toString();
            }
            if (update.get("firstName") != null) {
                user.firstName = update.get("firstName").toString();
            }
            if (update.get("lastName") != null) {
                user.lastName = update.get("lastName").toString();
            }
            exchange.sendResponseHeaders(204, -1);
        } else {
            sendJson(exchange, 405, error("Method not allowed", null));
        }
    }

    private static List<String> valueList(Object values) {
        List<String> list = new ArrayList<>();
        if (values instanceof Collection) {
            for (Object value : (Collection<?>) values) {
                list.add(String.valueOf(value));
            }
        } else if (values != null) {
            list.add(values.toString());
        }
        return list;
    }

    private static Map<String, Object> representation(User user) {
        Map<String, Object> representation = new LinkedHashMap<>();
        representation.put("id", user.id);
        representation.put("username", user.userName);
        representation.put("enabled", true);
        representation.put("email", user.email);
        representation.put("firstName", user.firstName);
        representation.put("lastName", user.lastName);
        representation.put("attributes", new LinkedHashMap<>(user.attributes));
        return representation;
    }

    @SuppressWarnings("unchecked")
    private static List<String> realmRoles(Map<String, Object> claims) {
        Object realmAccess = claims.get("realm_access");
        Object roles = realmAccess instanceof Map ? ((Map<String, Object>) realmAccess).get("roles") : null;
        return roles instanceof List ? (List<String>) roles : List.of();
    }

    // ------------------------------------------------------------------ tokens

    private String sign(Map<String, Object> claims) {
        try {
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("alg", "RS256");
            header.put("typ", "JWT");
            header.put("kid", keyId);
            String signingInput = base64Url(MAPPER.writeValueAsBytes(header)) + "." + base64Url(MAPPER.writeValueAsBytes(claims));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + base64Url(signature.sign());
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The claims of a token this server signed for the issuer; null when it is not one, or, with
     * checkExpiry, when it has expired.
     */
    private Map<String, Object> verify(String token, String issuer, boolean checkExpiry) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(keyPair.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            Map<String, Object> claims = MAPPER.readValue(Base64.getUrlDecoder().decode(parts[1]), new TypeReference<Map<String, Object>>() {
            });
            if (!issuer.equals(claims.get("iss"))) {
                return null;
            }
            if (checkExpiry && (!(claims.get("exp") instanceof Number) || ((Number) claims.get("exp")).longValue() < nowSeconds())) {
                return null;
            }
            return claims;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
            return null;
        }
    }

    private Map<String, Object> bearerClaims(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return verify(authorization.substring(7).trim(), issuer(exchange), true);
    }

    private static String challenge(String verifier, String method) {
        if (verifier == null) {
            return null;
        }
        if (!"S256".equals(method)) {
            return verifier;
        }
        try {
            return base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ------------------------------------------------------------------ HTTP helpers

    private static Map<String, String> queryParameters(HttpExchange exchange) {
        return parseParameters(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> formParameters(HttpExchange exchange) throws IOException {
        return parseParameters(readBody(exchange));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseParameters(String text) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return parameters;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            parameters.putIfAbsent(name, value);
        }
        return parameters;
    }

    private static void redirect(HttpExchange exchange, String uri, Map<String, String> parameters) throws IOException {
        StringBuilder location = new StringBuilder(uri);
        char separator = uri.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            location.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        exchange.getResponseHeaders().add("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        sendText(exchange, status, "application/json", MAPPER.writeValueAsString(body));
    }

    private static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> error(String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        if (description != null) {
            body.put("error_description", description);
        }
        return body;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String randomToken(int byteLength) {
        byte[] bytes = new byte[byteLength];
        RANDOM.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}

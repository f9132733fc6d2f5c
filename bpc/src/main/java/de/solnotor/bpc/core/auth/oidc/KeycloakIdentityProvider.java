package de.solnotor.bpc.core.auth.oidc;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * An OIDC provider with the extras of a Keycloak server (a realm is required; the issuer is
 * <code>&lt;serverUrl&gt;/realms/&lt;realm&gt;</code>):
 * <ul>
 * <li>impersonation by token exchange (RFC 8693: the administrator's access token as subject token,
 * the user as requested subject), which the server must allow the client;</li>
 * <li>the user's language, set as the user attribute "locale" through the admin REST API
 * (<code>&lt;serverUrl&gt;/admin/realms/&lt;realm&gt;/users</code>) with a client-credentials token of
 * the client, whose service account needs the right to manage users;</li>
 * <li>the pages for profile, password and one-time-password set-up: the login URL with the
 * application-initiated action (<code>kc_action</code>) UPDATE_PROFILE, UPDATE_PASSWORD or
 * CONFIGURE_TOTP.</li>
 * </ul>
 */
public class KeycloakIdentityProvider extends OidcIdentityProvider {

    private static final Logger LOG = Logger.getLogger(KeycloakIdentityProvider.class.getName());
    private static final TypeReference<List<Map<String, Object>>> LIST_TYPE = new TypeReference<>() {
    };

    static final String TOKEN_EXCHANGE_GRANT = "urn:ietf:params:oauth:grant-type:token-exchange";
    static final String ACCESS_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";
    static final String REFRESH_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:refresh_token";

    private String serviceAccountToken;
    private long serviceAccountTokenExpiresAt;

    public KeycloakIdentityProvider(IdentityProviderConfiguration configuration) {
        super(configuration);
    }

    /**
     * The session of the user, made by exchanging the administrator's access token for the user's
     * tokens; the administrator is recorded as the session's impersonator.
     */
    public UserSession impersonateUser(HttpServletRequest request, String adminAccessToken, String userName) throws IdentityProviderException {
        Map<String, Object> adminClaims = verifyAccessToken(adminAccessToken, false);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", TOKEN_EXCHANGE_GRANT);
        form.put("subject_token", adminAccessToken);
        form.put("subject_token_type", ACCESS_TOKEN_TYPE);
        form.put("requested_subject", userName);
        form.put("requested_token_type", REFRESH_TOKEN_TYPE);
        form.put("scope", "openid");
        Map<String, Object> tokens = tokenRequest(form);

        Map<String, Object> impersonator = new LinkedHashMap<>();
        Object adminName = adminClaims.get(configuration.getUserNameClaim());
        if (adminClaims.get("sub") != null) {
            impersonator.put("id", adminClaims.get("sub"));
        }
        impersonator.put("username", adminName != null ? adminName : adminClaims.get("sub"));
        OidcUserSession userSession = createSession(tokens, null, impersonator);
        if (!userSession.getLoginName().equalsIgnoreCase(userName)) {
            throw authenticationFailed("impersonation_subject_mismatch");
        }
        registerSession(userSession);
        LOG.info("User '" + impersonator.get("username") + "' impersonates '" + userName + "'");
        return userSession;
    }

    /**
     * Sets the user's attribute "locale" to the language on the server; the user's other attributes
     * stay.
     */
    @SuppressWarnings("unchecked")
    public void updateUserLanguage(String loginName, String language) throws IdentityProviderException {
        String usersUrl = getAdminUrl() + "/users";
        String authorization = "Bearer " + getServiceAccountToken();
        Map<String, Object> user = null;
        try (HttpAnswer answer = get(withQuery(usersUrl, Map.of("username", loginName, "exact", "true")), authorization)) {
            if (answer.status != 200) {
                throw adminCallFailed("users", answer.status);
            }
            for (Map<String, Object> candidate : answer.json(LIST_TYPE)) {
                if (loginName.equalsIgnoreCase(String.valueOf(candidate.get("username")))) {
                    user = candidate;
                    break;
                }
            }
        }
        if (user == null || user.get("id") == null) {
            throw new IdentityProviderException(CoreErrorCode.IM_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", loginName));
        }
        Map<String, Object> attributes = user.get("attributes") instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) user.get("attributes")) : new LinkedHashMap<>();
        attributes.put("locale", new ArrayList<>(List.of(language)));
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("attributes", attributes);
        try (HttpAnswer answer = putJson(usersUrl + "/" + urlEncode(user.get("id").toString()), update, authorization)) {
            if (answer.status >= 300) {
                throw adminCallFailed("users/{id}", answer.status);
            }
        }
        LOG.info("Language of user '" + loginName + "' set to '" + language + "' on the sign-in server");
    }

    public String getUpdateProfileUrl(String requestUrl) throws IdentityProviderException {
        return createAuthorizationUrl(requestUrl, Map.of("kc_action", "UPDATE_PROFILE"));
    }

    public String getUpdatePasswordUrl(String requestUrl) throws IdentityProviderException {
        return createAuthorizationUrl(requestUrl, Map.of("kc_action", "UPDATE_PASSWORD"));
    }

    public String getConfigureTotpUrl(String requestUrl) throws IdentityProviderException {
        return createAuthorizationUrl(requestUrl, Map.of("kc_action", "CONFIGURE_TOTP"));
    }

    @Override
    protected String getIssuer() throws IdentityProviderException {
        getRealm();
        return super.getIssuer();
    }

    private String getRealm() throws IdentityProviderException {
        String realm = configuration.getRealm();
        if (realm == null) {
            throw settingMissing("identityProvider_realm");
        }
        return realm;
    }

    private String getAdminUrl() throws IdentityProviderException {
        return getServerUrl() + "/admin/realms/" + urlEncode(getRealm()).replace("+", "%20");
    }

    /**
     * An access token of the client's own service account (client-credentials grant), kept until
     * shortly before it ends.
     */
    private synchronized String getServiceAccountToken() throws IdentityProviderException {
        long now = System.currentTimeMillis();
        if (serviceAccountToken == null || now >= serviceAccountTokenExpiresAt - REFRESH_AHEAD_MS) {
            Map<String, Object> tokens = tokenRequest(Map.of("grant_type", "client_credentials"));
            Object expiresIn = tokens.get("expires_in");
            serviceAccountToken = (String) tokens.get("access_token");
            serviceAccountTokenExpiresAt = now + (expiresIn instanceof Number ? ((Number) expiresIn).longValue() * 1000 : 60000);
        }
        return serviceAccountToken;
    }

    private IdentityProviderException adminCallFailed(String call, int status) {
        LOG.warning("The sign-in server's admin API refused " + call + ": HTTP " + status);
        if (status == 401) {
            synchronized (this) {
                serviceAccountToken = null;
            }
        }
        return new IdentityProviderException(status == 403 ? CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN : CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                "CORE_ERROR_IDENTITY_PROVIDER_ADMIN_CALL_FAILED", MapUtil.mapOf("call", call, "status", status));
    }
}

package de.solnotor.bpc.core.auth.oidc;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The session of a user who signed in at an OIDC server. Its roles, rights and organisations come
 * from the claims of the user's tokens; the tokens themselves are kept in the sensitive custom data
 * (keys {@link #ACCESS_TOKEN}, …), which is never written to JSON.
 */
public class OidcUserSession extends AbstractUserSession {

    public static final String ACCESS_TOKEN = "oidc.accessToken";
    public static final String ACCESS_TOKEN_EXPIRES_AT = "oidc.accessTokenExpiresAt";
    public static final String REFRESH_TOKEN = "oidc.refreshToken";
    public static final String REFRESH_TOKEN_EXPIRES_AT = "oidc.refreshTokenExpiresAt";
    public static final String ID_TOKEN = "oidc.idToken";
    public static final String TOKEN_TYPE = "oidc.tokenType";

    private final String sessionId = UUID.randomUUID().toString();
    private final String loginName;
    private Map<String, Object> claims = Map.of();
    private volatile long accessTokenObtainedAt;

    public OidcUserSession(String loginName, Collection<Organisation> organisations, Collection<InactiveOrganisation> inactiveOrganisations,
                                Collection<Role> roles, Collection<Right> rights) {
        this.loginName = loginName;
        this.organisations.addAll(organisations);
        this.inactiveOrganisations.addAll(inactiveOrganisations);
        this.roles.addAll(roles);
        this.rights.addAll(rights);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    @Override
    @JsonIgnore
    public Map<String, Object> getSensitiveCustomData() {
        return super.getSensitiveCustomData();
    }

    /**
     * The access token's end in milliseconds since 1970, or 0 when unknown.
     */
    long getAccessTokenExpiresAt() {
        Object value = getSensitiveCustomData().get(ACCESS_TOKEN_EXPIRES_AT);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * The refresh token's end in milliseconds since 1970, or 0 when unknown or without end.
     */
    long getRefreshTokenExpiresAt() {
        Object value = getSensitiveCustomData().get(REFRESH_TOKEN_EXPIRES_AT);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * The claims of the user's tokens the session was made from.
     */
    Map<String, Object> getClaims() {
        return claims;
    }

    void setClaims(Map<String, Object> claims) {
        this.claims = claims;
    }

    /**
     * When the current access token was obtained, in milliseconds since 1970.
     */
    long getAccessTokenObtainedAt() {
        return accessTokenObtainedAt;
    }

    void setAccessTokenObtainedAt(long accessTokenObtainedAt) {
        this.accessTokenObtainedAt = accessTokenObtainedAt;
    }
}

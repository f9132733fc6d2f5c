package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.core.auth.AbstractUserSession;

/**
 * The session of a request that carries an API key: the key's organisations, roles and rights.
 */
public class APIKeySession extends AbstractUserSession {

    private final APIKey apiKey;

    public APIKeySession(APIKey apiKey) {
        this.apiKey = apiKey;
        this.organisations.addAll(apiKey.getAssignedOrganisations());
        this.roles.addAll(apiKey.getAssignedRoles());
        this.rights.addAll(apiKey.getAssignedRights());
    }

    /**
     * The key's id, so the key itself is never shown.
     */
    @Override
    public String getSessionId() {
        return apiKey.getId();
    }

    @Override
    public String getLoginName() {
        return apiKey.getName() == null || apiKey.getName().isEmpty() ? apiKey.getId() : apiKey.getName();
    }
}

package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;

/**
 * Authenticates users and makes their sessions.
 */
public interface IdentityProvider {

    /**
     * The session of the authenticated request, or null when authentication failed.
     */
    UserSession requestUserSession(HttpUserSessionRequest request) throws Exception;

    /**
     * A session of the same user with another organisation (tenant) active.
     */
    UserSession updateSession(UserSession userSession, String tenantName) throws Exception;

    void logout(String sessionId) throws Exception;

    boolean canUpdateUserPasswords();

    void updateUserPassword(String userName, String oldPassword, String newPassword) throws Exception;
}

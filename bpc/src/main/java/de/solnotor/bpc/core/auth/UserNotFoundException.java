/*
 * Thrown when no user has the given id; carries the error code IM_NOT_FOUND and names the id in
 * its message.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

public class UserNotFoundException extends IdentityManagerException {

    public UserNotFoundException(String userId) {
        super(CoreErrorCode.IM_NOT_FOUND, "The user '" + userId + "' does not exist.");
    }
}

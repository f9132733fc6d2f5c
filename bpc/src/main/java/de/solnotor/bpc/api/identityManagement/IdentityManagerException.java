/*
 * A failed identity manager call, carrying an error code and a message but no cause.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.ErrorCode;

public class IdentityManagerException extends SystemException {

    public IdentityManagerException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}

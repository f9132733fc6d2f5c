/*
 * Signals a request without a valid CSRF token, always carrying the same core error code and fixed
 * text.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

/**
 * The request carries no valid CSRF token.
 */
public class CsrfTokenException extends SystemException {

    public CsrfTokenException() {
        super(CoreErrorCode.AUTHENTICATION_CSRF_TOKEN_INVALID, "CORE_ERROR_AUTHENTICATION_CSRF_TOKEN_INVALID");
    }
}

package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.UserSession;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the CSRF token of a request against its session.
 */
public interface CsrfTokenService {

    String CSRF_TOKEN_HEADER = "X-Csrf-Token";

    boolean isValidRequest(HttpServletRequest httpServletRequest, UserSession userSession);
}

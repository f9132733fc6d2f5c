package de.solnotor.bpc.api.auth.idp;

import de.solnotor.bpc.api.auth.UserSession;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * An identity provider whose users sign in on its own pages (redirect login).
 */
public interface UserFlowIdentityProvider extends IdentityProvider {

    /**
     * The URL the browser is sent to for signing in; it comes back to the request URL.
     */
    String createAuthenticationRequestContext(String requestUrl) throws Exception;

    URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws Exception;
}

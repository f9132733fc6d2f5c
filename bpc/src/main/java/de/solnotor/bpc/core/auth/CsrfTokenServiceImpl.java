package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A request is valid when its header X-Csrf-Token holds the token of its session.
 */
public class CsrfTokenServiceImpl implements CsrfTokenService {

    @Override
    public boolean isValidRequest(HttpServletRequest httpServletRequest, UserSession userSession) {
        if (userSession == null || userSession.getPrincipals() == null) {
            return false;
        }
        String token = httpServletRequest.getHeader(CSRF_TOKEN_HEADER);
        List<String> tokens = userSession.getPrincipals().get(CSRF_TOKEN_HEADER);
        return token != null && tokens != null && tokens.contains(token);
    }
}

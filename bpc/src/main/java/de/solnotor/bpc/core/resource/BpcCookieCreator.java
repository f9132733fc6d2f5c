/*
 * Builds cookies that share one name and one path: the session cookie carries the session id, and
 * the delete cookie has the same name and path with an empty value.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.auth.UserSession;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

/**
 * Makes the session cookie (HTTP only, on the client path) and the cookie that deletes it.
 */
public class BpcCookieCreator {

    private final String cookieName;
    private final String clientPath;

    public BpcCookieCreator(String cookieName, String clientPath) {
        this.cookieName = cookieName;
        // A null or empty path falls back to "/", so both cookies always carry the same path.
        this.clientPath = clientPath == null || clientPath.isEmpty() ? "/" : clientPath;
    }

    public NewCookie createSessionCookie(UserSession userSession, boolean secure) {
        // DEFAULT_MAX_AGE sets no lifetime, so the browser keeps the cookie only for its session;
        // secure comes from the caller, httpOnly is always true.
        return new NewCookie(new Cookie(cookieName, userSession.getSessionId(), clientPath, null), null, NewCookie.DEFAULT_MAX_AGE, null, secure, true);
    }

    public NewCookie createDeleteCookie() {
        // A max age of 0 and an expiry at the epoch each tell the browser to drop the cookie at
        // once.
        return new NewCookie(new Cookie(cookieName, "", clientPath, null), null, 0, new java.util.Date(0), false, true);
    }
}

package de.solnotor.bpc.api.auth;

import java.util.ArrayList;

import org.eclipse.jetty.websocket.api.Session;

/**
 * One browser client: its user session and its open websocket connections.
 */
public interface ClientSession {

    String getSessionId();

    /**
     * An id that stands for the session id where that must not be shown.
     */
    String getNonHijackableSessionId();

    UserSession getUserSession();

    void setUserSession(UserSession userSession);

    void addWebsocketSession(Session websocketSession);

    void removeWebsocketSession(Session websocketSession);

    /**
     * A copy of the open websocket connections.
     */
    ArrayList<Session> getWebsocketSessions();

    void closeAndRemoveAllWebsocketSessions();
}

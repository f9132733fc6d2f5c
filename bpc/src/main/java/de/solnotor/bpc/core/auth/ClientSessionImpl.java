/*
 * Holds one browser client's session id, a random id created once per instance, its current user
 * session and the list of its open websocket connections. The websocket list is guarded by the
 * instance lock: adding, removing and copying it are synchronized, and closing walks a copy so
 * that each close and removal runs without holding the lock. The user session is volatile, so a
 * replacement set on one thread is seen by readers on other threads.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;

/**
 * One browser client: its user session and its websocket connections. The non-hijackable id is a
 * random id that stands for the session id where that must not be shown.
 */
public class ClientSessionImpl implements ClientSession {

    private static final Logger LOG = Logger.getLogger(ClientSessionImpl.class.getName());

    private final String sessionId;
    /**
     * A new UUID is drawn for every instance, so two objects made for the same session id still
     * get different values.
     */
    private final String nonHijackableSessionId = UUID.randomUUID().toString();
    private final List<Session> websocketSessions = new ArrayList<>();
    private volatile UserSession userSession;

    public ClientSessionImpl(String sessionId, UserSession userSession) {
        this.sessionId = sessionId;
        this.userSession = userSession;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getNonHijackableSessionId() {
        return nonHijackableSessionId;
    }

    @Override
    public UserSession getUserSession() {
        return userSession;
    }

    @Override
    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    @Override
    public synchronized void addWebsocketSession(Session websocketSession) {
        websocketSessions.add(websocketSession);
    }

    @Override
    public synchronized void removeWebsocketSession(Session websocketSession) {
        websocketSessions.remove(websocketSession);
    }

    @Override
    public synchronized ArrayList<Session> getWebsocketSessions() {
        // Callers get a copy, so they can iterate it while other threads add or remove
        // connections.
        return new ArrayList<>(websocketSessions);
    }

    @Override
    public void closeAndRemoveAllWebsocketSessions() {
        // The loop walks a snapshot, so removing inside it cannot break the iteration; a
        // connection added after the snapshot is neither closed nor removed.
        for (Session websocketSession : getWebsocketSessions()) {
            try {
                websocketSession.close();
            } catch (Exception ex) {
                LOG.log(Level.FINE, "Failed to close a websocket", ex);
            }
            // Removal runs even when close threw, so a connection that failed to close still
            // leaves the list.
            removeWebsocketSession(websocketSession);
        }
    }
}

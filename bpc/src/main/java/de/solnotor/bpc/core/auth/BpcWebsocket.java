package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

/**
 * One websocket connection of a browser: it joins the client session its session cookie names,
 * receives what is sent to that session, and leaves it when closed. A connection without a known
 * session is closed at once.
 */
public class BpcWebsocket implements WebSocketListener {

    private static final Logger LOG = Logger.getLogger(BpcWebsocket.class.getName());

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private Session websocketSession;
    private String sessionId;

    public BpcWebsocket(BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker) {
        this.clientSessionManagerTracker = clientSessionManagerTracker;
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.websocketSession = session;
        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            sessionId = clientSessionManager.getSessionId(session.getUpgradeRequest().getCookies());
            if (sessionId == null || !clientSessionManager.existsSession(sessionId)) {
                session.close(4401, "No session");
                sessionId = null;
                return;
            }
            clientSessionManager.addSession(sessionId, session);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to accept the websocket", ex);
            session.close(1011, "Failed");
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        if (sessionId != null) {
            try {
                clientSessionManagerTracker.getService().removeSession(sessionId, websocketSession);
            } catch (Exception ex) {
                LOG.log(Level.FINE, "Failed to remove the websocket", ex);
            }
        }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        LOG.log(Level.FINE, "Websocket error", cause);
    }

    @Override
    public void onWebSocketText(String message) {
        // the browser's messages carry nothing the program acts on
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
    }
}

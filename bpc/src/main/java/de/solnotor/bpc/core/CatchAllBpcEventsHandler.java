/*
 * Receives framework events and forwards each one, as a JSON string, over the websocket client
 * sessions that clientSessionManager holds. A match by any blacklist filter drops the event first.
 * Otherwise, a WebsocketRecipients property, then a moduleId known to the module manager, then
 * neither decides who receives it.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.ClientSessionManagerImpl;
import de.solnotor.bpc.core.utils.EventUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Forwards every BPC event as JSON to the websocket clients: to the recipients the event names
 * (property "_websocketRecipients"), else to the sessions that may load the event's module
 * (property "moduleId"), else to all. Events a blacklist filter matches are not forwarded.
 */
public class CatchAllBpcEventsHandler implements EventHandler {

    private static final Logger LOG = Logger.getLogger(CatchAllBpcEventsHandler.class.getName());

    private final ClientSessionManagerImpl clientSessionManager;
    private final ModuleManager moduleManager;
    /**
     * A CopyOnWriteArrayList: handleEvent iterates over a snapshot, so filters can be added from
     * another thread while events are being handled.
     */
    private final List<EventFilter> blacklistFilters = new CopyOnWriteArrayList<>();

    public CatchAllBpcEventsHandler(ClientSessionManagerImpl clientSessionManager, ModuleManager moduleManager) {
        this.clientSessionManager = clientSessionManager;
        this.moduleManager = moduleManager;
    }

    public void addBlacklistFilter(EventFilter eventFilter) {
        blacklistFilters.add(eventFilter);
    }

    @Override
    public void handleEvent(Event event) {
        // Checked before the JSON is built, so a blocked event costs no serialization.
        for (EventFilter filter : blacklistFilters) {
            if (filter.matches(event)) {
                return;
            }
        }
        try {
            String message = EventUtil.eventAsJsonString(event);
            Object recipients = event.getProperty("_websocketRecipients");
            Object moduleId = event.getProperty("moduleId");
            // A recipients property of any other type is ignored, and the next rule applies.
            if (recipients instanceof WebsocketRecipients) {
                clientSessionManager.broadcastMessage(message, (WebsocketRecipients) recipients);
            } else if (moduleId instanceof String && moduleManager.getModule((String) moduleId) != null) {
                for (ClientSession clientSession : clientSessionManager.getAllSessions()) {
                    UserSession userSession = clientSession.getUserSession();
                    // Sessions with no user session receive nothing for module events.
                    if (userSession != null && userSession.hasLoadModuleRight((String) moduleId)) {
                        clientSessionManager.sendByWebsocket(clientSession, message);
                    }
                }
            } else {
                clientSessionManager.broadcastMessage(message);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to forward the event " + event.getTopic(), ex);
        }
    }
}

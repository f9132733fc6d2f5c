package de.solnotor.bpc.api;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base of the BPC event handlers: an event that passes {@link #canProcessEvent(Event)} is handed to
 * {@link #processEvent(Event)}. A failure of the handler is logged and does not reach the EventAdmin.
 */
public abstract class AbstractEventHandler implements EventHandler {

    private static final Logger LOG = Logger.getLogger(AbstractEventHandler.class.getName());

    @Override
    public void handleEvent(Event event) {
        try {
            if (canProcessEvent(event)) {
                processEvent(event);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, getClass().getName() + " failed to process the event " + event.getTopic(), ex);
        }
    }

    /**
     * Whether the event is meant for this handler; every event by default.
     */
    protected boolean canProcessEvent(Event event) {
        return true;
    }

    protected abstract void processEvent(Event event);
}

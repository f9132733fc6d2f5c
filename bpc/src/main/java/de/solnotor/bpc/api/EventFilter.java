package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * A blacklist rule for forwarded events: an event it matches is not passed on.
 */
@FunctionalInterface
public interface EventFilter {

    /**
     * @return true when the event is to be held back
     */
    boolean matches(Event event);
}

/*
 * Hands the module carried by a module-loaded event to the subclass: canProcessEvent gates the
 * event, processEvent casts the property and calls processLoadedModule.
 */
package de.solnotor.bpc.api;

import java.util.logging.Logger;

import org.osgi.service.event.Event;

/**
 * Handles {@link EventManager#TOPIC_BACKEND_MODULE_LOADED}: gets the loaded module from the event
 * property "module".
 */
public abstract class AbstractBackendModuleLoadedEventHandler extends AbstractEventHandler {

    private static final Logger LOG = Logger.getLogger(AbstractBackendModuleLoadedEventHandler.class.getName());

    @Override
    protected boolean canProcessEvent(Event event) {
        // A missing property or a value of another type is logged as severe and the event is
        // dropped, so the cast in processEvent cannot fail.
        if (event.getProperty("module") instanceof Module) {
            return true;
        }
        LOG.severe("The event " + event.getTopic() + " carries no module in the property \"module\"");
        return false;
    }

    @Override
    protected final void processEvent(Event event) {
        processLoadedModule((Module) event.getProperty("module"));
    }

    public abstract void processLoadedModule(Module module);
}

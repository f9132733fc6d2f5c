package de.solnotor.bpc.api;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Registers event handlers as OSGi services with the topics (and the LDAP filter on the event
 * properties) of the {@link EventManager} events they handle, and unregisters them all at the end.
 */
public class EventRegistration {

    private static final Logger LOG = Logger.getLogger(EventRegistration.class.getName());

    private BundleContext bundleContext;
    private final List<ServiceRegistration<EventHandler>> registrations = new ArrayList<>();

    /**
     * @param bundleContext the context to register with; may be null until {@link #setBundleContext(BundleContext)}
     */
    public EventRegistration(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public synchronized void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /** Every event below {@link EventManager#TOPIC_PREFIX}. */
    public void forAllBpcEvents(EventHandler eventHandler) {
        register(eventHandler, null, EventManager.TOPIC_PREFIX + "*");
    }

    /** Writes of the named setting of the module. */
    public void forModuleUpdatedEvents(String moduleId, String settingName, AbstractSettingUpdatedEventHandler eventHandler) {
        register(eventHandler, and(equalsFilter("moduleId", moduleId), equalsFilter("settingName", settingName)),
                EventManager.TOPIC_SETTING_UPDATED);
    }

    /** The first load of the module's settings. */
    public void forBackendModuleLoadedEvents(String moduleId, AbstractBackendModuleLoadedEventHandler eventHandler) {
        register(eventHandler, equalsFilter("moduleId", moduleId), EventManager.TOPIC_BACKEND_MODULE_LOADED);
    }

    public void forAnyBackendModuleLoadedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, null, EventManager.TOPIC_BACKEND_MODULE_LOADED);
    }

    public void forAnyBackendModuleReloadedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, null, EventManager.TOPIC_BACKEND_MODULE_RELOADED);
    }

    /** Maintenance mode changes acknowledged for the handler's module. */
    public void forMaintenanceModeAcknowledgeEvents(AbstractMaintenanceModeAcknowledgeEventHandler eventHandler) {
        register(eventHandler, equalsFilter("moduleId", eventHandler.getModuleId()), EventManager.TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE);
    }

    public void forServerModeChangedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, null, EventManager.TOPIC_SERVER_MODE_CHANGED);
    }

    public void forOpenSearchPluginEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, null, EventManager.TOPIC_OPENSEARCH_PLUGIN);
    }

    /**
     * Unregisters every handler registered through this object; the object can be used again.
     */
    public synchronized void unregisterAllEventHandler() {
        for (ServiceRegistration<EventHandler> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException ex) {
                LOG.log(Level.FINE, "Event handler already unregistered", ex);
            }
        }
        registrations.clear();
    }

    private synchronized void register(EventHandler eventHandler, String filter, String... topics) {
        if (bundleContext == null) {
            throw new IllegalStateException("No bundle context to register the event handler " + eventHandler.getClass().getName());
        }
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, topics);
        if (filter != null) {
            properties.put(EventConstants.EVENT_FILTER, filter);
        }
        registrations.add(bundleContext.registerService(EventHandler.class, eventHandler, properties));
        LOG.fine("Registered " + eventHandler.getClass().getName() + " for " + String.join(",", topics) + (filter == null ? "" : " " + filter));
    }

    /** <code>(key=value)</code> with the value escaped; null for a null value (no condition). */
    private static String equalsFilter(String key, String value) {
        if (value == null) {
            return null;
        }
        StringBuilder filter = new StringBuilder("(").append(key).append('=');
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                filter.append('\\');
            }
            filter.append(c);
        }
        return filter.append(')').toString();
    }

    private static String and(String first, String second) {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        return "(&" + first + second + ")";
    }
}

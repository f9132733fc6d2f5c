/*
 * Every fireEvent variant and every broadcaster method copies its properties into a fresh map and
 * hands it to postEvent, the one place where events are posted or queued. pendingEvents is both
 * the queue and the lock that guards it together with the shutdown flag. Posting, flushing on a
 * new EventAdmin registration and shutdown therefore never interleave. The constructor registers
 * the listener that triggers the flush, and shutdownService ends everything: it sets the flag,
 * drops the queue, and removes the listener and the tracker.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Posts the BPC events asynchronously through the OSGi EventAdmin. Events fired before an EventAdmin
 * is registered (the host may start it after this bundle) are kept, up to {@link #MAX_PENDING_EVENTS},
 * and posted in order when one is. Properties with a null key or value are left out.
 */
public class EventManagerImpl implements EventManager, BpcService {

    private static final Logger LOG = Logger.getLogger(EventManagerImpl.class.getName());

    /**
     * Put in the instanceId property of module-level setting events, which have no instance.
     */
    private static final String NO_INSTANCE = "noinstance";
    /**
     * Bounds the queue while no EventAdmin is registered. The check is size < 10000, so the
     * 10001st waiting event is dropped with a warning.
     */
    private static final int MAX_PENDING_EVENTS = 10000;

    private final BundleContext bundleContext;
    private final CoreBundleConfiguration coreBundleConfiguration;
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;
    private final Broadcaster broadcaster = new EventBroadcaster();
    private final List<Event> pendingEvents = new ArrayList<>();
    /**
     * Kept in a field so that shutdownService can remove the same listener object.
     */
    private final ServiceListener eventAdminListener = this::eventAdminChanged;
    /**
     * Read and written only while holding the pendingEvents lock.
     */
    private boolean shutdown;

    public EventManagerImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        this.bundleContext = bundleContext;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
        try {
            // The filter limits the listener to EventAdmin registrations. InvalidSyntaxException
            // is rethrown unchecked because the filter is built from a constant.
            bundleContext.addServiceListener(eventAdminListener, "(objectClass=" + EventAdmin.class.getName() + ")");
        } catch (InvalidSyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The UUID of this server, which other servers see in its messages.
     */
    public String getServerUUID() {
        return coreBundleConfiguration.getServerUUID();
    }

    @Override
    public void fireEvent(String topic, String propertyKey, Object propertyValue) {
        Map<String, Object> properties = new HashMap<>();
        // The single property is added only when both key and value are non-null; otherwise the
        // event has no properties.
        if (propertyKey != null && propertyValue != null) {
            properties.put(propertyKey, propertyValue);
        }
        postEvent(topic, properties);
    }

    @Override
    public void fireEvent(String topic, Dictionary<String, Object> properties) {
        Map<String, Object> map = new HashMap<>();
        if (properties != null) {
            for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                if (key != null && properties.get(key) != null) {
                    map.put(key, properties.get(key));
                }
            }
        }
        postEvent(topic, map);
    }

    @Override
    public void fireEvent(String topic, Map properties) {
        Map<String, Object> map = new HashMap<>();
        if (properties != null) {
            for (Object entry : properties.entrySet()) {
                Map.Entry<?, ?> property = (Map.Entry<?, ?>) entry;
                if (property.getKey() != null && property.getValue() != null) {
                    // Keys of the raw map are turned into strings with toString, so an Integer key
                    // 5 becomes "5".
                    map.put(property.getKey().toString(), property.getValue());
                }
            }
        }
        postEvent(topic, map);
    }

    @Override
    public Broadcaster broadcast() {
        return broadcaster;
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Stops tracking the EventAdmin; events still kept and later events are dropped.
     */
    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // Taking the lock waits for any post or flush in progress. Once the flag is set, no later
        // postEvent or registration queues or posts anything.
        synchronized (pendingEvents) {
            shutdown = true;
            if (!pendingEvents.isEmpty()) {
                LOG.warning(pendingEvents.size() + " events dropped, no EventAdmin was registered");
                pendingEvents.clear();
            }
        }
        // Removing the listener throws IllegalStateException when the bundle context is no longer
        // valid. This is logged at FINE, and shutdown goes on to close the tracker.
        try {
            bundleContext.removeServiceListener(eventAdminListener);
        } catch (IllegalStateException ex) {
            LOG.log(Level.FINE, "Bundle context no longer valid", ex);
        }
        eventAdminTracker.close();
    }

    /**
     * @throws IllegalArgumentException when the topic is not a valid OSGi topic
     */
    private void postEvent(String topic, Map<String, Object> properties) {
        // The Event is built outside the lock, so an invalid topic throws before anything is
        // queued.
        Event event = new Event(topic, properties);
        synchronized (pendingEvents) {
            if (shutdown) {
                LOG.warning("Shut down, the event " + topic + " is dropped");
                return;
            }
            // The queue is flushed before the new event is posted, so events reach EventAdmin in
            // the order they were fired.
            EventAdmin eventAdmin = currentEventAdmin();
            if (eventAdmin != null) {
                postPendingEvents(eventAdmin);
                eventAdmin.postEvent(event);
            } else if (pendingEvents.size() < MAX_PENDING_EVENTS) {
                pendingEvents.add(event);
                LOG.fine("No EventAdmin yet, the event " + topic + " is kept");
            } else {
                LOG.warning("No EventAdmin and " + MAX_PENDING_EVENTS + " events kept, the event " + topic + " is dropped");
            }
        }
    }

    /**
     * Posts the kept events with a newly registered EventAdmin (taken from the registration itself, so
     * it does not matter whether the tracker has seen it yet).
     */
    private void eventAdminChanged(ServiceEvent serviceEvent) {
        // Only registrations matter; a modified or unregistering EventAdmin leaves the queue as it
        // is.
        if (serviceEvent.getType() != ServiceEvent.REGISTERED) {
            return;
        }
        @SuppressWarnings("unchecked")
        ServiceReference<EventAdmin> reference = (ServiceReference<EventAdmin>) serviceEvent.getServiceReference();
        // getService can return null if the service is already gone. Otherwise the reference is
        // released in finally, so this lookup does not keep the service after the flush.
        EventAdmin eventAdmin = bundleContext.getService(reference);
        if (eventAdmin != null) {
            try {
                synchronized (pendingEvents) {
                    // Checking shutdown inside the lock keeps a registration that races with
                    // shutdownService from posting events that shutdown has already dropped.
                    if (!shutdown) {
                        postPendingEvents(eventAdmin);
                    }
                }
            } finally {
                bundleContext.ungetService(reference);
            }
        }
    }

    /** Called holding the lock on pendingEvents. */
    private void postPendingEvents(EventAdmin eventAdmin) {
        if (!pendingEvents.isEmpty()) {
            LOG.info("Posting " + pendingEvents.size() + " events fired before the EventAdmin was registered");
            for (Event event : pendingEvents) {
                eventAdmin.postEvent(event);
            }
            // The queue is cleared only after the loop, so if a post throws, the queue is kept as
            // it is for the next flush.
            pendingEvents.clear();
        }
    }

    /**
     * The tracker reports a missing EventAdmin with ServiceNotFoundException, which becomes null
     * so that postEvent queues the event instead.
     */
    private EventAdmin currentEventAdmin() {
        try {
            return eventAdminTracker.getService();
        } catch (ServiceNotFoundException ex) {
            return null;
        }
    }

    /**
     * Fires the module, instance and setting topics of {@link EventManager}.
     */
    private class EventBroadcaster implements Broadcaster {

        @Override
        public void moduleUpdated(String moduleId) {
            postEvent(TOPIC_MODULE_UPDATED, properties("moduleId", moduleId));
        }

        @Override
        public void moduleInstanceCreated(String moduleId, String instanceId, String instanceType) {
            postEvent(TOPIC_MODULE_INSTANCE_CREATED, properties("moduleId", moduleId, "instanceId", instanceId, "instanceType", instanceType));
        }

        @Override
        public void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType) {
            postEvent(TOPIC_MODULE_INSTANCE_UPDATED, properties("moduleId", moduleId, "instanceId", instanceId, "instanceType", instanceType));
        }

        @Override
        public void moduleInstanceDeleted(String moduleId, String instanceId) {
            postEvent(TOPIC_MODULE_INSTANCE_DELETED, properties("moduleId", moduleId, "instanceId", instanceId));
        }

        @Override
        public void moduleSettingDeleted(String moduleId, String settingName) {
            // A deleted module setting is announced on the setting-updated topic, with instanceId
            // NO_INSTANCE marking it as module-level.
            postEvent(TOPIC_SETTING_UPDATED, properties("moduleId", moduleId, "instanceId", NO_INSTANCE, "settingName", settingName));
        }

        @Override
        public void moduleInstanceSettingDeleted(String parentModuleId, String instanceId, String instanceType, String settingName) {
            // Instance setting deletions use the same topic, with the real instance id and type.
            postEvent(TOPIC_SETTING_UPDATED, properties("moduleId", parentModuleId, "instanceId", instanceId,
                    "instanceType", instanceType, "settingName", settingName));
        }

        private Map<String, Object> properties(String... keyValuePairs) {
            Map<String, Object> properties = new HashMap<>();
            // Reads the arguments as key, value pairs. Pairs with a null value are left out, and
            // an odd trailing key is ignored. For example, ("moduleId", "m", "instanceType", null)
            // gives only moduleId=m.
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                if (keyValuePairs[i + 1] != null) {
                    properties.put(keyValuePairs[i], keyValuePairs[i + 1]);
                }
            }
            return properties;
        }
    }
}

/*
 * Wraps an OSGi ServiceTracker for one service interface. The constructor opens it at once,
 * getService turns an absent service into ServiceNotFoundException, and close ends the tracking.
 * stopAll closes, by reflection, every tracker held in the fields of an owner object.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the OSGi services registered under one interface and hands out the current one.
 */
public class BpcServicesTracker<T> implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(BpcServicesTracker.class.getName());

    private final Class<T> serviceClass;
    private final ServiceTracker<T, T> serviceTracker;

    public BpcServicesTracker(BundleContext bundleContext, Class<T> serviceClass) {
        this.serviceClass = serviceClass;
        this.serviceTracker = new ServiceTracker<>(bundleContext, serviceClass, null);
        // Opened in the constructor, so callers never call open; the tracker tracks from creation
        // until close.
        this.serviceTracker.open();
    }

    /**
     * @throws ServiceNotFoundException when no such service is registered
     */
    public T getService() throws ServiceNotFoundException {
        T service = serviceTracker.getService();
        // ServiceTracker.getService returns null while no matching service is tracked.
        if (service == null) {
            throw new ServiceNotFoundException(serviceClass);
        }
        return service;
    }

    @Override
    public void close() {
        serviceTracker.close();
    }

    /**
     * Closes every tracker held in a field of the owner (its class and super classes).
     */
    public static void stopAll(Object owner) {
        // Walks up the class hierarchy and stops before Object, so tracker fields declared
        // privately in superclasses are closed too.
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Matches only fields whose declared type is this class or a subclass; a tracker
                // held in an Object-typed field or in a collection is not found.
                if (BpcServicesTracker.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        BpcServicesTracker<?> tracker = (BpcServicesTracker<?>) field.get(owner);
                        if (tracker != null) {
                            tracker.close();
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Failed to stop the tracker " + field.getName() + " of " + type.getName(), ex);
                    }
                }
            }
        }
    }
}

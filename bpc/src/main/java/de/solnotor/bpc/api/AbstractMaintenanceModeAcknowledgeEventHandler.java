package de.solnotor.bpc.api;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Handles {@link EventManager#TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE} for one module: passes on the new
 * mode from the event property "enabled".
 */
public abstract class AbstractMaintenanceModeAcknowledgeEventHandler extends AbstractEventHandler {

    /** The context of the bundle of the module. */
    protected final BundleContext bundleContext;
    private final String moduleId;

    public AbstractMaintenanceModeAcknowledgeEventHandler(BundleContext bundleContext, String moduleId) {
        this.bundleContext = bundleContext;
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    @Override
    protected boolean canProcessEvent(Event event) {
        return moduleId.equals(event.getProperty("moduleId")) && event.getProperty("enabled") != null;
    }

    @Override
    protected final void processEvent(Event event) {
        Object enabled = event.getProperty("enabled");
        processNewMaintenanceMode(enabled instanceof Boolean ? (Boolean) enabled : Boolean.parseBoolean(enabled.toString()));
    }

    public abstract void processNewMaintenanceMode(boolean enabled);
}

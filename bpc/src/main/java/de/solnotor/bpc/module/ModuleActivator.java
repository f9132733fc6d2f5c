/*
 * When the bundle starts, a tracker fetches the module manager, the subclass builds the module
 * with it, and the manager registers that module with this bundle. On stop, the module is fetched
 * from the same tracker, unregistered, and then the tracker is closed. The two fields carry state
 * from start to stop, so stop relies on start having run.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.core.ModuleManagerImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of a module bundle: registers the bundle's module with the module manager when the
 * bundle starts, and removes it when it stops.
 */
public abstract class ModuleActivator implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(ModuleActivator.class.getName());

    /**
     * Opened in start and closed only at the end of stop, which fetches the manager through it
     * again.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * The object built in start; stop unregisters exactly this one.
     */
    private Module module;

    /**
     * Creates the bundle's module.
     */
    protected abstract Module createModule(ModuleManager moduleManager);

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        ModuleManager moduleManager = moduleManagerTracker.getService();
        module = createModule(moduleManager);
        ((ModuleManagerImpl) moduleManager).registerModule(module, bundleContext.getBundle());
    }

    @Override
    public void stop(BundleContext bundleContext) {
        // A failed unregistration is only logged, so the tracker below is still closed.
        try {
            ((ModuleManagerImpl) moduleManagerTracker.getService()).unregisterModule(module);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to unregister the module " + module, ex);
        }
        moduleManagerTracker.close();
    }
}

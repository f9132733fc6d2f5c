/*
 * Answers configuration lookups by reading a name first from the framework's properties, then from
 * the JVM system properties. It trims the value and returns the default when the value is missing
 * or blank. The server UUID is resolved once and cached. The maintenance settings ask the module
 * manager, through a lazily created tracker, for the loaded module "_core", and fall back to
 * properties until that module exists.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Reads the core bundle's settings from the framework properties (<code>conf/config.properties</code>
 * of the host). The server UUID, unless set there, is made once and kept in the bundle's data area.
 * The maintenance mode comes from the settings of the module "_core" once that is loaded.
 */
public class CoreBundleConfigurationImpl implements CoreBundleConfiguration {

    private static final Logger LOG = Logger.getLogger(CoreBundleConfigurationImpl.class.getName());

    private final BundleContext bundleContext;
    /**
     * Cached after the first getServerUUID call and guarded by that method's lock.
     */
    private String serverUUID;
    /**
     * Created on first use under the instance lock, then read without it.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;

    public CoreBundleConfigurationImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public String getSystemPropertyValueAsString(String name, String defaultValue) {
        // A null bundleContext goes straight to System.getProperty.
        String value = bundleContext == null ? null : bundleContext.getProperty(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        // Example: " 8181 " yields "8181"; "   " or an unset name yields defaultValue.
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    @Override
    public String getBpcName() {
        return getSystemPropertyValueAsString("bpc.name", "BPC");
    }

    @Override
    public synchronized String getServerUUID() {
        if (serverUUID == null) {
            serverUUID = getSystemPropertyValueAsString("bpc.serverUUID", null);
        }
        // Reached only when bpc.serverUUID is unset or blank; the data file then keeps the UUID
        // across restarts.
        if (serverUUID == null) {
            File file = bundleContext.getDataFile("server.uuid");
            try {
                if (file.isFile()) {
                    serverUUID = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
                } else {
                    serverUUID = UUID.randomUUID().toString();
                    Files.writeString(file.toPath(), serverUUID, StandardCharsets.UTF_8);
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Failed to keep the server UUID in " + file, ex);
                // On a read or write failure a fresh UUID is used; being cached, it stays the same
                // until the program restarts, but the next start may create another one.
                serverUUID = UUID.randomUUID().toString();
            }
        }
        return serverUUID;
    }

    @Override
    public boolean isMaintenanceModeEnabled() {
        CoreModule coreModule = getLoadedCoreModule();
        // Before "_core" is loaded, the property decides; parseBoolean is true only for "true" in
        // any case, so an unset value means false.
        return coreModule != null ? coreModule.isMaintenanceModeEnabled()
                : Boolean.parseBoolean(getSystemPropertyValueAsString("bpc.maintenanceMode.enabled", "false"));
    }

    @Override
    public String getMaintenanceModeMessage() {
        CoreModule coreModule = getLoadedCoreModule();
        return coreModule != null ? coreModule.getMaintenanceModeMessage()
                : getSystemPropertyValueAsString("bpc.maintenanceMode.message", "");
    }

    /**
     * The module "_core" when the module manager has loaded it, else null.
     */
    private CoreModule getLoadedCoreModule() {
        if (bundleContext == null) {
            return null;
        }
        synchronized (this) {
            if (moduleManagerTracker == null) {
                moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
            }
        }
        try {
            Module module = moduleManagerTracker.getService().getLoadedModules().get(CoreModule.MODULE_ID);
            // instanceof also handles a null from get when "_core" is not loaded.
            return module instanceof CoreModule ? (CoreModule) module : null;
        } catch (ServiceNotFoundException ex) {
            return null;
        }
    }

    @Override
    public String getCookieName() {
        return getSystemPropertyValueAsString("bpc.cookie.name", "BPC_SESSION");
    }

    @Override
    public String getIpPinningCheckHttpHeaderName() {
        return getSystemPropertyValueAsString("bpc.ipPinning.httpHeader", null);
    }

    @Override
    public boolean isSecureCookieFlagSet() {
        // Only "true", ignoring case, sets the flag; unset, blank or any other value means false.
        return Boolean.parseBoolean(getSystemPropertyValueAsString("bpc.cookie.secure", "false"));
    }
}

/*
 * Holds the four collaborators passed in at construction and answers each getter by asking one of
 * them at call time. Every value therefore shows the current configuration, bundle and license
 * state, not a snapshot taken when the object was built.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.license.LicenseService;

import org.osgi.framework.BundleContext;

/**
 * The status of this server as a signed-in user sees it (GET status): its name and version, the
 * maintenance mode and whether it is licensed.
 */
public class BpcStatusUserImpl {

    protected final BundleContext bundleContext;
    protected final ModuleManager moduleManager;
    protected final CoreBundleConfiguration coreBundleConfiguration;
    protected final LicenseService licenseService;

    public BpcStatusUserImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration,
                                LicenseService licenseService) {
        this.bundleContext = bundleContext;
        this.moduleManager = moduleManager;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.licenseService = licenseService;
    }

    public String getServerName() {
        return coreBundleConfiguration.getBpcName();
    }

    public String getVersion() {
        // The version is that of the bundle owning the context, in OSGi Version text form, such as
        // 1.2.3, with a trailing qualifier when the bundle has one.
        return bundleContext.getBundle().getVersion().toString();
    }

    public boolean isMaintenanceModeEnabled() {
        return coreBundleConfiguration.isMaintenanceModeEnabled();
    }

    public String getMaintenanceModeMessage() {
        return coreBundleConfiguration.getMaintenanceModeMessage();
    }

    public boolean isLicensed() {
        // Licensed here means only that a license is set, as the license service reports it at the
        // time of the call.
        return licenseService.isLicenseSet();
    }
}

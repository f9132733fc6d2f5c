package de.solnotor.bpc.api;

import org.osgi.framework.Bundle;

/**
 * A BPC module: an id, a name, its stored settings and the defaults shipped in its bundle.
 */
public interface Module {

    String getModuleId();

    String getModuleName();

    /**
     * The module's settings: the stored values over the defaults.
     */
    ModuleConfiguration getConfiguration();

    /**
     * The settings shipped with the module.
     */
    ModuleConfiguration getDefaultConfiguration();

    Bundle getModuleBundle();
}

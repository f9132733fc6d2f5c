package de.solnotor.bpc.module;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.framework.Bundle;

/**
 * The base of the modules: the module manager hands each its bundle and its loaded configuration,
 * and the module listens to changes of its settings.
 */
public abstract class AbstractModule implements Module, PropertyChangeListener {

    private final ModuleManager moduleManager;
    private Bundle moduleBundle;
    private ModuleConfiguration configuration;

    protected AbstractModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Called when one of the module's settings changed; the property name is the setting's name.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    /**
     * Called when the module is removed or the program stops.
     */
    public void destroy() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getModuleId() + "}";
    }
}

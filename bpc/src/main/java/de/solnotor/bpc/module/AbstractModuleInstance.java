/*
 * Keeps the parent module, id, type and configuration given at construction and answers the
 * instance questions from them, while the bundle and the default settings come from the parent
 * module. Deleting an instance calls destroy first and then, only when the parent is an
 * AbstractInstantiableModule, has that module drop the instance and delete its stored settings.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;

import org.osgi.framework.Bundle;

/**
 * The base of the module instances; the module id of an instance is its instance id.
 */
public abstract class AbstractModuleInstance implements ModuleInstance {

    private final InstantiableModule parentModule;
    private final String instanceId;
    private final String instanceType;
    private final ModuleConfiguration configuration;

    protected AbstractModuleInstance(InstantiableModule parentModule, String instanceId, String instanceType, ModuleConfiguration configuration) {
        this.parentModule = parentModule;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.configuration = configuration;
    }

    @Override
    public String getModuleId() {
        return instanceId;
    }

    @Override
    public String getModuleName() {
        // The name is the "module_name" setting, falling back to the instance id, so an instance
        // "a1" without that setting is named "a1".
        return getConfiguration().getSettingValue("module_name").asString(instanceId);
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Defaults are looked up by this instance's type; AbstractInstantiableModule gives every
        // type the same defaults unless a subclass overrides that.
        return parentModule.getDefaultInstanceConfiguration(instanceType);
    }

    @Override
    public Bundle getModuleBundle() {
        return parentModule.getModuleBundle();
    }

    @Override
    public InstantiableModule getParentModule() {
        return parentModule;
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    /**
     * Stops the instance, and its module forgets it and its stored settings.
     */
    @Override
    public void deleteInstance() {
        destroy();
        // With any other kind of parent, only destroy runs and nothing is removed or deleted.
        if (parentModule instanceof AbstractInstantiableModule) {
            ((AbstractInstantiableModule) parentModule).instanceDeleted(this);
        }
    }

    /**
     * Stops what the instance runs; nothing by default.
     */
    public void destroy() {
    }

    @Override
    public String toString() {
        // The parent module's id and the instance id are joined by a slash, followed by the
        // instance type.
        return getClass().getSimpleName() + "{" + parentModule.getModuleId() + "/" + instanceId + ", " + instanceType + "}";
    }
}

package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;

import java.util.Map;

/**
 * A module with instances, each of one of the module's instance types and with settings of its own.
 */
public interface InstantiableModule extends Module {

    /**
     * The instance types, or null when the module has only the default type.
     */
    String[] getSupportedInstanceTypes();

    ModuleInstance getModuleInstanceById(String instanceId) throws ModuleInstanceNotFoundException;

    /**
     * The instance, or null when there is none with that id.
     */
    ModuleInstance getModuleInstance(String instanceId);

    Map<String, ModuleInstance> getModuleInstances();

    ModuleConfiguration getInstanceConfiguration(String instanceId);

    ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration configuration) throws LicenseException;

    void moduleInstanceCreated(ModuleInstance moduleInstance);

    void moduleInstanceUpdated(ModuleInstance moduleInstance);

    void moduleInstanceDeleted(ModuleInstance moduleInstance);

    ModuleConfiguration getDefaultInstanceConfiguration(String instanceType);
}

package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

/**
 * An instance that is only its settings.
 */
public class SimpleModuleInstance extends AbstractModuleInstance {

    public SimpleModuleInstance(InstantiableModule parentModule, String instanceId, String instanceType, ModuleConfiguration configuration) {
        super(parentModule, instanceId, instanceType, configuration);
    }
}

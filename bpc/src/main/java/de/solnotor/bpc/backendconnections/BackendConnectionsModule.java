package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.simple.SimpleInstantiableModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The module "backendconnection": each instance is a connection to an outside system, of the
 * instance types identity_provider, database, objectstorage and http (the targets of the HTTP proxy).
 */
public class BackendConnectionsModule extends SimpleInstantiableModule {

    public static final String MODULE_ID = "backendconnection";

    public BackendConnectionsModule(ModuleManager moduleManager) {
        super(moduleManager, MODULE_ID, "Backend connections", "identity_provider", "database", "objectstorage", "http");
    }

    public List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType) {
        List<ModuleInstance> result = new ArrayList<>();
        for (ModuleInstance instance : getModuleInstances().values()) {
            if (instanceType != null && instanceType.equals(instance.getInstanceType())) {
                result.add(instance);
            }
        }
        return result;
    }
}

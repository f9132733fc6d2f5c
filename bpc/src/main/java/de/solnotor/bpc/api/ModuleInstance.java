package de.solnotor.bpc.api;

/**
 * An instance of an {@link InstantiableModule}; its module id is the instance id.
 */
public interface ModuleInstance extends Module {

    InstantiableModule getParentModule();

    String getInstanceType();

    /**
     * Stops what the instance runs; called when the instance is deleted.
     */
    void deleteInstance();
}

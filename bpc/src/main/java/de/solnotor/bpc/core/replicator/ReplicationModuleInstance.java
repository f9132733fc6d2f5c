package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

/**
 * An instance of the module replication: one replication job.
 */
public class ReplicationModuleInstance extends AbstractModuleInstance {

    public ReplicationModuleInstance(InstantiableModule parentModule, String instanceId, String instanceType, ModuleConfiguration configuration) {
        super(parentModule, instanceId, instanceType, configuration);
    }

    /**
     * A new job from the instance's current settings, without run state.
     */
    public ReplicationJob getReplicationJob() {
        return new ReplicationJob(getModuleId(), getConfiguration());
    }
}

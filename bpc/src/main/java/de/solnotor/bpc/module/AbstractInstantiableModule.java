package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of the modules with instances. An instance is made with the constructor
 * <code>(InstantiableModule, String instanceId, String instanceType, ModuleConfiguration)</code>
 * of {@link #getModuleInstanceClass()}.
 */
public abstract class AbstractInstantiableModule extends AbstractModule implements InstantiableModule {

    private static final Logger LOG = Logger.getLogger(AbstractInstantiableModule.class.getName());

    private final Map<String, ModuleInstance> moduleInstances = new ConcurrentHashMap<>();

    protected AbstractInstantiableModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    public abstract Class<? extends ModuleInstance> getModuleInstanceClass();

    /**
     * The default settings of an instance of the default type.
     */
    public abstract ModuleConfiguration getDefaultInstanceConfiguration();

    /**
     * The default settings of an instance of the type; all types share the defaults unless a
     * module says otherwise.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        return getDefaultInstanceConfiguration();
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        return null;
    }

    @Override
    public ModuleInstance getModuleInstanceById(String instanceId) throws ModuleInstanceNotFoundException {
        ModuleInstance moduleInstance = getModuleInstance(instanceId);
        if (moduleInstance == null) {
            throw new ModuleInstanceNotFoundException(getModuleId(), instanceId);
        }
        return moduleInstance;
    }

    /**
     * The instance with the id, else the first whose name is the given one.
     */
    public ModuleInstance getModuleInstanceByIdOrName(String idOrName) throws ModuleInstanceNotFoundException {
        ModuleInstance moduleInstance = getModuleInstance(idOrName);
        if (moduleInstance != null) {
            return moduleInstance;
        }
        for (ModuleInstance instance : getModuleInstances().values()) {
            if (idOrName != null && idOrName.equals(instance.getModuleName())) {
                return instance;
            }
        }
        throw new ModuleInstanceNotFoundException(getModuleId(), idOrName);
    }

    @Override
    public ModuleInstance getModuleInstance(String instanceId) {
        return instanceId == null ? null : moduleInstances.get(instanceId);
    }

    @Override
    public Map<String, ModuleInstance> getModuleInstances() {
        return new LinkedHashMap<>(moduleInstances);
    }

    /**
     * The instance's settings; none (so every value is its default) when there is no such instance.
     */
    @Override
    public ModuleConfiguration getInstanceConfiguration(String instanceId) {
        ModuleInstance moduleInstance = getModuleInstance(instanceId);
        return moduleInstance == null ? new SimpleModuleConfig(new SettingsImpl(List.of())) : moduleInstance.getConfiguration();
    }

    /**
     * Creates the instance. A configuration that is not stored yet (such as submitted settings) is
     * stored first, over the instance type's defaults.
     */
    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration configuration) {
        LOG.info("createModuleInstance " + getModuleId() + "/" + instanceId + " type=" + instanceType);
        try {
            if (!(configuration instanceof ModuleConfigurationImpl)) {
                configuration = ((ModuleManagerImpl) getModuleManager()).createInstanceConfiguration(this, instanceId, instanceType, configuration);
            }
            Constructor<? extends ModuleInstance> constructor = getModuleInstanceClass()
                    .getConstructor(InstantiableModule.class, String.class, String.class, ModuleConfiguration.class);
            ModuleInstance moduleInstance = constructor.newInstance(this, instanceId, instanceType, configuration);
            moduleInstances.put(instanceId, moduleInstance);
            return moduleInstance;
        } catch (ReflectiveOperationException | SettingException ex) {
            throw new IllegalStateException("Failed to create the instance '" + instanceId + "' of the module '" + getModuleId() + "'", ex);
        }
    }

    /**
     * Forgets the deleted instance and deletes its stored settings.
     */
    void instanceDeleted(ModuleInstance moduleInstance) {
        moduleInstances.remove(moduleInstance.getModuleId());
        try {
            ((ModuleManagerImpl) getModuleManager()).deleteInstanceSettings(getModuleId(), moduleInstance.getModuleId());
        } catch (SettingException ex) {
            LOG.log(Level.SEVERE, "Failed to delete the settings of " + moduleInstance, ex);
        }
    }

    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
    }

    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
    }

    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
    }

    @Override
    public void destroy() {
        destroyModuleInstances();
    }

    /**
     * Stops and forgets every instance; their stored settings stay.
     */
    public void destroyModuleInstances() {
        for (String instanceId : moduleInstances.keySet()) {
            ModuleInstance moduleInstance = moduleInstances.remove(instanceId);
            if (moduleInstance instanceof AbstractModuleInstance) {
                ((AbstractModuleInstance) moduleInstance).destroy();
            }
        }
    }
}

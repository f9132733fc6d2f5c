/*
 * Defines a module by the id, name and instance types given at construction, and its instances are
 * SimpleModuleInstance objects made by the base class. Its module and instance defaults are built
 * with ModuleConfigurationBuilder from JSON files under the module id's folder in the module
 * bundle. An instance type picks its own defaults file only when that file exists; otherwise the
 * shared instance defaults are used.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

/**
 * A module with instances that are only their settings, defined by its defaults in the bundle:
 * <code>defaults/&lt;moduleId&gt;/default_module_settings.json</code> and, per instance type,
 * <code>default_instance_settings_&lt;type&gt;.json</code> (else <code>default_instance_settings.json</code>).
 */
public class SimpleInstantiableModule extends AbstractInstantiableModule {

    private final String moduleId;
    private final String moduleName;
    private final String[] supportedInstanceTypes;

    public SimpleInstantiableModule(ModuleManager moduleManager, String moduleId, String moduleName, String... supportedInstanceTypes) {
        super(moduleManager);
        this.moduleId = moduleId;
        this.moduleName = moduleName;
        // Passing no types stores null, the same answer the base class gives: new
        // SimpleInstantiableModule(m, "a", "A") reports null types.
        this.supportedInstanceTypes = supportedInstanceTypes.length == 0 ? null : supportedInstanceTypes;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        return supportedInstanceTypes;
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return SimpleModuleInstance.class;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // A new configuration is built on each call.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/" + moduleId + "/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Delegates with a null type, which always selects default_instance_settings.json.
        return getDefaultInstanceConfiguration(null);
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // With a null type this path ends in "_null.json", but hasTypedDefaults is then false, so
        // it is never used.
        String typed = "defaults/" + moduleId + "/default_instance_settings_" + instanceType + ".json";
        // The check looks in the bundle, or through this class's class loader when no bundle is
        // set; e.g. type "t" uses default_instance_settings_t.json if present, else
        // default_instance_settings.json.
        boolean hasTypedDefaults = instanceType != null && (getModuleBundle() == null
                ? getClass().getClassLoader().getResource(typed) != null : getModuleBundle().getEntry(typed) != null);
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(),
                        hasTypedDefaults ? typed : "defaults/" + moduleId + "/default_instance_settings.json")
                .build();
    }
}

/*
 * The constructor fills the fields in a fixed order. Every module gets its id, name and readable
 * settings, then its defaults when asked. Only an InstantiableModule then gets its usable
 * instances and its instance defaults. Fields left unset stay null and are dropped from the JSON
 * by NON_NULL, so a plain module never carries instance keys. Read filtering goes through
 * UserSessionBasedModuleInstanceConfigImpl.readable, the same rule the instance view uses.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module's configuration as the user may see it: its readable settings and, as asked, its
 * instances the user may use (in full or as id, type and name), and the defaults of the module and
 * of its instances (per instance type).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserSessionBasedModuleConfigImpl {

    private final String moduleId;
    private final String moduleName;
    private final List<Setting> settings;
    private List<UserSessionBasedModuleInstanceConfigImpl> instances;
    private List<Map<String, Object>> instancesCompact;
    private List<Setting> defaultConfiguration;
    private List<Setting> instancesDefaultConfiguration;

    public UserSessionBasedModuleConfigImpl(Module module, UserSession userSession, boolean embedInstances, boolean embedInstancesCompact,
                                                    boolean onlyMandatoryForFrontend, boolean embedDefaultConfigurations,
                                                    boolean embedStorageServiceData) {
        this.moduleId = module.getModuleId();
        this.moduleName = module.getModuleName();
        // Read rights are judged against the module's default settings, as AbstractUserSession
        // provides them, while the values shown come from the current configuration.
        // onlyMandatoryForFrontend narrows the list further.
        this.settings = UserSessionBasedModuleInstanceConfigImpl.readable(userSession, AbstractUserSession.getModuleDefaultSettings(module),
                module.getConfiguration().getSettings().values(), onlyMandatoryForFrontend);
        // The module defaults are built before the instantiable check, so a module without
        // instances still gets them.
        if (embedDefaultConfigurations) {
            defaultConfiguration = readableDefaults(userSession, module.getDefaultConfiguration(), null);
        }
        if (!(module instanceof InstantiableModule)) {
            // Leaves instances, instancesCompact and instancesDefaultConfiguration null for a
            // module that is not instantiable.
            return;
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        List<ModuleInstance> usable = new ArrayList<>();
        for (ModuleInstance moduleInstance : instantiableModule.getModuleInstances().values()) {
            if (userSession.hasUseModuleInstanceRight(moduleInstance)) {
                usable.add(moduleInstance);
            }
        }
        // Sorting by instance id keeps the full and the compact lists in the same, stable order
        // whatever order the instance map iterates in.
        usable.sort(Comparator.comparing(ModuleInstance::getModuleId));
        if (embedInstances) {
            instances = new ArrayList<>();
            for (ModuleInstance moduleInstance : usable) {
                instances.add(new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession, onlyMandatoryForFrontend, embedStorageServiceData));
            }
        }
        if (embedInstancesCompact) {
            instancesCompact = new ArrayList<>();
            for (ModuleInstance moduleInstance : usable) {
                Map<String, Object> compact = new LinkedHashMap<>();
                compact.put("id", moduleInstance.getModuleId());
                // Uses the same "none" for a missing type as SimpleModuleConfigImpl.
                compact.put("type", moduleInstance.getInstanceType() == null ? "none" : moduleInstance.getInstanceType());
                compact.put("name", moduleInstance.getModuleName());
                instancesCompact.add(compact);
            }
        }
        if (embedDefaultConfigurations) {
            instancesDefaultConfiguration = new ArrayList<>();
            String[] types = instantiableModule.getSupportedInstanceTypes();
            // When the module declares no instance types (null), the defaults are read once with a
            // null type. Types {"a","b"} give the readable defaults of type a followed by those of
            // type b, each marked with its type.
            for (String type : types == null ? Collections.<String>singletonList(null) : Arrays.asList(types)) {
                instancesDefaultConfiguration.addAll(readableDefaults(userSession, instantiableModule.getDefaultInstanceConfiguration(type), type));
            }
        }
    }

    /**
     * The readable default settings, marked with the instance type they are the defaults of.
     */
    private static List<Setting> readableDefaults(UserSession userSession, ModuleConfiguration defaults, String instanceType) {
        // For defaults, the defaults themselves supply the read rules, and the
        // mandatory-for-frontend filter is always off.
        List<Setting> readable = UserSessionBasedModuleInstanceConfigImpl.readable(userSession, defaults.getSettings(),
                defaults.getSettings().values(), false);
        for (Setting setting : readable) {
            setting.setInstanceType(instanceType);
        }
        return readable;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public List<UserSessionBasedModuleInstanceConfigImpl> getInstances() {
        return instances;
    }

    public List<Map<String, Object>> getInstancesCompact() {
        return instancesCompact;
    }

    public List<Setting> getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public List<Setting> getInstancesDefaultConfiguration() {
        return instancesDefaultConfiguration;
    }
}

/*
 * The constructor walks the settings once and groups them by module id in the order each id first
 * appears. Settings without an instance id go into the module's own list. The others go into
 * per-instance entries, kept in a map under "instances" that is turned into a list once all
 * settings are grouped. The metadata comes from the static metadata helper, which
 * UserSessionBasedGlobalConfigImpl also uses. Both getters return the built structures as they
 * are.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration made of given settings (such as those of a configuration index restored from a
 * backup): one entry per module with its settings and its instances, named after the modules the
 * program knows.
 */
public class SettingsBasedConfigImpl implements GlobalConfig {

    private final Map<String, Object> metadata;
    private final List<Map<String, Object>> modules = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public SettingsBasedConfigImpl(ModuleManager moduleManager, BpcIndexInfo fromIndex, int modelVersion, Settings settings) {
        this.metadata = metadata(modelVersion, fromIndex);
        // LinkedHashMap keeps the modules in the order their first setting appears, so the output
        // order follows the input order.
        Map<String, Map<String, Object>> byModule = new LinkedHashMap<>();
        for (Setting setting : settings) {
            // A module the manager does not know (null) is named by its id: a setting of module id
            // "x" that matches no module gives moduleName "x".
            Module module = moduleManager.getModule(setting.getModuleId());
            Map<String, Object> moduleEntry = byModule.computeIfAbsent(setting.getModuleId(),
                    id -> entry(id, module == null ? id : module.getModuleName(), null));
            // ModuleConfiguration decides from the instance id whether the setting belongs to the
            // module itself or to one of its instances.
            if (ModuleConfiguration.isNoModuleInstanceId(setting.getInstanceId())) {
                ((List<Setting>) moduleEntry.get("settings")).add(setting);
            } else {
                // The instances map is created only when the module's first instance setting
                // appears, so a module without instances never gets an "instances" key.
                Map<String, Map<String, Object>> instances = (Map<String, Map<String, Object>>) moduleEntry.computeIfAbsent("instances", key -> new LinkedHashMap<>());
                // An instance entry stores the instance id under "moduleId" and takes the parent
                // module's name. Its instance type comes from its first setting, and later
                // settings of the same instance do not change it.
                Map<String, Object> instanceEntry = instances.computeIfAbsent(setting.getInstanceId(),
                        id -> entry(id, (String) moduleEntry.get("moduleName"), setting.getInstanceType()));
                ((List<Setting>) instanceEntry.get("settings")).add(setting);
            }
        }
        for (Map<String, Object> moduleEntry : byModule.values()) {
            // Replaces the instance map with its values in first-seen order, because the output
            // wants a list; computeIfPresent leaves modules without instances untouched.
            moduleEntry.computeIfPresent("instances", (key, instances) -> new ArrayList<>(((Map<String, Object>) instances).values()));
            modules.add(moduleEntry);
        }
    }

    /**
     * Every entry starts with an empty, mutable settings list, which the constructor casts and
     * appends to; instanceType is left out when it is null.
     */
    private static Map<String, Object> entry(String moduleId, String moduleName, String instanceType) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("moduleId", moduleId);
        entry.put("moduleName", moduleName);
        if (instanceType != null) {
            entry.put("instanceType", instanceType);
        }
        entry.put("settings", new ArrayList<Setting>());
        return entry;
    }

    /**
     * The metadata of a configuration: its model version and, when given, the index it comes from.
     */
    static Map<String, Object> metadata(int modelVersion, BpcIndexInfo fromIndex) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("modelVersion", modelVersion);
        if (fromIndex != null) {
            metadata.put("fromIndex", fromIndex);
        }
        return metadata;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public List<Map<String, Object>> getModules() {
        return modules;
    }
}

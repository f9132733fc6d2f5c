/*
 * Collects settings from one or more grouped JSON files in the order they are read, then stamps
 * each with the module and instance ids and wraps them in a configuration. A typical chain is
 * newInstance, the with-methods, one or more file additions, then build. Because the ids are
 * applied only in build, the with-methods may come before or after the files are added.
 */
package de.solnotor.bpc.module;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Builds the default settings of a module or an instance from JSON files shipped in its bundle.
 * A "sortable grouped" file is <code>{"groups": [{"name": …, "settings": [setting, …]}, …]}</code>;
 * each setting gets the custom fields <code>_group</code> and <code>_sortOrder</code> (its place).
 */
public class ModuleConfigurationBuilder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Shared by every file added, so the sort order keeps counting across files instead of
     * restarting at zero.
     */
    private final List<Setting> settings = new ArrayList<>();
    private String moduleId;
    private String instanceId;

    private ModuleConfigurationBuilder() {
    }

    public static ModuleConfigurationBuilder newInstance() {
        return new ModuleConfigurationBuilder();
    }

    public ModuleConfigurationBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    @SuppressWarnings("unchecked")
    public ModuleConfigurationBuilder addSortableGroupedSettingsFromFile(Bundle bundle, String resourcePath) {
        Map<String, Object> file = JsonDefaultsUtil.loadJsonFileAsMap(bundle, resourcePath);
        // loadJsonFileAsMap returns null both for a missing file and for one that cannot be
        // parsed, and either case stops the build here.
        if (file == null) {
            throw new IllegalStateException("The default settings '" + resourcePath + "' are missing or invalid.");
        }
        // A file without "groups", or a group without "settings", simply adds no settings.
        for (Object groupObject : (List<Object>) file.getOrDefault("groups", List.of())) {
            Map<String, Object> group = (Map<String, Object>) groupObject;
            for (Object settingObject : (List<Object>) group.getOrDefault("settings", List.of())) {
                SimpleSettingImpl setting = MAPPER.convertValue(settingObject, SimpleSettingImpl.class);
                CustomFieldsImpl customFields = (CustomFieldsImpl) setting.getCustomFields();
                // Holds the group's "name" value exactly as given in the file.
                customFields.put("_group", group.get("name"));
                // The number of settings collected before this one across all files; for example,
                // groups of three and two settings get 0, 1, 2 and then 3, 4.
                customFields.put("_sortOrder", settings.size());
                settings.add(setting);
            }
        }
        return this;
    }

    public ModuleConfiguration build() {
        // Ids are set only here, so a setting stays without a module or instance id when the
        // matching with-method was never called.
        for (Setting setting : settings) {
            setting.setModuleId(moduleId);
            setting.setInstanceId(instanceId);
        }
        return new SimpleModuleConfig(new SettingsImpl(settings));
    }
}

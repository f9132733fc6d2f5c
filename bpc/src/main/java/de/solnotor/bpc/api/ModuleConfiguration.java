package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.Map;

/**
 * The settings of a module or a module instance, by name.
 */
public interface ModuleConfiguration {

    /**
     * The instance id of the settings of a module itself.
     */
    String NO_MODULE_INSTANCE_ID = "noinstance";

    static boolean isNoModuleInstanceId(String instanceId) {
        return instanceId == null || instanceId.isEmpty() || NO_MODULE_INSTANCE_ID.equals(instanceId);
    }

    /**
     * The value of the setting; a value that gives the defaults of its asX methods when the setting
     * is missing.
     */
    SettingValue getSettingValue(String key);

    /**
     * The setting, or null.
     */
    Setting getSetting(String name);

    Map<String, Setting> getSettings();

    Settings getSettingsByName(Collection<String> names);

    void updateSetting(Setting setting) throws SettingException;

    void removeSetting(Setting setting) throws SettingException;
}

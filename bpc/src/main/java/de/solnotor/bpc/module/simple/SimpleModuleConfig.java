/*
 * Keeps settings in memory in a synchronized linked map keyed by name, filled in the order the
 * given Settings yield them. Reads and changes go straight to that map and are not stored anywhere
 * else.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.core.SettingsImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings held in memory only, by name in their given order (used for the shipped defaults).
 */
public class SimpleModuleConfig implements ModuleConfiguration {

    /**
     * The synchronized wrapper covers single calls only; copying or iterating must hold its lock,
     * as getSettings does.
     */
    protected final Map<String, Setting> settings = Collections.synchronizedMap(new LinkedHashMap<>());

    public SimpleModuleConfig(Settings settings) {
        for (Setting setting : settings) {
            // A repeated name replaces the earlier setting but keeps the position where that name
            // first appeared.
            this.settings.put(setting.getName(), setting);
        }
    }

    @Override
    public SettingValue getSettingValue(String key) {
        // A missing name wraps a null Setting rather than returning null.
        return new SimpleSettingValueImpl(getSetting(key));
    }

    @Override
    public Setting getSetting(String name) {
        return settings.get(name);
    }

    @Override
    public Map<String, Setting> getSettings() {
        // Copying iterates the map, so the lock keeps a parallel update from changing it mid-copy.
        synchronized (settings) {
            return new LinkedHashMap<>(settings);
        }
    }

    @Override
    public Settings getSettingsByName(Collection<String> names) {
        List<Setting> found = new ArrayList<>();
        // The result follows the order of the given names; unknown names are skipped and a
        // repeated name appears twice.
        for (String name : names) {
            Setting setting = settings.get(name);
            if (setting != null) {
                found.add(setting);
            }
        }
        return new SettingsImpl(found);
    }

    @Override
    public void updateSetting(Setting setting) throws SettingException {
        // An existing name keeps its position; a new name goes last.
        settings.put(setting.getName(), setting);
    }

    @Override
    public void removeSetting(Setting setting) throws SettingException {
        // Only the setting's name is used; an unknown name changes nothing.
        settings.remove(setting.getName());
    }
}

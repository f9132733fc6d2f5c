package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of a module or an instance as stored in the configuration index, over the defaults
 * shipped with the module. A stored setting keeps the type and custom fields of its default (its
 * own custom fields added); a write is stored first, then applied, then told to the listeners as a
 * property change named after the setting.
 */
public class ModuleConfigurationImpl extends SimpleModuleConfig {

    private final ModuleConfigurationPersistenceHandler persistenceHandler;
    private final String moduleId;
    private final String instanceId;
    private final String instanceType;
    private final Map<String, Setting> defaultSettings = new LinkedHashMap<>();
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public ModuleConfigurationImpl(ModuleConfigurationPersistenceHandler persistenceHandler, String moduleId, String instanceId,
                                        String instanceType, ModuleConfiguration defaults, Collection<? extends Setting> stored) {
        super(new SettingsImpl(List.of()));
        this.persistenceHandler = persistenceHandler;
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        if (defaults != null) {
            for (Setting setting : defaults.getSettings().values()) {
                Setting defaultSetting = adopt(setting, setting.getValue(), setting.getCustomFields());
                defaultSettings.put(defaultSetting.getName(), defaultSetting);
                settings.put(defaultSetting.getName(), defaultSetting);
            }
        }
        for (Setting setting : stored) {
            settings.put(setting.getName(), adopt(setting, setting.getValue(), setting.getCustomFields()));
        }
    }

    /**
     * A copy of the setting that belongs to this configuration, typed and described by its default.
     */
    private Setting adopt(Setting setting, Object value, CustomFields ownCustomFields) {
        Setting defaultSetting = defaultSettings.get(setting.getName());
        CustomFieldsImpl customFields = new CustomFieldsImpl(defaultSetting == null ? null : defaultSetting.getCustomFields());
        if (ownCustomFields instanceof CustomFieldsImpl) {
            ((CustomFieldsImpl) ownCustomFields).asMap().forEach(customFields::put);
        }
        return new SimpleSettingImpl(value, setting.getName(), defaultSetting == null ? setting.getType() : defaultSetting.getType(),
                moduleId, instanceId, instanceType, customFields);
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Map<String, Setting> getDefaultSettings() {
        return Collections.unmodifiableMap(defaultSettings);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void updateSetting(Setting setting) throws SettingException {
        Setting adopted = adopt(setting, setting.getValue(), setting.getCustomFields());
        persistenceHandler.writeSetting(adopted);
        Setting old = settings.put(adopted.getName(), adopted);
        propertyChangeSupport.firePropertyChange(adopted.getName(), old == null ? null : old.getValue(), adopted.getValue());
    }

    /**
     * Deletes the stored setting; a setting with a default falls back to it.
     */
    @Override
    public void removeSetting(Setting setting) throws SettingException {
        Setting stored = settings.get(setting.getName());
        if (stored == null) {
            return;
        }
        persistenceHandler.deleteSetting(stored);
        Setting defaultSetting = defaultSettings.get(setting.getName());
        if (defaultSetting == null) {
            settings.remove(setting.getName());
        } else {
            settings.put(setting.getName(), defaultSetting);
        }
        propertyChangeSupport.firePropertyChange(setting.getName(), stored.getValue(), defaultSetting == null ? null : defaultSetting.getValue());
    }

    /**
     * Stores every setting that is not stored yet, so the index holds the whole configuration.
     */
    public void storeMissing(Collection<String> storedNames) throws SettingException {
        for (Setting setting : getSettings().values()) {
            if (!storedNames.contains(setting.getName())) {
                persistenceHandler.writeSetting(setting);
            }
        }
    }

    @Override
    public String toString() {
        return "ModuleConfigurationImpl{" + moduleId + "/" + instanceId + "}";
    }
}

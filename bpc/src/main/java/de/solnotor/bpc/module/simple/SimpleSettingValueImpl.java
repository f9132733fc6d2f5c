package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValue;

import java.util.Map;

/**
 * A typed view of a setting's value. Strings are parsed where the type asks for it; a missing
 * setting or value of another kind gives the default.
 */
public class SimpleSettingValueImpl implements SettingValue {

    private final Object value;

    public SimpleSettingValueImpl(Setting setting) {
        this.value = setting == null ? null : setting.getValue();
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    @Override
    public String asString(String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public int asInt(int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @Override
    public Map asMap(Map defaultValue) {
        return value instanceof Map ? (Map) value : defaultValue;
    }
}

package de.solnotor.bpc.api;

import java.util.Map;

/**
 * A typed view of a setting's value; each method gives its default when the value is missing or
 * of another type.
 */
public interface SettingValue {

    boolean asBoolean(boolean defaultValue);

    String asString(String defaultValue);

    int asInt(int defaultValue);

    Map<String, Object> asMap();

    Map asMap(Map defaultValue);
}

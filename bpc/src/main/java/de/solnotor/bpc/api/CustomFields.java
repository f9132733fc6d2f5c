package de.solnotor.bpc.api;

/**
 * The fields of a setting beyond its id, name, type and value (for example "_schema").
 */
public interface CustomFields {

    Object getObjectValue(String key, Object defaultValue);

    String getStringValue(String key);
}

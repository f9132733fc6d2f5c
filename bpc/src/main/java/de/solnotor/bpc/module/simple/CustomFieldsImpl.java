/*
 * Keeps a setting's extra fields in a linked map, in the order they were put, and hands them out
 * by key, as text or as a read-only view; equality and the hash code depend on the map contents
 * alone.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.CustomFields;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The custom fields of a setting: every JSON field of the setting that is not one of its own.
 */
public class CustomFieldsImpl implements CustomFields {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public CustomFieldsImpl() {
    }

    /**
     * Copies only from another CustomFieldsImpl; any other CustomFields implementation, or null,
     * leaves this copy empty.
     */
    public CustomFieldsImpl(CustomFields customFields) {
        if (customFields instanceof CustomFieldsImpl) {
            fields.putAll(((CustomFieldsImpl) customFields).fields);
        }
    }

    @Override
    public Object getObjectValue(String key, Object defaultValue) {
        // A key stored with a null value gives null here, not the default, because getOrDefault
        // checks for the key.
        return fields.getOrDefault(key, defaultValue);
    }

    @Override
    public String getStringValue(String key) {
        Object value = fields.get(key);
        // Values that are not text are turned into text with toString, so a stored 3 gives "3".
        return value == null ? null : value.toString();
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    /**
     * The view is live, so later puts show through it.
     */
    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomFieldsImpl && fields.equals(((CustomFieldsImpl) o).fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields);
    }

    @Override
    public String toString() {
        return "CustomFieldsImpl" + fields;
    }
}

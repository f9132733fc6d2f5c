package de.solnotor.bpc.logservice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * References of logged data to an outside system, taken from the request headers.
 */
public class ExternalReferenceData {

    private final Map<String, Object> values;

    public ExternalReferenceData(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }
}

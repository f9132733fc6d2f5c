/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of the BPC OpenSearch plugin: its settings by name.
 */
public class ConfigDTO {

    private final Map<String, Object> settings = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getSettings() {
        return settings;
    }

    @JsonAnySetter
    public void setSetting(String name, Object value) {
        settings.put(name, value);
    }
}

/*
 * Holds one OpenSearch index's name and the aliases, mappings and settings sections of its
 * description, kept as untyped maps.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Map;

/**
 * The index behind a BPC alias (or index name) with its aliases, mappings and settings, as
 * OpenSearch gives them.
 */
public class BpcIndexInfo {

    private final String indexName;
    private final Map<String, Object> aliases;
    private final Map<String, Object> mappings;
    private final Map<String, Object> settings;

    /**
     * The casts are unchecked. A missing section leaves its field null, and a section that is not
     * a map throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    public BpcIndexInfo(String indexName, Map<String, Object> index) {
        this.indexName = indexName;
        this.aliases = (Map<String, Object>) index.get("aliases");
        this.mappings = (Map<String, Object>) index.get("mappings");
        this.settings = (Map<String, Object>) index.get("settings");
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * These getters return the very maps taken from the constructor argument, not copies.
     */
    public Map<String, Object> getAliases() {
        return aliases;
    }

    public Map<String, Object> getMappings() {
        return mappings;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }
}

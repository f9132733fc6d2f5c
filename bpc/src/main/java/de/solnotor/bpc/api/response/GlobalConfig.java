package de.solnotor.bpc.api.response;

import java.util.List;
import java.util.Map;

/**
 * The whole configuration as JSON: its metadata (model version, the configuration index) and one
 * entry per module with its settings and instances.
 */
public interface GlobalConfig {

    /**
     * The metadata, or null when it is left out.
     */
    Map<String, Object> getMetadata();

    List<?> getModules();
}

package de.solnotor.bpc.module;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

/**
 * Loads the JSON defaults shipped in a bundle.
 */
public class JsonDefaultsUtil {

    private static final Logger LOG = Logger.getLogger(JsonDefaultsUtil.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonDefaultsUtil() {
    }

    /**
     * The JSON object of the bundle entry, or null when it is missing or unreadable.
     */
    public static Map<String, Object> loadJsonFileAsMap(Bundle bundle, String path) {
        URL url = bundle == null ? JsonDefaultsUtil.class.getClassLoader().getResource(path) : bundle.getEntry(path);
        return load(url, path);
    }

    /**
     * The JSON object of the class-path resource, or null when it is missing or unreadable.
     */
    public static Map<String, Object> loadJsonFileAsMap(String classpathResource) {
        return load(JsonDefaultsUtil.class.getClassLoader().getResource(classpathResource), classpathResource);
    }

    private static Map<String, Object> load(URL url, String path) {
        if (url == null) {
            LOG.warning("Missing JSON resource " + path);
            return null;
        }
        try (InputStream in = url.openStream()) {
            return MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to read the JSON resource " + path, ex);
            return null;
        }
    }
}

package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts between JSON, maps and objects with one shared, customized Jackson mapper.
 */
public class JsonUtil {

    private static final Logger LOG = Logger.getLogger(JsonUtil.class.getName());
    private static final JsonUtil INSTANCE = new JsonUtil();
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {};

    private final ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();

    private JsonUtil() {
    }

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public <T> T convertJsonStringToPojo(String json, Class<T> type) throws IOException {
        if (json == null) {
            throw new IOException("No JSON given");
        }
        return mapper.readValue(json, type);
    }

    public String convertPojoToJsonString(Object pojo) throws JsonProcessingException {
        return mapper.writeValueAsString(pojo);
    }

    /**
     * The object as a map of its JSON properties; null for null.
     *
     * @throws IllegalArgumentException if the object does not convert to a JSON object
     */
    public Map<String, Object> convertPojoToMap(Object pojo) {
        if (pojo == null) {
            return null;
        }
        return mapper.convertValue(pojo, MAP_TYPE);
    }

    /**
     * The object as a JSON string, or the fallback value when it cannot be converted.
     */
    public static String convertPojoToJsonString(Object pojo, String fallbackValue) {
        try {
            return INSTANCE.convertPojoToJsonString(pojo);
        } catch (JsonProcessingException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Failed to convert a " + (pojo == null ? null : pojo.getClass().getName()) + " to a JSON string", ex);
            return fallbackValue;
        }
    }

    /**
     * The JSON object as a map; null for the JSON literal null.
     */
    public static Map<String, Object> jsonStringAsMap(String json) throws IOException {
        if (json == null) {
            throw new IOException("No JSON given");
        }
        return INSTANCE.mapper.readValue(json, MAP_TYPE);
    }
}

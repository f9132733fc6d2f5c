package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.solnotor.bpc.api.Module;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;

/**
 * Turns OSGi events into the JSON messages sent to the browsers.
 */
public class EventUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .addMixIn(Module.class, ModuleJson.class);

    /**
     * A module in an event is told by its id and name.
     */
    @JsonIncludeProperties({"moduleId", "moduleName"})
    private abstract static class ModuleJson {
    }

    private EventUtil() {
    }

    /**
     * <code>{"topic": …, "properties": {…}}</code>; the properties without the topic property that
     * the EventAdmin adds, sorted by name.
     */
    public static String eventAsJsonString(Event event) throws JsonProcessingException {
        Map<String, Object> properties = new TreeMap<>();
        for (String name : event.getPropertyNames()) {
            if (!EventConstants.EVENT_TOPIC.equals(name)) {
                properties.put(name, event.getProperty(name));
            }
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("topic", event.getTopic());
        message.put("properties", properties);
        return MAPPER.writeValueAsString(message);
    }
}

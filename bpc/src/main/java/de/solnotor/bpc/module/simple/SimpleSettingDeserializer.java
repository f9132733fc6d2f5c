package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a setting from one JSON object: its own fields, and every other field (and those of an
 * object "customFields") as a custom field. The id is derived from module, instance and name.
 */
public class SimpleSettingDeserializer extends JsonDeserializer<SimpleSettingImpl> {

    @Override
    public SimpleSettingImpl deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);
        CustomFieldsImpl customFields = new CustomFieldsImpl();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            if (SimpleSettingImpl.Field.CustomFields.equals(field.getKey()) && field.getValue().isObject()) {
                for (Iterator<Map.Entry<String, JsonNode>> custom = field.getValue().fields(); custom.hasNext(); ) {
                    Map.Entry<String, JsonNode> customField = custom.next();
                    customFields.put(customField.getKey(), toObject(parser, customField.getValue()));
                }
            } else if (!SimpleSettingImpl.ReservedFieldNames.contains(field.getKey())) {
                customFields.put(field.getKey(), toObject(parser, field.getValue()));
            }
        }
        return new SimpleSettingImpl(
                toObject(parser, node.get(SimpleSettingImpl.Field.Value)),
                text(node, SimpleSettingImpl.Field.Name),
                text(node, SimpleSettingImpl.Field.Type),
                text(node, SimpleSettingImpl.Field.ModuleId),
                text(node, SimpleSettingImpl.Field.InstanceId),
                text(node, SimpleSettingImpl.Field.InstanceType),
                customFields);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static Object toObject(JsonParser parser, JsonNode value) throws IOException {
        return value == null || value.isNull() ? null : parser.getCodec().treeToValue(value, Object.class);
    }
}

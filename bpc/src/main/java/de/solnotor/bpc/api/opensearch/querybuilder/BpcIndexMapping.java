package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.Map;

import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * The mapping of an index, which tells the query and sort builders how to address a field: exact
 * values and sorting of a text field go through its keyword sub-field, values of a date field are
 * dates.
 */
public class BpcIndexMapping {

    private final Map<?, ?> root;

    /**
     * @param mappingMetadata the index's mapping; null stands for an index without mapped fields
     */
    public BpcIndexMapping(MappingMetadata mappingMetadata) {
        this.root = mappingMetadata == null ? Map.of() : mappingMetadata.sourceAsMap();
    }

    /**
     * The field to match exact values (ids, keys) of the field with and to sort by: the first keyword
     * sub-field of a text field (as dynamic mapping makes "name.keyword" for "name"), else the field
     * itself, also when the mapping does not know it.
     */
    public String getPreferredQueryFieldForIDs(String field) {
        Map<?, ?> definition = getDefinition(field);
        if (definition != null && "text".equals(definition.get("type")) && definition.get("fields") instanceof Map) {
            for (Map.Entry<?, ?> subField : ((Map<?, ?>) definition.get("fields")).entrySet()) {
                if (subField.getValue() instanceof Map && "keyword".equals(((Map<?, ?>) subField.getValue()).get("type"))) {
                    return field + "." + subField.getKey();
                }
            }
        }
        return field;
    }

    /**
     * The mapped type of the field ("object" for an object without a type), or null when the mapping
     * does not know the field.
     */
    String getType(String field) {
        Map<?, ?> definition = getDefinition(field);
        if (definition == null) {
            return null;
        }
        return definition.get("type") != null ? String.valueOf(definition.get("type")) : "object";
    }

    /**
     * The definition of a field; a dotted name walks through object properties and sub-fields.
     */
    private Map<?, ?> getDefinition(String field) {
        if (field == null) {
            return null;
        }
        Map<?, ?> definition = root;
        for (String name : field.split("\\.")) {
            Object children = definition.get("properties") != null ? definition.get("properties") : definition.get("fields");
            Object child = children instanceof Map ? ((Map<?, ?>) children).get(name) : null;
            if (!(child instanceof Map)) {
                return null;
            }
            definition = (Map<?, ?>) child;
        }
        return definition;
    }
}

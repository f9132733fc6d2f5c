package de.solnotor.bpc.core.replicator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The document id of a record in OpenSearch: the values of its key columns in key order, joined
 * by "_"; a single key gives its plain value.
 */
public final class OpenSearchRecordID {

    static final String SEPARATOR = "_";

    private OpenSearchRecordID() {
    }

    public static String create(Collection<Object> idValues) {
        List<String> values = new ArrayList<>();
        for (Object value : idValues) {
            values.add(String.valueOf(value));
        }
        return String.join(SEPARATOR, values);
    }

    public static String create(String... idValues) {
        return String.join(SEPARATOR, idValues);
    }

    /**
     * The values of the id columns of the current row, by column name in the given order.
     */
    public static LinkedHashMap<String, Object> getColumnNamesWithValues(ResultSet rs, String[] idColumns) throws SQLException {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (String idColumn : idColumns) {
            values.put(idColumn, rs.getObject(idColumn));
        }
        return values;
    }
}

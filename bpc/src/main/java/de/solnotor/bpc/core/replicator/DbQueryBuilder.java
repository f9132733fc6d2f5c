package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the table and column names into an SQL template; the values stay JDBC parameters. A
 * placeholder is replaced by a name (<code>$TABLE</code>), by a list of names joined with ", "
 * (<code>$COLUMNS_TO_SELECT[]</code>), or by a pattern repeated for each name of a list and joined
 * with the separator in the brackets (<code>$COLUMN = ?[ AND ]</code>). A name that is a plain
 * identifier (optionally qualified) is used as it is, so the database folds its case as usual;
 * any other name is quoted with the database's quote string.
 */
public class DbQueryBuilder {

    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)*");
    private static final Pattern REPEATED = Pattern.compile("(.*?(\\$[A-Z_]+).*)\\[(.*)]");

    private final Connection connection;
    private String query;
    private Map<String, ?> placeHolders = Map.of();

    public DbQueryBuilder(Connection connection) {
        this.connection = connection;
    }

    public DbQueryBuilder withQuery(String query) {
        this.query = query;
        return this;
    }

    public DbQueryBuilder withPlaceHolders(Map<String, ?> placeHolders) {
        this.placeHolders = placeHolders;
        return this;
    }

    public String build() throws SQLException {
        String result = query;
        for (Map.Entry<String, ?> placeHolder : placeHolders.entrySet()) {
            Matcher repeated = REPEATED.matcher(placeHolder.getKey());
            String replacement;
            if (repeated.matches()) {
                List<String> parts = new ArrayList<>();
                for (Object name : names(placeHolder.getValue())) {
                    parts.add(repeated.group(1).replace(repeated.group(2), name(name)));
                }
                replacement = String.join(repeated.group(3).isEmpty() ? ", " : repeated.group(3), parts);
            } else {
                replacement = name(String.valueOf(placeHolder.getValue()));
            }
            result = result.replace(placeHolder.getKey(), replacement);
        }
        return result;
    }

    private static Collection<?> names(Object value) {
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
    }

    private String name(Object value) throws SQLException {
        String name = String.valueOf(value).trim();
        if (PLAIN_NAME.matcher(name).matches()) {
            return name;
        }
        String quote = connection.getMetaData().getIdentifierQuoteString().trim();
        if (name.isEmpty() || quote.isEmpty() || name.contains(quote)) {
            throw new SQLException("Invalid table or column name '" + name + "'");
        }
        return quote + name + quote;
    }
}

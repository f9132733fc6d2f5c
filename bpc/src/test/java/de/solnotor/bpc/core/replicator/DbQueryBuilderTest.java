/*
 * Tests filling placeholders in a SQL template with names from a map, quoting only names that need
 * it. The connection proxy returns a metadata proxy for every call, and that proxy returns a
 * double quote for every call, which the builder takes as the database's identifier quote.
 */
package de.solnotor.bpc.core.replicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.util.MapUtil;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class DbQueryBuilderTest {

    /**
     * A connection whose database quotes names with double quotes.
     */
    private static final Connection CONNECTION = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
                    (metaData, metaDataMethod, metaDataArgs) -> "\""));

    /**
     * mapOf pairs the alternating arguments into keys and values.
     */
    private static String build(String query, Object... placeHolders) throws SQLException {
        return new DbQueryBuilder(CONNECTION).withQuery(query).withPlaceHolders(MapUtil.mapOf(placeHolders)).build();
    }

    @Test
    void namesListsAndRepeatedPatternsAreFilledInAndOnlyUnusualNamesQuoted() throws SQLException {
        // A placeholder ending in [] takes a list joined with ", "; plain names and a
        // schema-qualified name stay unquoted.
        assertEquals("SELECT id, part, lastupdate FROM app.orders WHERE lastupdate > ?",
                build("SELECT $COLUMNS_TO_SELECT[] FROM $TABLE WHERE $LASTUPDATE_COLUMN > ?",
                        "$COLUMNS_TO_SELECT[]", List.of("id", "part", "lastupdate"), "$TABLE", "app.orders", "$LASTUPDATE_COLUMN", "lastupdate"));
        // A name with a space is quoted; a pattern with a separator in brackets is repeated once
        // per array element and joined with that separator, here " AND ".
        assertEquals("SELECT * FROM \"Order Items\" WHERE id = ? AND part = ?",
                build("SELECT * FROM $TABLE WHERE $COLUMN = ?[ AND ]", "$TABLE", "Order Items", "$COLUMN = ?[ AND ]", new String[] {"id", "part"}));
    }

    @Test
    void aNameThatCannotBeQuotedIsRefused() {
        // A name containing the quote character, and a blank name, raise SQLException instead of
        // ending up in the query.
        assertThrows(SQLException.class, () -> build("SELECT * FROM $TABLE", "$TABLE", "orders\"; DROP TABLE orders; --"));
        assertThrows(SQLException.class, () -> build("SELECT * FROM $TABLE", "$TABLE", " "));
    }
}

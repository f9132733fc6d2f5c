package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Finds the oldest last update of a table at or after a start.
 */
public final class DbLowerLimitTimestampEvaluator {

    private DbLowerLimitTimestampEvaluator() {
    }

    /**
     * The smallest value of the last-update column that is not before the start; null when no row
     * has one. A null calendar reads and binds in the driver's default zone.
     */
    public static Timestamp getLowerLimitTimestamp(Connection connection, int queryTimeoutInSeconds, String table, String lastUpdateColumn,
                                                                Calendar lastUpdateCalendar, Timestamp startTimestamp) throws SQLException {
        String sql = new DbQueryBuilder(connection)
                .withQuery("SELECT MIN($LASTUPDATE_COLUMN) AS LOWER_LIMIT FROM $TABLE WHERE $LASTUPDATE_COLUMN >= ?")
                .withPlaceHolders(MapUtil.mapOf("$TABLE", table, "$LASTUPDATE_COLUMN", lastUpdateColumn))
                .build();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(queryTimeoutInSeconds);
            if (lastUpdateCalendar != null) {
                statement.setTimestamp(1, startTimestamp, lastUpdateCalendar);
            } else {
                statement.setTimestamp(1, startTimestamp);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return !rs.next() ? null : lastUpdateCalendar != null ? rs.getTimestamp(1, lastUpdateCalendar) : rs.getTimestamp(1);
            }
        }
    }
}

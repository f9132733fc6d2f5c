package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Finds the lower limit of a table's rows at or after a start, for reads that exclude their lower limit.
 */
public final class DbLowerLimitTimestampEvaluator {

    private DbLowerLimitTimestampEvaluator() {
    }

    /**
     * One millisecond before the smallest value of the last-update column that is not before the start,
     * cut to milliseconds as the index keeps it, so that both the database and the index read take the
     * oldest row; null when no row has one. A null calendar reads and binds in the driver's default zone.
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
                Timestamp oldest = !rs.next() ? null : lastUpdateCalendar != null ? rs.getTimestamp(1, lastUpdateCalendar) : rs.getTimestamp(1);
                return oldest == null ? null : new Timestamp(oldest.getTime() - 1);
            }
        }
    }
}

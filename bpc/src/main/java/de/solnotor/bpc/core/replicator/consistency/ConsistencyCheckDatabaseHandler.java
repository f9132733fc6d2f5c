/*
 * Counts the source table rows whose last-update column lies within a time window, so they can be
 * compared with the target side. The handler is built with a data source name, a table, a column
 * and an optional time-zone calendar. countRecords then opens a connection, fills the table and
 * column into an SQL template, binds the two bounds and reads the single count. Each call uses its
 * own connection, statement and result set, and closes them before it returns.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Logger;

class ConsistencyCheckDatabaseHandler {

    private static final Logger LOG = Logger.getLogger(ConsistencyCheckDatabaseHandler.class.getName());

    /**
     * Used to look up the data source by name on every countRecords call; no connection is kept
     * between calls.
     */
    private final DatabaseManager databaseManager;
    private final String dataSourceName;
    private final String tableName;
    private final String lastUpdateColumn;
    /**
     * May be null, in which case the bounds are bound without a calendar and JDBC uses the JVM
     * default time zone.
     */
    private final Calendar lastUpdateColumnTimezoneCalendar;
    private final String loggingPrefix;

    ConsistencyCheckDatabaseHandler(
            DatabaseManager databaseManager
            , String dataSourceName
            , String tableName
            , String lastUpdateColumn
            , Calendar lastUpdateColumnTimezoneCalendar
            , String loggingPrefix) {

        this.databaseManager = databaseManager;
        this.dataSourceName = dataSourceName;
        this.tableName = tableName;
        this.lastUpdateColumn = lastUpdateColumn;
        this.lastUpdateColumnTimezoneCalendar = lastUpdateColumnTimezoneCalendar;
        this.loggingPrefix = loggingPrefix;

    }

    /**
     * Both bounds are inclusive (>= and <=), so a row stamped exactly on either limit is counted.
     * Exceptions from the lookup or the query reach the caller, but the finally block still logs
     * the elapsed time.
     */
    long countRecords(final Timestamp lowerDateLimit, final Timestamp upperDateLimit) throws DataSourceNotFoundException, SQLException {

        LOG.info(loggingPrefix + ": countRecords lowerDateLimit:" + lowerDateLimit + ", upperDateLimit:" + upperDateLimit);

        long start = System.currentTimeMillis();

        try {

            long result = -1;

            try (Connection connection = databaseManager.getDataSource(dataSourceName).getConnection()) {

                // The table and column names go into the SQL text because identifiers cannot be
                // bound as parameters; only the two dates are bound.
                String sqlTemplate = new DbQueryBuilder(connection)
                        .withQuery("SELECT count(*) AS COUNT FROM $TABLE WHERE $LASTUPDATE_COLUMN >= ? AND $LASTUPDATE_COLUMN <= ?")
                        .withPlaceHolders(MapUtil.mapOf(
                                "$TABLE", tableName
                                , "$LASTUPDATE_COLUMN", lastUpdateColumn))
                        .build();

                try (PreparedStatement countPreparedStatement = connection
                        .prepareStatement(sqlTemplate, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {

                    // With a calendar, the driver builds each bound in that calendar's zone, which
                    // matters when the column stores times in a zone other than the JVM's.
                    if (lastUpdateColumnTimezoneCalendar != null) {

                        countPreparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnTimezoneCalendar);
                        countPreparedStatement.setTimestamp(2, upperDateLimit, lastUpdateColumnTimezoneCalendar);

                    } else {

                        countPreparedStatement.setTimestamp(1, lowerDateLimit);
                        countPreparedStatement.setTimestamp(2, upperDateLimit);

                    }

                    LOG.fine(loggingPrefix + ": " + sqlTemplate + " (from: " + lowerDateLimit + ", to: " + upperDateLimit + ")");

                    try (ResultSet rs = countPreparedStatement.executeQuery()) {

                        if (rs.next()) {
                            // Read by the COUNT alias given in the query text.
                            result = rs.getLong("COUNT");
                        } else {
                            // Zero if no row comes back, although a count(*) query normally
                            // returns exactly one row.
                            result = 0;
                        }

                    }

                }

            }

            return result;

        } finally {

            LOG.fine(loggingPrefix + ": countRecords time: " + (System.currentTimeMillis() - start) + "ms");

        }

    }

}

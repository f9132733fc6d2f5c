package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.core.replicator.DbLowerLimitTimestampEvaluator;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Wraps one JDBC connection and two prepared statements that are reused across calls. The
 * statements are built once by the init methods and closed together with the connection in
 * destroy().
 */
class TailSyncDatabaseHandler {

    private static final Logger LOG = Logger.getLogger(TailSyncDatabaseHandler.class.getName());

    private final String replicationJobId;

    private Connection dbConnection = null;

    private PreparedStatement selectByRangePreparedStatement = null;

    private PreparedStatement selectByIdPreparedStatement = null;

    // Workaround to prevent problems with VAM data source
    // Performs an additional check in the "SELECT_.. BY RANGE" statement
    private boolean vamWorkaroundActive = false;
    private String vamOrganizationId = null;

    TailSyncDatabaseHandler(DataSource dataSource, String replicationJobId) throws SQLException {

        this.replicationJobId = replicationJobId;

        dbConnection = dataSource.getConnection();
        // Auto-commit stays off for the connection's whole life. No code here commits, so all
        // reads run inside the driver's open transaction.
        dbConnection.setAutoCommit(false);
    }

    /**
     * Each close has its own try block, so a failure in one does not skip the others. The
     * statements are closed before the connection that owns them.
     */
    void destroy() {

        LOG.info(replicationJobId + ": destroy");

        if (selectByRangePreparedStatement != null) {
            try {
                selectByRangePreparedStatement.close();
            } catch (SQLException ex) {
                LOG.log(Level.SEVERE, replicationJobId + ": Closing 'select by range' prepared statement failed.", ex);
            }
        }

        if (selectByIdPreparedStatement != null) {
            try {
                selectByIdPreparedStatement.close();
            } catch (SQLException ex) {
                LOG.log(Level.SEVERE, replicationJobId + ": Closing 'select by id' prepared statement failed.", ex);
            }
        }

        if (dbConnection != null) {
            try {
                dbConnection.close();
            } catch (SQLException ex) {
                LOG.log(Level.SEVERE, replicationJobId + ": Closing database connection failed.", ex);
            }
        }
    }

    /**
     * With enabled, the reads do not wait for open transactions and see their changes (a database
     * that has no such level, like PostgreSQL, reads committed data as before).
     */
    void enableReadUncommitted(boolean enabled) throws SQLException {
        if (enabled) {
            dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        }
    }

    /**
     * Workaround to prevent problems when using VAM data source.
     * Performs an additional check in the "SELECT_.. BY RANGE" statement.
     */
    void initVamWorkaround(String vamOrganizationId) {
        // A null id turns the workaround off. This must be called before
        // initSelectByRangePreparedStatements. The statement text is fixed when it is created, and
        // getRecordData binds a third parameter only if the flag is set. If the flag is switched
        // on later, that third bind has no matching placeholder.
        this.vamWorkaroundActive = (vamOrganizationId != null);

        this.vamOrganizationId = vamOrganizationId;
    }

    void initSelectByIdPreparedStatement(ReplicationSource replicationSource) throws SQLException {
        selectByIdPreparedStatement = createSelectByIdPreparedStatement(replicationSource.getTable(), replicationSource.getIdColumns());
    }

    /**
     * blockSize is only a fetch-size hint on the statement. It does not limit how many rows the
     * query returns.
     */
    void initSelectByRangePreparedStatements(int blockSize, ReplicationSource replicationSource) throws SQLException {
        selectByRangePreparedStatement = createSelectByRangePreparedStatement(replicationSource.getTable(), replicationSource.getIdColumns(), replicationSource.getLastUpdateColumn());
        // Rows are fetched from the database in blocks of blockSize rather than all at once.
        selectByRangePreparedStatement.setFetchSize(blockSize);
    }

    private PreparedStatement createSelectByIdPreparedStatement(String dbTable, String[] dbIdColumnNames) throws SQLException {

        LOG.fine("createSelectByIdPreparedStatement dbTable=" + dbTable + ", dbIdColumnNames=...");

        // getDatabaseRecordByID binds one parameter per id column, in array order. So this
        // statement needs one placeholder per column, in that same order.
        String sql = new DbQueryBuilder(dbConnection).
                withQuery("SELECT * FROM $TABLE WHERE $COLUMN = ?[ AND ]").
                withPlaceHolders(MapUtil.mapOf("$TABLE", dbTable, "$COLUMN = ?[ AND ]", dbIdColumnNames)).
                build();

        LOG.info(replicationJobId + ": Prepared 'select by id' statement: " + sql);

        return dbConnection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    private PreparedStatement createSelectByRangePreparedStatement(String dbTable, String[] dbIdColumnNames, String dbLastUpdateColumnName) throws SQLException {

        LOG.fine("createSelectByRangePreparedStatement dbTable=" + dbTable
                + ", dbIdColumnNames=..."
                + ", dbLastUpdateColumnName=" + dbLastUpdateColumnName);

        // The select list is the id columns followed by the last-update column. Rows are read back
        // by column name, not by position.
        List<String> columnsToSelect = new ArrayList<>();
        columnsToSelect.addAll(Arrays.asList(dbIdColumnNames));
        columnsToSelect.add(dbLastUpdateColumnName);

        String sql;
        // Parameter order is fixed: 1 is the exclusive lower limit, 2 is the inclusive upper
        // limit, and 3 is the organization id (workaround only). getRecordData binds them in
        // exactly this order.
        if (vamWorkaroundActive) {

            // !!!!! VAM WORKAROUND !!!!!

            sql = new DbQueryBuilder(dbConnection).
                    withQuery("SELECT $COLUMNS_TO_SELECT[] FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? AND (DELETED = '0' AND ORGANIZATIONID = ?) ORDER BY $LASTUPDATE_COLUMN ASC").
                    withPlaceHolders(MapUtil.mapOf("$COLUMNS_TO_SELECT[]", columnsToSelect, "$TABLE", dbTable, "$LASTUPDATE_COLUMN", dbLastUpdateColumnName)).
                    build();

            // !!!!! VAM WORKAROUND !!!!!
        } else {
            sql = new DbQueryBuilder(dbConnection).
                    withQuery("SELECT $COLUMNS_TO_SELECT[] FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC").
                    withPlaceHolders(MapUtil.mapOf("$COLUMNS_TO_SELECT[]", columnsToSelect, "$TABLE", dbTable, "$LASTUPDATE_COLUMN", dbLastUpdateColumnName)).
                    build();
        }

        LOG.info(replicationJobId + ": Prepared 'select by lastupdate date' statement: " + sql);

        return dbConnection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    Timestamp evaluateStartTimestamp(ReplicationJobSettings replicationJobSettings, ReplicationSource replicationSource) throws SQLException {

        LOG.fine(replicationJobId + ": evaluateStartTimestamp replicationJobSettings=" + replicationJobSettings + ", replicationSource=" + replicationSource);

        // The result is the later of the configured start and the lower limit. A null lower limit
        // keeps the configured start. Example: configured start 1000 ms and lower limit 5000 ms
        // gives 5000 ms.
        Timestamp startTimestamp = new Timestamp(replicationJobSettings.getReplicationStartDateAsDate().getTime());

        // Fit the start date to the lower limit evaluated from the records in range, if that lies after the configured start date.
        Timestamp lowerLimitTimestamp = DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(dbConnection, replicationSource.getQueryTimeoutInSeconds(), replicationSource.getTable(), replicationSource.getLastUpdateColumn(), replicationSource.getLastUpdateColumnTimeZoneCalendar(), startTimestamp);
        if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(startTimestamp)) {
            LOG.info(replicationJobId + ": Fittet start date to oldest record found in range. Old limit: " + startTimestamp + " new limit: " + lowerLimitTimestamp);
            return lowerLimitTimestamp;
        } else {
            LOG.info(replicationJobId + ": No lower limit fitting needed");
            return startTimestamp;
        }
    }

    /**
     * Gets the data needed at least for later comparisons between different
     * data sources to recognize value changes.
     * Returns records with lower < last-update <= upper, keyed by record id. Rows arrive in
     * ascending last-update order, so for a duplicate id the newest row wins. Every error,
     * including any Throwable, goes into the result and is never thrown.
     */
    GetDataResult getRecordData(String[] dbIdColumnNames, String dbLastUpdateColumnName, Calendar dbLastUpdateColumnCalendar, Timestamp lowerDateLimit, Timestamp upperDateLimit) {

        LOG.info(replicationJobId + ": getRecordData dbIdColumnNames=..., dbLastUpdateColumnName=" + dbLastUpdateColumnName + ", dbLastUpdateColumnCalendar=" + dbLastUpdateColumnCalendar + ", lowerDateLimit=" + lowerDateLimit + ", upperDateLimit=" + upperDateLimit);

        final long startTimestamp = System.currentTimeMillis();

        try {
            HashMap<String, RecordData> result = new HashMap<>();

            // The same calendar must be used when binding here and when reading below. Otherwise
            // the bound limits and the read values would be interpreted in different time zones. A
            // null calendar uses the driver default for both.
            if (dbLastUpdateColumnCalendar != null) {
                selectByRangePreparedStatement.setTimestamp(1, lowerDateLimit, dbLastUpdateColumnCalendar);
                selectByRangePreparedStatement.setTimestamp(2, upperDateLimit, dbLastUpdateColumnCalendar);
            } else {
                selectByRangePreparedStatement.setTimestamp(1, lowerDateLimit);
                selectByRangePreparedStatement.setTimestamp(2, upperDateLimit);
            }

            // Index 3 exists only in the workaround statement.
            if (vamWorkaroundActive) {
                selectByRangePreparedStatement.setString(3, vamOrganizationId);
            }

            try (ResultSet rs = selectByRangePreparedStatement.executeQuery()) {
                while (rs.next()) {

                    LinkedHashMap<String, Object> columnNamesWithValues = OpenSearchRecordID.getColumnNamesWithValues(rs, dbIdColumnNames);
                    Timestamp lastUpdateTimestamp;
                    if (dbLastUpdateColumnCalendar != null) {
                        lastUpdateTimestamp = rs.getTimestamp(dbLastUpdateColumnName, dbLastUpdateColumnCalendar);
                    } else {
                        lastUpdateTimestamp = rs.getTimestamp(dbLastUpdateColumnName);
                    }

                    RecordData recordData = new RecordData(columnNamesWithValues, lastUpdateTimestamp);
                    result.put(recordData.getRecordId(), recordData);
                }
            }

            return new GetDataResult(result);

        } catch (Throwable throwable) {
            return new GetDataResult(throwable);
        } finally {
            LOG.info(replicationJobId + ": getRecordData time: " + (System.currentTimeMillis() - startTimestamp) + "ms");
        }
    }

    /**
     * Gets a database record by ID.
     * Can be one ID or an ID consisting of multiple-columns.
     * The returned ResultSet belongs to the shared statement, and the caller must close it.
     * Executing the statement again closes a still-open previous ResultSet. An id column missing
     * from the record is bound as null.
     */
    ResultSet getDatabaseRecordByID(String[] idColumnNames, RecordData recordData) throws SQLException {

        LinkedHashMap<String, Object> idColumnNamesAndValues = recordData.getIdColumnNamesAndValues();

        for (int i = 0; i < idColumnNames.length; i++) {
            selectByIdPreparedStatement.setObject(1 + i, idColumnNamesAndValues.get(idColumnNames[i]));
        }

        return selectByIdPreparedStatement.executeQuery();
    }
}

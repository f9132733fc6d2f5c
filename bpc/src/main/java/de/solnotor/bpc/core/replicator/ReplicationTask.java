/*
 * Runs one replication pass of a job as a Quartz job. It takes a lower last-update limit from the
 * job's run state, from the newest document in the index, or from the configured start date, and
 * reads every newer row in last-update order. It sends the rows in bulks, and each accepted bulk
 * moves the job's last update timestamp forward, so a failed or interrupted run resumes after the
 * last bulk that was written. interrupt() sets a flag that the row loop checks. The run state and
 * the last error are kept on the shared ReplicationJob object, and the services come from trackers
 * that are opened for each run.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.FrameworkUtil;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * Quartz job of the replication of one job (job data "replicationJob"): indexes the rows whose
 * last update is newer than the newest one replicated so far (at first: than the newest one in
 * the index, else every row from the replication start date on), in order of their last update,
 * under their record id. It creates the target index with date fields for the date columns (and
 * binary fields with the attachments pipeline for the file columns when files are synced) and the
 * percolator field <code>_percolator_query</code>. Each bulk is checked against the percolators of
 * the index. After a complete run the job replicates
 * only the latest records; rows changed behind it and deleted rows are the tail sync's work.
 */
@DisallowConcurrentExecution
public class ReplicationTask implements InterruptableJob {

    private static final Logger LOG = Logger.getLogger(ReplicationTask.class.getName());
    /**
     * Rows per bulk request: 2500 rows go out as bulks of 1000, 1000 and 500.
     */
    private static final int BULK_SIZE = 1000;

    /**
     * Volatile because interrupt() is called from the manager's thread while execute runs on a
     * scheduler thread.
     */
    private volatile boolean cancelled;

    @Override
    public void interrupt() {
        cancelled = true;
    }

    @Override
    public void execute(JobExecutionContext context) {
        JobDataMap jobDataMap = context.getMergedJobDataMap();
        ReplicationJob replicationJob = (ReplicationJob) jobDataMap.get("replicationJob");
        // A disabled job returns before any service or database access, and the reason is kept as
        // its last error.
        if (!replicationJob.isEnabled()) {
            LOG.warning(replicationJob.getId() + ": Skipping the replication. The replication job is disabled.");
            replicationJob.setLastError("The replication job is disabled.");
            return;
        }
        var bundleContext = FrameworkUtil.getBundle(ReplicationTask.class).getBundleContext();
        // Try-with-resources closes the trackers at the end of every run, whether the replication
        // succeeds or throws.
        try (var databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
            var openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            var percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class)) {
            replicate(replicationJob, databaseManagerTracker.getService().getDataSource(replicationJob.getSource().getDataSourceName()),
                    openSearchServiceTracker.getService(), percolatorsManagerTracker);
            // Cleared only after a run without an exception; any failure, such as a rejected bulk,
            // leaves its message as the last error.
            replicationJob.setLastError(null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, replicationJob.getId() + ": The replication failed: " + ex.getMessage(), ex);
            replicationJob.setLastError(ex.getMessage());
        }
    }

    private void replicate(ReplicationJob replicationJob, DataSource dataSource, OpenSearchService oss,
                                BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker) throws Exception {
        ReplicationSource source = replicationJob.getSource();
        String index = replicationJob.getTarget().getIndex();
        boolean syncFiles = replicationJob.getSettings().isSyncFiles();
        Calendar lastUpdateCalendar = source.getLastUpdateColumnTimeZoneCalendar();
        boolean indexExists = oss.existsIndex(index);
        // The newest last update in an existing index is read only while the job has no run state,
        // for example a job newly built from its settings; after that it is kept and not queried
        // again.
        if (indexExists && replicationJob.getLastUpdateTimestamp() == null && replicationJob.getLastUpdateTimestampOnRestart() == null) {
            replicationJob.setLastUpdateTimestampOnRestart(new OpenSearchHandler(oss, replicationJob.getTarget(), replicationJob.getId())
                    .getNewestLastUpdate(source.getLastUpdateColumn()));
        }
        Timestamp newest = replicationJob.getLastUpdateTimestamp() != null ? replicationJob.getLastUpdateTimestamp()
                : replicationJob.getLastUpdateTimestampOnRestart();
        Timestamp start = new Timestamp(replicationJob.getSettings().getReplicationStartDateAsDate().getTime());
        // With no known newest last update, or one before the start date, rows are taken from the
        // start date on with >=, which includes a row exactly at the start date; otherwise >
        // leaves out the newest timestamp already written.
        boolean fromStart = newest == null || newest.before(start);
        // When set, the query adds a filter on DELETED and ORGANIZATIONID and binds this id as the
        // second parameter.
        String vamOrganizationId = replicationJob.getSettings().getVamOrganizationId();
        try (Connection connection = dataSource.getConnection()) {
            // PostgreSQL reads in blocks of the fetch size only inside a transaction
            connection.setAutoCommit(false);
            String sql = new DbQueryBuilder(connection)
                    .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN " + (fromStart ? ">=" : ">") + " ?"
                            + (vamOrganizationId == null ? "" : " AND (DELETED = '0' AND ORGANIZATIONID = ?)") + " ORDER BY $LASTUPDATE_COLUMN ASC")
                    .withPlaceHolders(MapUtil.mapOf("$TABLE", source.getTable(), "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()))
                    .build();
            try (PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                statement.setFetchSize(replicationJob.getTailSync().getBlockSize());
                statement.setQueryTimeout(source.getQueryTimeoutInSeconds());
                // Must match the operator chosen above: the start date goes with >=, the newest
                // timestamp with >.
                Timestamp lowerLimit = fromStart ? start : newest;
                // The same calendar is used here and when the last update is read back below, so
                // the limit and the read values are in one time zone.
                if (lastUpdateCalendar != null) {
                    statement.setTimestamp(1, lowerLimit, lastUpdateCalendar);
                } else {
                    statement.setTimestamp(1, lowerLimit);
                }
                if (vamOrganizationId != null) {
                    statement.setString(2, vamOrganizationId);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    // The index is created from the metadata of this result set, so it exists
                    // after the first run even when no row matched.
                    if (!indexExists) {
                        createIndex(oss, index, rs.getMetaData(), syncFiles);
                    }
                    DbResultSetToJsonConverter converter = replicationJob.createDbResultSetToJsonConverter(DatabaseProduct.getIdentifier(dataSource), oss);
                    BulkRequest bulk = new BulkRequest();
                    // The flag is checked before each row; a cancelled run still sends the rows
                    // already collected, through the send call below.
                    while (!cancelled && rs.next()) {
                        // The document id comes from the id columns, so a row that is replicated
                        // again overwrites its earlier document.
                        IndexRequest indexRequest = new IndexRequest(index)
                                .id(OpenSearchRecordID.create(OpenSearchRecordID.getColumnNamesWithValues(rs, source.getIdColumns()).values()))
                                .source(converter.resultToJsonObject(rs, syncFiles, replicationJob.getSettings().isUnzipSyncedFiles(),
                                        source.getDateFieldColumnsTimeZoneCalendar(), source.getLastUpdateColumn(), lastUpdateCalendar));
                        if (syncFiles) {
                            indexRequest.setPipeline(oss.getAttachmentsPipelineName(index));
                        }
                        bulk.add(indexRequest);
                        // Rows arrive in ascending order, so the last row read holds the newest
                        // last update of the bulk.
                        newest = lastUpdateCalendar != null ? rs.getTimestamp(source.getLastUpdateColumn(), lastUpdateCalendar)
                                : rs.getTimestamp(source.getLastUpdateColumn());
                        if (bulk.numberOfActions() >= BULK_SIZE) {
                            send(replicationJob, oss, bulk, newest, percolatorsManagerTracker);
                            bulk = new BulkRequest();
                        }
                    }
                    // Sends the remainder; send returns at once for an empty bulk.
                    send(replicationJob, oss, bulk, newest, percolatorsManagerTracker);
                }
            }
        }
        // An interrupted run does not mark the job as replicating only the latest records.
        if (!cancelled) {
            replicationJob.setReplicatingLatestRecords(true);
        }
    }

    private static void createIndex(OpenSearchService oss, String index, ResultSetMetaData metaData, boolean syncFiles) throws Exception {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("_percolator_query", MapUtil.mapOf("type", "percolator"));
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            int columnType = metaData.getColumnType(i);
            // Only date, timestamp and, when files are synced, file columns get an explicit type;
            // every other column is left out of the mapping.
            if (columnType == Types.DATE || DbResultSetToJsonConverter.isTimestampColumn(columnType)) {
                properties.put(metaData.getColumnLabel(i), MapUtil.mapOf("type", "date"));
            } else if (syncFiles && DbResultSetToJsonConverter.isFileColumn(columnType)) {
                properties.put(metaData.getColumnLabel(i), MapUtil.mapOf("type", "binary"));
            }
        }
        oss.createIndex(index, null, MapUtil.mapOf("properties", properties));
        // The pipeline is prepared after the index is created; each index request names it when
        // files are synced.
        if (syncFiles) {
            oss.prepareAttachmentsPipeline(index);
        }
    }

    /**
     * Writes the bulk, then counts its rows as replicated up to the newest last update.
     */
    private static void send(ReplicationJob replicationJob, OpenSearchService oss, BulkRequest bulk, Timestamp newest,
                                BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker) throws Exception {
        // With no actions nothing is sent, and the last update timestamp stays as it is.
        if (bulk.numberOfActions() == 0) {
            return;
        }
        BulkResponse response = oss.getClient().bulk(bulk, RequestOptions.DEFAULT);
        if (response.hasFailures()) {
            // Thrown before the timestamp update, so the rows of a partly failed bulk are read
            // again in the next run.
            throw new OpenSearchRelatedException(new IllegalStateException(response.buildFailureMessage()));
        }
        replicationJob.setLastUpdateTimestamp(newest);
        try {
            // Percolator errors are only logged, so they neither fail the run nor undo the
            // timestamp update.
            percolatorsManagerTracker.getService().informClientsAboutReplicatedData(oss, replicationJob.getTarget().getIndex(), response);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, replicationJob.getId() + ": The percolators were not processed: " + ex.getMessage());
        }
    }
}

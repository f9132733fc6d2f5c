package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.DbResultSetToJsonConverter;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobCallback;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;
import org.opensearch.core.xcontent.XContentBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job that compares database rows with index documents, block by block over last-update
 * date ranges. It indexes missing or changed rows and deletes documents whose rows no longer
 * exist.
 */
public class TailSyncTask implements InterruptableJob {

    private final static Logger LOG = Logger.getLogger(TailSyncTask.class.getName());

    private ReplicationJob replicationJob;
    private ReplicationJobCallback callback;
    private String replicationJobId;

    private String dbTable;
    private String dbDateFieldColumnsTimeZoneId;
    private Calendar dbDateFieldColumnsTimeZoneCalendar;
    private String[] dbIdColumnNames;
    private String dbLastUpdateColumnName;
    private String dbLastUpdateColumnTimeZoneId;
    private Calendar dbLastUpdateColumnTimeZoneCalendar;

    private String index;

    private boolean syncFiles;
    private boolean unzipSyncedFiles;
    private int blockSize;
    private int blockDayRange;
    private String relativeStartDate;
    private String relativeEndDate;
    private String relativeDeleteOlderThanDate;

    private boolean cancelled = false;


    /**
     * Copies the job's settings into fields once per execution, so they stay fixed for the whole
     * run.
     */
    private void setReplicationJob(ReplicationJob replicationJob) {
        this.replicationJob = replicationJob;

        replicationJobId = replicationJob.getId();
        syncFiles = replicationJob.getSettings().isSyncFiles();
        unzipSyncedFiles = replicationJob.getSettings().isUnzipSyncedFiles();

        dbTable = replicationJob.getSource().getTable();
        dbDateFieldColumnsTimeZoneId = replicationJob.getSource().getDateFieldColumnsTimeZoneId();
        dbDateFieldColumnsTimeZoneCalendar = replicationJob.getSource().getDateFieldColumnsTimeZoneCalendar();
        dbIdColumnNames = replicationJob.getSource().getIdColumns();
        dbLastUpdateColumnName = replicationJob.getSource().getLastUpdateColumn();
        dbLastUpdateColumnTimeZoneId = replicationJob.getSource().getLastUpdateColumnTimeZoneId();
        dbLastUpdateColumnTimeZoneCalendar = replicationJob.getSource().getLastUpdateColumnTimeZoneCalendar();

        index = replicationJob.getTarget().getIndex();

        blockSize = replicationJob.getTailSync().getBlockSize();
        blockDayRange = replicationJob.getTailSync().getBlockDayRange();
        relativeStartDate = replicationJob.getTailSync().getRelativeStartDate();
        relativeEndDate = replicationJob.getTailSync().getRelativeEndDate();
        relativeDeleteOlderThanDate = replicationJob.getTailSync().getRelativeDeleteOlderThanDate();
    }

    private void setCallback(ReplicationJobCallback callback) {
        this.callback = callback;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOG.info(replicationJobId + ": interrupt");
        // This only sets the flag; the running block is not stopped. The loop in execute picks it
        // up before the next block.
        cancelled = true;
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // The job data map must hold the job under "replicationJob". "callback" may be absent,
        // which is checked at 330.
        setReplicationJob((ReplicationJob) jobDataMap.get("replicationJob"));
        setCallback((ReplicationJobCallback) jobDataMap.get("callback"));
        LOG.info(replicationJobId + ": execute context=" + context);

        BundleContext bundleContext = FrameworkUtil.getBundle(TailSyncTask.class).getBundleContext();

        TailSync tailSync = replicationJob.getTailSync();
        if (tailSync.isRunning()) {
            LOG.warning(replicationJobId + ": Skipping the tail sync task execution. There is already a running task.");
            // These early returns happen before the try block, so the finally block does not run.
            // The running flag, last-run times and counters of the other run stay untouched.
            return;
        }
        if (!replicationJob.isEnabled()) {
            LOG.warning(replicationJobId + ": Skipping the tail sync task execution. The related replication job is disabled.");
            return;
        }
        if (!tailSync.isEnabled()) {
            LOG.warning(replicationJobId + ": Skipping the tail sync task execution. It is disabled.");
            return;
        }
        // From here on the finally block always resets the running flag and records the end time
        // and counts, even on the early return at 162.
        tailSync.setRunning(true);
        tailSync.setLastRunStart(new Date());
        tailSync.setLastRunEnd(null);
        tailSync.increaseRunCount();

        long tailSyncStartTimestamp = System.currentTimeMillis();
        long amountMissingDatabaseRecords = 0;
        long amountUpdatedDatabaseRecords = 0;
        long amountDeletedDatabaseRecords = 0;

        TailSyncOpenSearchHandler osHandler = null;
        TailSyncDatabaseHandler dbHandler = null;
        BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        // The trackers are closed when the try block is left, which happens before the catch and
        // finally blocks run.
        try (databaseManagerTracker; percolatorsManagerTracker; openSearchServiceTracker) {
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService();

            // Returning here still runs the finally block, which records a run with zero counts.
            if (!oss.existsIndex(index)) {
                LOG.info(replicationJobId + ": Nothing to do, the target index " + index + " does not exist. Regular replication must run first.");
                return;
            }

            osHandler = new TailSyncOpenSearchHandler(oss, index, replicationJobId);
            DbResultSetToJsonConverter dbResultSetToJsonConverter = replicationJob.createDbResultSetToJsonConverter(oss);

            dbHandler = new TailSyncDatabaseHandler(databaseManager, replicationJob.getSource().getDataSourceName(), replicationJobId);
            dbHandler.initVamWorkaround(replicationJob.getSettings().getVamOrganizationId());
            dbHandler.initSelectByIdPreparedStatement(dbTable, dbIdColumnNames);
            dbHandler.initSelectByRangePreparedStatements(dbTable, blockSize, dbIdColumnNames, dbLastUpdateColumnName);

            final Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, index);
            PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, percolatorsFromIndex);

            // determine the start timestamp from the database and the replication job
            Timestamp startTimestamp = dbHandler.evaluateStartTimestamp(dbTable, dbLastUpdateColumnName, dbLastUpdateColumnTimeZoneCalendar, replicationJob);
            // A null or empty relative start date means the sync starts at the evaluated start
            // timestamp.
            Timestamp relativeStartTimestamp = StringUtil.isNullOrEmpty(relativeStartDate) ? null : new Timestamp(DateUtil.getDateForRelativeValue(relativeStartDate).getTime());
            Timestamp endTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(relativeEndDate).getTime());
            // The relative start can only narrow the range. It is dropped if it lies after the end
            // or before the start evaluated from the database, and the run then begins at
            // startTimestamp.
            if (relativeStartTimestamp != null && relativeStartTimestamp.after(endTimestamp)) {
                LOG.warning(replicationJobId + ": The relative start date (" + relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is after the relative end date (" + relativeEndDate + " = " + endTimestamp + ") and that makes no sense.");
                relativeStartTimestamp = null;
            }
            if (relativeStartTimestamp != null && relativeStartTimestamp.before(startTimestamp)) {
                LOG.warning(replicationJobId + ": The relative start date (" + relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is before the evaluated start time (" + startTimestamp + ")");
                relativeStartTimestamp = null;
            }

            // get timestamps for the end date
            Timestamp endTimestampFromReplication = replicationJob.getLastUpdateTimestamp();
            if (endTimestampFromReplication != null && endTimestampFromReplication.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplication.getTime());
            }
            Timestamp endTimestampFromReplicationRestart = replicationJob.getLastUpdateTimestampOnRestart();
            if (endTimestampFromReplicationRestart != null && endTimestampFromReplicationRestart.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplicationRestart.getTime());
            }
            // endTimestamp is always non-null here because it is built at 179. Maximizing the
            // nanos lets the clamped upper limit at 268 carry the same nanos, which the equality
            // test at 313 relies on.
            if (endTimestamp != null) {
                endTimestamp = DateUtil.cloneTimestampAndMaximizeNanos(endTimestamp);
            }

            // get the timestamp until we delete missing documents in the index
            final Timestamp deleteOlderThanTimestamp;
            // Without a relative delete date, the delete bound equals the sync start, so nothing
            // older than the processed range stays in the index.
            if (StringUtil.isNullOrEmpty(relativeDeleteOlderThanDate)) {
                LOG.info(replicationJobId + ": The relative delete older than date is not given, using the 'startTimestamp' to delete older documents.");
                deleteOlderThanTimestamp = new Timestamp(startTimestamp.getTime());
            } else {
                deleteOlderThanTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(relativeDeleteOlderThanDate).getTime());
                LOG.info(replicationJobId + ": Using the given relative delete older than date (" + relativeDeleteOlderThanDate + " = " + deleteOlderThanTimestamp + ") to delete older documents.");
            }
            // These checks only warn. Starting the sync before the delete bound means rows in
            // between, whose documents were just deleted at 223, come back as "missing" and are
            // indexed again.
            if (relativeStartTimestamp != null) {
                if (relativeStartTimestamp.before(deleteOlderThanTimestamp)) {
                    LOG.warning(replicationJobId + ": The relative sync start date (" + relativeStartDate + " = " + relativeStartTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");
                }
            } else {
                if (startTimestamp.before(deleteOlderThanTimestamp)) {
                    LOG.warning(replicationJobId + ": The sync start date (" + startTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");
                }
            }
            LOG.info(replicationJobId + ": startTimestamp=" + startTimestamp + ", relativeStartTimestamp=" + relativeStartTimestamp + " (" + relativeStartDate + "), endTimestamp=" + endTimestamp + ", deleteOlderThanTimestamp=" + deleteOlderThanTimestamp);

            // delete all documents older than the determined timestamp
            osHandler.deleteDocumentsOlderThan(dbLastUpdateColumnName, deleteOlderThanTimestamp);

            BulkProcessor.Listener listener = new BulkProcessor.Listener() {
                @Override
                public void beforeBulk(long executionId, BulkRequest request) {}

                // Exceptions are caught and logged so that a failure in recording the IDs does not
                // break the bulk callback chain.
                @Override
                public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                    try {
                        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(response);
                    } catch (Throwable ex) {
                        LOG.log(Level.SEVERE, replicationJobId + ": Failed to keep the database IDs", ex);
                    }
                }

                // Failed bulk requests are only logged. They do not change the error count or stop
                // the run.
                @Override
                public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                    LOG.log(Level.SEVERE, replicationJobId + ": After bulk failed.", failure);
                }
            };

            // initialize the bulk processor
            BulkProcessor bulkProcessor = BulkProcessor.builder((bulkRequest, bulkResponseActionListener) -> oss.getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, bulkResponseActionListener), listener)
                    .setBulkActions(10000)
                    .setBulkSize(new ByteSizeValue(10, ByteSizeUnit.MB))
                    .setFlushInterval(TimeValue.timeValueSeconds(5))
                    .setConcurrentRequests(1)
                    .build();

            // start from the earliest date
            Timestamp lowerDateLimit = (relativeStartTimestamp != null ? new Timestamp(relativeStartTimestamp.getTime()) : new Timestamp(startTimestamp.getTime()));
            while (true) {
                // stop if the job got interrupted
                if (isCancelled()) {
                    LOG.info(replicationJobId + ": Tail sync stopped by context");
                    break;
                }
                long tailSyncBlockStartTimestamp = System.currentTimeMillis();

                // determine the upper date limit based on the given lower date limit and the block day range
                Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(blockDayRange, lowerDateLimit);
                upperDateLimit = DateUtil.cloneTimestampAndMaximizeNanos(upperDateLimit);

                // don't "tail sync" newer documents than the given end date
                if (upperDateLimit.after(endTimestamp)) {
                    upperDateLimit = DateUtil.cloneTimestampWithNanos(endTimestamp);
                }

                LOG.info(replicationJobId + ": Processing date range: " + lowerDateLimit + " <-> " + upperDateLimit);

                // get the data from the database
                GetDataResult dbResult = dbHandler.getRecordData(dbIdColumnNames, dbLastUpdateColumnName, dbLastUpdateColumnTimeZoneCalendar, lowerDateLimit, upperDateLimit);
                // A failure from either side ends the whole run. It is handled by the catch blocks
                // below, which increase the error count, and blocks not yet processed are not
                // synced.
                if (dbResult.getThrowable() != null) {
                    throw dbResult.getThrowable();
                }

                // get the corresponding data from the index
                GetDataResult openSearchResult = osHandler.getRecordData(dbIdColumnNames, dbLastUpdateColumnName, lowerDateLimit, upperDateLimit);
                if (openSearchResult.getThrowable() != null) {
                    throw openSearchResult.getThrowable();
                }

                Map<String, RecordData> dbRecordDatas = dbResult.getData();
                Map<String, RecordData> openSearchRecordDatas = openSearchResult.getData();

                // Records are matched by record ID. For example, DB IDs {A,B,C} and index IDs
                // {B,C,D}, with C's last-update millis differing, give missing=[A], updated=[C],
                // deleted=[D].
                List<RecordData> missingDatabaseRecords = evaluateMissingDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                List<RecordData> updatedDatabaseRecords = evaluateUpdatedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                List<RecordData> deletedDatabaseRecords = evaluateDeletedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);

                amountMissingDatabaseRecords += missingDatabaseRecords.size();
                amountUpdatedDatabaseRecords += updatedDatabaseRecords.size();
                amountDeletedDatabaseRecords += deletedDatabaseRecords.size();

                // add new data to opensearch
                if (!missingDatabaseRecords.isEmpty()) {
                    // Missing and updated records take the same path: each is read again by ID and
                    // indexed under its record ID, which overwrites any existing document.
                    addDatabaseRecordsToOpenSearch(missingDatabaseRecords, dbHandler, dbResultSetToJsonConverter, dbIdColumnNames, oss, bulkProcessor);
                }

                // update data in opensearch
                if (!updatedDatabaseRecords.isEmpty()) {
                    addDatabaseRecordsToOpenSearch(updatedDatabaseRecords, dbHandler, dbResultSetToJsonConverter, dbIdColumnNames, oss, bulkProcessor);
                }

                // delete no longer existing documents
                if (!deletedDatabaseRecords.isEmpty()) {
                    deleteNoLongerExistingOpenSearchRecords(deletedDatabaseRecords, bulkProcessor);
                }

                LOG.info(replicationJobId + ": Tail sync date range (" + lowerDateLimit + " <-> " + upperDateLimit + ") block done [new:" + missingDatabaseRecords.size() + ",updated:" + updatedDatabaseRecords.size() + ",deleted:" + deletedDatabaseRecords.size() + "] in " + (System.currentTimeMillis() - tailSyncBlockStartTimestamp) / (float) 1000 + " seconds");

                // Timestamp.equals compares nanos as well, so the loop ends only once
                // upperDateLimit has been clamped to endTimestamp, or its maximized value matches
                // endTimestamp exactly. The cancel check and this check are the only ways out of
                // the loop; a thrown error also leaves it.
                if (upperDateLimit.equals(endTimestamp)) {
                    LOG.info(replicationJobId + ": We reached the end");
                    break;
                }

                // move the block for the next run
                lowerDateLimit = new Timestamp(upperDateLimit.getTime());
            }

            // Wait for all documents from the sync to finish
            bulkProcessor.awaitClose(5, TimeUnit.MINUTES);

            // execute the percolators at the end
            percolatorsProcessor.process();

            LOG.info(replicationJobId + ": Tail sync done [new:" + amountMissingDatabaseRecords + ",updated:" + amountUpdatedDatabaseRecords + ",deleted:" + amountDeletedDatabaseRecords + "] in " + (System.currentTimeMillis() - tailSyncStartTimestamp) / (float) 1000 + " seconds");

            if (callback != null) {
                callback.onFinished("tailsync", replicationJob, percolatorsProcessor);
            }
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, replicationJobId + ": OpenSearch related error: " + ex.getLocalizedMessage(), ex);
        } catch (Exception ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, replicationJobId + ": " + ex.getLocalizedMessage(), ex);
        } catch (Throwable ex) {
            // This should never happen.
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, replicationJobId + ": Unexpected Throwable!", ex);
        } finally {
            if (osHandler != null) {
                osHandler.destroy();
            }
            if (dbHandler != null) {
                dbHandler.destroy();
            }
            tailSync.setRunning(false);
            tailSync.setLastRunEnd(new Date());
            tailSync.addTailSyncLastRunRecords(amountMissingDatabaseRecords, amountUpdatedDatabaseRecords, amountDeletedDatabaseRecords);
        }
    }

    /**
     * Check if there are documents missing in the index.
     */
    private List<RecordData> evaluateMissingDatabaseRecords(Map<String, RecordData> dbRecordDatas, Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();
        dbRecordDatas.forEach((dbRecordId, dbRecordData) -> {
            if (!openSearchRecordDatas.containsKey(dbRecordId)) {
                result.add(dbRecordData);
            }
        });
        return result;
    }

    /**
     * Check if there are documents that need to be updated in the index.
     */
    private List<RecordData> evaluateUpdatedDatabaseRecords(Map<String, RecordData> dbRecordDatas, Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();
        dbRecordDatas.forEach((dbRecordId, dbRecordData) -> {
            RecordData openSearchRecordData = openSearchRecordDatas.get(dbRecordId);
            if (openSearchRecordData != null) {
                if (dbRecordData.getLastUpdateDate().getTime() != openSearchRecordData.getLastUpdateDate().getTime()) {
                    result.add(dbRecordData);
                }
            }
        });
        return result;
    }

    /**
     * Check if there are documents that need to be deleted from the index.
     */
    private List<RecordData> evaluateDeletedDatabaseRecords(Map<String, RecordData> dbRecordDatas, Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();
        openSearchRecordDatas.forEach((openSearchRecordId, openSearchRecordData) -> {
            if (!dbRecordDatas.containsKey(openSearchRecordId)) {
                result.add(openSearchRecordData);
            }
        });
        return result;
    }

    /**
     * Add the given records from the database to the index.
     */
    private void addDatabaseRecordsToOpenSearch(List<RecordData> databaseRecords, TailSyncDatabaseHandler dbHandler, DbResultSetToJsonConverter dbResultSetToJsonConverter, String[] idColumnNames, OpenSearchService oss, BulkProcessor bulkProcessor) throws SQLException, IOException, OpenSearchRelatedException, ServiceNotFoundException {
        LOG.info(replicationJobId + ": addDatabaseRecordsToOpenSearch databaseRecords=..., dbHandler=..., dbResultSetToJsonConverter=..., idColumnNames=..., oss=..., bulkProcessor=...");
        for (RecordData recordData : databaseRecords) {
            try (ResultSet rs = dbHandler.getDatabaseRecordByID(idColumnNames, recordData)) {
                // it should only be one line
                // otherwise the defined id field is not correct
                if (rs.next()) {
                    XContentBuilder source = dbResultSetToJsonConverter.resultToJsonObject(rs, syncFiles, unzipSyncedFiles, dbDateFieldColumnsTimeZoneCalendar, dbLastUpdateColumnName, dbLastUpdateColumnTimeZoneCalendar);
                    IndexRequest indexRequest = new IndexRequest()
                            .index(index)
                            .id(recordData.getRecordId())
                            .source(source);

                    // configure pipeline to convert file(s)
                    if (syncFiles) {
                        indexRequest.setPipeline(oss.getAttachmentsPipelineName(index));
                    }
                    bulkProcessor.add(indexRequest);
                }
            }
        }
    }

    /**
     * Delete the records from the index that are no longer present in the database.
     */
    private void deleteNoLongerExistingOpenSearchRecords(List<RecordData> deletedDatabaseRecords, BulkProcessor bulkProcessor) {
        LOG.info(replicationJobId + ": deleteNoLongerExistingOpenSearchRecords deletedDatabaseRecords=..., bulkProcessor=...");
        for (RecordData deletedDatabaseRecord : deletedDatabaseRecords) {
            bulkProcessor.add(new DeleteRequest(index).id(deletedDatabaseRecord.getRecordId()));
        }
    }
}

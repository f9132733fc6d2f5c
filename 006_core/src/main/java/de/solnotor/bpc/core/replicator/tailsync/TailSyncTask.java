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
import java.util.HashMap;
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
 * Quartz job that compares the records of the replication source table with the documents of the target index,
 * date range block by date range block, and adds missing, re-indexes updated and deletes no longer existing documents.
 * Before the sync starts, documents older than the evaluated delete date are removed from the index.
 * @see ReplicationJob
 */
public class TailSyncTask implements InterruptableJob {

    private static final Logger LOG = Logger.getLogger(TailSyncTask.class.getName());

    private ReplicationJob replicationJob;
    private ReplicationJobCallback callback;
    private String replicationJobId;
    private String dbSourceTable;
    private String dbSourceTimeZoneId;
    private String[] dbIdColumnNames;
    private String dbLastUpdateColumnName;
    private String dbLastUpdateColumnTimeZoneId;
    private String index;

    private boolean syncFiles;
    private boolean unzipSyncedFiles;
    private int blockSize;
    private int blockDayRange;
    private String relativeStartDate;
    private String relativeEndDate;
    private String relativeDeleteOlderThanDate;
    private boolean cancelled = false;

    private void setReplicationJob(ReplicationJob replicationJob) {
        this.replicationJob = replicationJob;
        this.replicationJobId = replicationJob.getId();
        this.syncFiles = replicationJob.getSettings().isSyncFiles();
        this.unzipSyncedFiles = replicationJob.getSettings().isUnzipSyncedFiles();
        this.dbSourceTable = replicationJob.getSource().getTable();
        this.dbSourceTimeZoneId = replicationJob.getSource().getTimeZoneId();
        this.dbIdColumnNames = replicationJob.getSource().getIdColumns();
        this.dbLastUpdateColumnName = replicationJob.getSource().getLastUpdateTimestampColumn();
        this.dbLastUpdateColumnTimeZoneId = replicationJob.getSource().getLastUpdateTimestampColumnTimeZoneId();
        this.index = replicationJob.getTarget().getIndex();
        this.blockSize = replicationJob.getTailSync().getBlockSize();
        this.blockDayRange = replicationJob.getTailSync().getBlockDayRange();
        this.relativeStartDate = replicationJob.getTailSync().getRelativeStartDate();
        this.relativeEndDate = replicationJob.getTailSync().getRelativeEndDate();
        this.relativeDeleteOlderThanDate = replicationJob.getTailSync().getRelativeDeleteOlderThanDate();
    }

    private void setCallback(ReplicationJobCallback callback) {
        this.callback = callback;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOG.info(this.replicationJobId + ": interrupt");
        cancelled = true;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // The job data map must hold "replicationJob". The settings are copied from it on each
        // execution, so changes take effect on the next run.
        this.setReplicationJob((ReplicationJob) jobDataMap.get("replicationJob"));
        this.setCallback((ReplicationJobCallback) jobDataMap.get("callback"));
        LOG.info(this.replicationJobId + ": execute context=" + context);

        final BundleContext bundleContext = FrameworkUtil.getBundle(TailSyncTask.class).getBundleContext();

        TailSync tailSync = replicationJob.getTailSync();

        // Only one run per job is allowed at a time. The flag is cleared in the finally block,
        // which also runs on the early return inside the try.
        if(tailSync.isRunning()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. There is already a running task.");
            return;
        } else if(!replicationJob.isEnabled()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. The related replication job is disabled.");
            return;
        } else if(!tailSync.isEnabled()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. It is disabled.");
            return;
        }

        // This is set before the try, so every path past the checks above reaches the finally
        // block that resets it. The run count goes up even if the index turns out to be missing
        // below.
        tailSync.setRunning(true);
        tailSync.setLastRunStart(new Date());
        tailSync.setLastRunEnd(null);
        tailSync.increaseRunCount();
        final long tailSyncStartTimestamp = System.currentTimeMillis();
        long amountMissingDatabaseRecords = 0;
        long amountUpdatedDatabaseRecords = 0;
        long amountDeletedDatabaseRecords = 0;

        TailSyncOpenSearchHandler osHandler = null;
        TailSyncDatabaseHandler dbHandler = null;

        BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);

        // The service trackers are closed when the try body ends, before the catch and finally
        // blocks run.
        try(databaseManagerTracker; percolatorsManagerTracker; openSearchServiceTracker) {
            final DatabaseManager databaseManager = databaseManagerTracker.getService();
            final PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
            final OpenSearchService oss = openSearchServiceTracker.getService();

            // Returning here still passes through finally: running is cleared, the end date is set
            // and zero counts are recorded.
            if(!oss.existsIndex(index)) {
                LOG.info(this.replicationJobId + ": Nothing to do, the target index " + index + " does not exist. Regular replication must run first.");
                return;
            }

            osHandler = new TailSyncOpenSearchHandler(oss, index, this.replicationJobId);
            DbResultSetToJsonConverter dbResultSetToJsonConverter = replicationJob.createDbResultSetToJsonConverter(oss);

            dbHandler = new TailSyncDatabaseHandler(databaseManager, replicationJob.getSource().getDataSourceName(), this.replicationJobId);
            dbHandler.initVamWorkaround(replicationJob.getSettings().getVamOrganizationId());
            dbHandler.initSelectByIdPreparedStatement(dbSourceTable, dbIdColumnNames);
            dbHandler.initSelectByRangePreparedStatements(dbSourceTable, blockSize, dbIdColumnNames, dbLastUpdateColumnName);

            Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, index);
            PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, percolatorsFromIndex);

            Timestamp startTimestamp = dbHandler.evaluateStartTimestamp(dbSourceTable, dbLastUpdateColumnName, replicationJob);
            Timestamp relativeStartTimestamp = StringUtil.isNullOrEmpty(relativeStartDate) ? null : new Timestamp(DateUtil.getDateForRelativeValue(relativeStartDate).getTime());
            Timestamp endTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(relativeEndDate).getTime());

            // In both cases the relative start is dropped and the loop starts at the evaluated
            // start timestamp instead.
            if(relativeStartTimestamp != null && relativeStartTimestamp.after(endTimestamp)) {
                LOG.warning(this.replicationJobId + ": The relative start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is after the relative end date (" + this.relativeEndDate + " = " + endTimestamp + ") and that makes no sense.");
                relativeStartTimestamp = null;
            }

            if(relativeStartTimestamp != null && relativeStartTimestamp.before(startTimestamp)) {
                LOG.warning(this.replicationJobId + ": The relative start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is before the evaluated start time (" + startTimestamp + ")");
                relativeStartTimestamp = null;
            }

            // a later last update timestamp of the replication extends the end timestamp
            Timestamp endTimestampFromReplication = replicationJob.getLastUpdateTimestamp();
            // Extending the end past the relative end date lets the sync cover records up to the
            // replication's last update timestamp, including the value kept from a restart.
            if(endTimestampFromReplication != null && endTimestampFromReplication.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplication.getTime());
            }

            Timestamp endTimestampFromReplicationRestart = replicationJob.getLastUpdateTimestampOnRestart();
            if(endTimestampFromReplicationRestart != null && endTimestampFromReplicationRestart.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplicationRestart.getTime());
            }

            // set the nanos of the end timestamp to the max value
            if (endTimestamp != null) {
                // endTimestamp is never null here. Maximizing the nanos lets the final block reach
                // the end of its last millisecond and gives the exit check in the loop a nanos
                // value to match.
                endTimestamp = DateUtil.cloneTimestampAndMaximizeNanos(endTimestamp);
            }

            Timestamp deleteOlderThanTimestamp;
            if (StringUtil.isNullOrEmpty(relativeDeleteOlderThanDate)) {
                LOG.info(this.replicationJobId + ": The relative delete older than date is not given, using the 'startTimestamp' to delete older documents.");
                // Without a relative delete date, documents older than the evaluated start are
                // removed. This matches the range the loop covers when no relative start is used.
                deleteOlderThanTimestamp = new Timestamp(startTimestamp.getTime());
            } else {
                deleteOlderThanTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(relativeDeleteOlderThanDate).getTime());
                LOG.info(this.replicationJobId + ": Using the given relative delete older than date (" + relativeDeleteOlderThanDate + " = " + deleteOlderThanTimestamp + ") to delete older documents.");
            }

            // This only warns; neither timestamp is changed.
            if (relativeStartTimestamp != null) {
                if (relativeStartTimestamp.before(deleteOlderThanTimestamp)) {
                    LOG.warning(this.replicationJobId + ": The relative sync start date (" + relativeStartDate + " = " + relativeStartTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");
                }
            } else {
                if (startTimestamp.before(deleteOlderThanTimestamp)) {
                    LOG.warning(this.replicationJobId + ": The sync start date (" + startTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");
                }
            }

            LOG.info(this.replicationJobId + ": startTimestamp=" + startTimestamp + ", relativeStartTimestamp=" + relativeStartTimestamp + " (" + relativeStartDate + "), endTimestamp=" + endTimestamp + ", deleteOlderThanTimestamp=" + deleteOlderThanTimestamp);

            // This runs before the block loop. If the sync start lies before this date, the
            // documents between the two are deleted here and then found missing and re-indexed by
            // the loop, which is what the warnings above report.
            osHandler.deleteDocumentsOlderThan(dbLastUpdateColumnName, deleteOlderThanTimestamp);

            final BulkProcessor.Listener listener = new BulkProcessor.Listener() {

                @Override
                public void beforeBulk(long executionId, BulkRequest request) {
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                    try {
                        // This collects the database IDs of each bulk for
                        // percolatorsProcessor.process(). The catch keeps a failure here from
                        // escaping the listener.
                        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(response);
                    } catch (Throwable ex) {
                        LOG.log(Level.SEVERE, replicationJobId + ": Failed to keep the database IDs", ex);
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                    // A failed bulk is only logged. It is not retried and does not raise the tail
                    // sync error count.
                    LOG.log(Level.SEVERE, TailSyncTask.this.replicationJobId + ": After bulk failed.", failure);
                }
            };

            BulkProcessor bulkProcessor = BulkProcessor.builder(
                    (request, bulkListener) -> oss.getClient().bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
                    listener)
                    .setBulkActions(10000)
                    .setBulkSize(new ByteSizeValue(10L, ByteSizeUnit.MB))
                    .setFlushInterval(TimeValue.timeValueSeconds(5L))
                    .setConcurrentRequests(1)
                    .build();

            Timestamp lowerDateLimit = relativeStartTimestamp != null
                    ? new Timestamp(relativeStartTimestamp.getTime())
                    : new Timestamp(startTimestamp.getTime());

            while(true) {
                // Cancellation is checked only here, so a block already started runs to its end,
                // and queued requests are still flushed by awaitClose below.
                if(isCancelled()) {
                    LOG.info(this.replicationJobId + ": Tail sync stopped by context");
                    break;
                }

                final long tailSyncBlockStartTimestamp = System.currentTimeMillis();
                // For example, with blockDayRange 7 and a lower limit at day 0, the upper limit is
                // day 7 with maximized nanos. It is cut back to endTimestamp if it lies beyond it.
                Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(blockDayRange, lowerDateLimit);
                upperDateLimit = DateUtil.cloneTimestampAndMaximizeNanos(upperDateLimit);
                if(upperDateLimit.after(endTimestamp)) {
                    upperDateLimit = DateUtil.cloneTimestampWithNanos(endTimestamp);
                }

                LOG.info(this.replicationJobId + ": Processing date range: " + lowerDateLimit + " <-> " + upperDateLimit);

                GetDataResult dbResult = dbHandler.getRecordData(dbIdColumnNames, dbLastUpdateColumnName, lowerDateLimit, upperDateLimit);
                // The handlers hand errors back instead of throwing them. Rethrowing ends the loop
                // and lands in the catch blocks below, which count the error.
                if(dbResult.getThrowable() != null) {
                    throw dbResult.getThrowable();
                }

                GetDataResult openSearchResult = osHandler.getRecordData(dbIdColumnNames, dbLastUpdateColumnName, lowerDateLimit, upperDateLimit);
                if(openSearchResult.getThrowable() != null) {
                    throw openSearchResult.getThrowable();
                }

                HashMap<String, RecordData> dbRecordDatas = dbResult.getData();
                HashMap<String, RecordData> openSearchRecordDatas = openSearchResult.getData();

                // new, updated and deleted records compared between the database and the index
                ArrayList<RecordData> missingDatabaseRecords = evaluateMissingDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                ArrayList<RecordData> updatedDatabaseRecords = evaluateUpdatedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                ArrayList<RecordData> deletedDatabaseRecords = evaluateDeletedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);

                // Counts are added before the requests are sent, so they reflect differences
                // found, not documents written. On failure, the finally block records the totals
                // of the blocks reached so far.
                amountMissingDatabaseRecords += missingDatabaseRecords.size();
                amountUpdatedDatabaseRecords += updatedDatabaseRecords.size();
                amountDeletedDatabaseRecords += deletedDatabaseRecords.size();

                if(!missingDatabaseRecords.isEmpty()) {
                    addDatabaseRecordsToOpenSearch(missingDatabaseRecords, dbHandler, dbResultSetToJsonConverter, dbIdColumnNames, oss, bulkProcessor);
                }
                if(!updatedDatabaseRecords.isEmpty()) {
                    addDatabaseRecordsToOpenSearch(updatedDatabaseRecords, dbHandler, dbResultSetToJsonConverter, dbIdColumnNames, oss, bulkProcessor);
                }

                // A record whose last update moved into a later block appears here as deleted and
                // later as missing. Its delete is added to the same processor before its index
                // request, so it ends up re-indexed.
                if(!deletedDatabaseRecords.isEmpty()) {
                    deleteNoLongerExistingOpenSearchRecords(deletedDatabaseRecords, bulkProcessor);
                }

                LOG.info(this.replicationJobId + ": Tail sync date range (" + lowerDateLimit + " <-> " + upperDateLimit + ") block done "
                        + "[new:" + missingDatabaseRecords.size() + ",updated:" + updatedDatabaseRecords.size() + ",deleted:" + deletedDatabaseRecords.size() + "] "
                        + "in " + ((System.currentTimeMillis() - tailSyncBlockStartTimestamp) / 1000.0f) + " seconds");

                // Timestamp.equals compares the nanos too. The loop only ends when the upper limit
                // is the clamped copy of endTimestamp or lands on it exactly, and both carry
                // maximized nanos.
                if(upperDateLimit.equals(endTimestamp)) {
                    LOG.info(this.replicationJobId + ": We reached the end");
                    break;
                }

                // The next lower limit is the previous upper limit cut to whole milliseconds,
                // since new Timestamp(long) drops the sub-millisecond nanos. Each range therefore
                // starts at or just before the point where the previous one ended, so no gap opens
                // between blocks.
                lowerDateLimit = new Timestamp(upperDateLimit.getTime()); // set next lower date
            }

            // This must stay before process(), which uses the IDs collected in afterBulk. Pending
            // requests are flushed and waited for up to five minutes.
            bulkProcessor.awaitClose(5L, TimeUnit.MINUTES);
            percolatorsProcessor.process();

            LOG.info(this.replicationJobId + ": Tail sync done "
                    + "[new:" + amountMissingDatabaseRecords + ",updated:" + amountUpdatedDatabaseRecords + ",deleted:" + amountDeletedDatabaseRecords + "] "
                    + "in " + ((System.currentTimeMillis() - tailSyncStartTimestamp) / 1000.0f) + " seconds");

            if(callback != null) {
                callback.onFinished("tailsync", replicationJob, percolatorsProcessor);
            }
        } catch(IOException | OpenSearchException | OpenSearchRelatedException ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, this.replicationJobId + ": OpenSearch related error: " + ex.getLocalizedMessage(), ex);
        } catch(Exception ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, this.replicationJobId + ": " + ex.getLocalizedMessage(), ex);
        } catch(Throwable ex) {
            tailSync.increaseErrorCount();
            LOG.log(Level.SEVERE, this.replicationJobId + ": Unexpected Throwable!", ex);
        } finally {
            // The handlers are still null if the run ended before they were created.
            if(osHandler != null) {
                osHandler.destroy();
            }
            if(dbHandler != null) {
                dbHandler.destroy();
            }

            tailSync.setRunning(false);
            tailSync.setLastRunEnd(new Date());
            // Counts are recorded on every path, including failures.
            tailSync.addTailSyncLastRunRecords(amountMissingDatabaseRecords, amountUpdatedDatabaseRecords, amountDeletedDatabaseRecords);
        }
    }

    /**
     * These are records in the database range whose ID has no document in the index range; they
     * get indexed.
     */
    private ArrayList<RecordData> evaluateMissingDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> openSearchRecordDatas) {
        ArrayList<RecordData> result = new ArrayList<>();

        for(Map.Entry<String, RecordData> entry : dbRecordDatas.entrySet()) {
            if(!openSearchRecordDatas.containsKey(entry.getKey())) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * These are records present on both sides whose last update differs in milliseconds, in either
     * direction; the database record is re-indexed. Nanos below the millisecond are not compared.
     */
    private ArrayList<RecordData> evaluateUpdatedDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> openSearchRecordDatas) {
        ArrayList<RecordData> result = new ArrayList<>();

        for(Map.Entry<String, RecordData> entry : dbRecordDatas.entrySet()) {
            RecordData openSearchRecordData = openSearchRecordDatas.get(entry.getKey());
            if(openSearchRecordData != null) {
                RecordData dbRecordData = entry.getValue();
                if(dbRecordData.getLastUpdateDate().getTime() != openSearchRecordData.getLastUpdateDate().getTime()) {
                    result.add(dbRecordData);
                }
            }
        }

        return result;
    }

    /**
     * These are documents in the index range whose ID has no database record in the same range;
     * they get deleted from the index.
     */
    private ArrayList<RecordData> evaluateDeletedDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> openSearchRecordDatas) {
        ArrayList<RecordData> result = new ArrayList<>();

        for(Map.Entry<String, RecordData> entry : openSearchRecordDatas.entrySet()) {
            if(!dbRecordDatas.containsKey(entry.getKey())) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Each row is read again by its ID to build the full document. If the row no longer exists,
     * nothing is queued for it.
     */
    private void addDatabaseRecordsToOpenSearch(ArrayList<RecordData> databaseRecords, TailSyncDatabaseHandler dbHandler, DbResultSetToJsonConverter dbResultSetToJsonConverter,
                                                String[] idColumnNames, OpenSearchService oss, BulkProcessor bulkProcessor) throws SQLException, IOException, OpenSearchRelatedException, ServiceNotFoundException{
        LOG.info(this.replicationJobId + ": addDatabaseRecordsToOpenSearch databaseRecords=..., dbHandler=..., dbResultSetToJsonConverter=..., idColumnNames=..., oss=..., bulkProcessor=...");
        // Two calendars are needed because general date columns and the last update column can use
        // different time zones.
        Calendar generalDateFieldColumnCalendar = DateUtil.getCalendar(this.dbSourceTimeZoneId);
        Calendar lastUpdateTimestampColumnCalendar = DateUtil.getCalendar(this.dbLastUpdateColumnTimeZoneId);

        for(RecordData recordData : databaseRecords) {
            try(ResultSet rs = dbHandler.getDatabaseRecordByID(idColumnNames, recordData)) {
                if (rs.next()) {
                    XContentBuilder source = dbResultSetToJsonConverter.resultToJsonObject(rs, syncFiles, unzipSyncedFiles,
                            generalDateFieldColumnCalendar, this.dbLastUpdateColumnName, lastUpdateTimestampColumnCalendar);
                    // The document ID is the record ID, so indexing replaces any existing document
                    // for that record.
                    IndexRequest indexRequest = new IndexRequest()
                            .index(this.index)
                            .id(recordData.getRecordId())
                            .source(source);

                    if(this.syncFiles) {
                        // With file sync on, documents pass through the index's attachments
                        // pipeline.
                        indexRequest.setPipeline(oss.getAttachmentsPipelineName(this.index));
                    }

                    bulkProcessor.add(indexRequest);
                }
            }
        }
    }

    private void deleteNoLongerExistingOpenSearchRecords(ArrayList<RecordData> deletedDatabaseRecords, BulkProcessor bulkProcessor) {
        LOG.info(this.replicationJobId + ": deleteNoLongerExistingOpenSearchRecords deletedDatabaseRecords=..., bulkProcessor=...");
        for(RecordData deletedDatabaseRecord : deletedDatabaseRecords) {
            bulkProcessor.add(new DeleteRequest(index)
                    .id(deletedDatabaseRecord.getRecordId()));

        }
    }

}

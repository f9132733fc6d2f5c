package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckResult;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;

import java.sql.Timestamp;

/**
 * One replication job, the settings of one instance of the module replication, and the state of
 * its runs: the newest last update it replicated, the newest one the index had when the job
 * started, whether it has caught up with the table, the error of its last run and the counts of
 * its last consistency check.
 */
public class ReplicationJob {

    public static final String ENABLED_FIELD = "replicationEnabled";

    private final String id;
    private final boolean enabled;
    private final ReplicationSource source;
    private final ReplicationTarget target;
    private final ReplicationJobSettings settings;
    private final TailSync tailSync;

    private volatile Timestamp lastUpdateTimestamp;
    private volatile Timestamp lastUpdateTimestampOnRestart;
    private volatile boolean replicatingLatestRecords;
    private volatile String lastError;
    private volatile ConsistencyCheckResult consistencyCheckResult;

    public ReplicationJob(String id, ModuleConfiguration jobConfig) {
        this.id = id;
        this.enabled = jobConfig.getSettingValue(ENABLED_FIELD).asBoolean(true);
        this.source = new ReplicationSource(jobConfig);
        this.target = new ReplicationTarget(jobConfig.getSettingValue(ReplicationTarget.TARGET_INDEX_FIELD).asString(null));
        this.settings = new ReplicationJobSettings(jobConfig);
        this.tailSync = new TailSync(jobConfig);
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ReplicationSource getSource() {
        return source;
    }

    public ReplicationTarget getTarget() {
        return target;
    }

    public ReplicationJobSettings getSettings() {
        return settings;
    }

    public TailSync getTailSync() {
        return tailSync;
    }

    public DbResultSetToJsonConverter createDbResultSetToJsonConverter(DatabaseProduct.Identifier databaseProduct, OpenSearchService oss) {
        return new DbResultSetToJsonConverter(databaseProduct, oss);
    }

    /**
     * The newest last update replicated since the job started; null before its first row.
     */
    public Timestamp getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(Timestamp lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * The newest last update in the index when the job started; null for an empty or missing index.
     */
    public Timestamp getLastUpdateTimestampOnRestart() {
        return lastUpdateTimestampOnRestart;
    }

    public void setLastUpdateTimestampOnRestart(Timestamp lastUpdateTimestampOnRestart) {
        this.lastUpdateTimestampOnRestart = lastUpdateTimestampOnRestart;
    }

    /**
     * Whether a run has read every row up to the newest, so only new rows are left to replicate.
     */
    public boolean isReplicatingLatestRecords() {
        return replicatingLatestRecords;
    }

    public void setReplicatingLatestRecords(boolean replicatingLatestRecords) {
        this.replicatingLatestRecords = replicatingLatestRecords;
    }

    /**
     * The error that ended the last replication run; null when it succeeded.
     */
    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * The counts of the consistency check after the last tail sync; null before one.
     */
    public ConsistencyCheckResult getConsistencyCheckResult() {
        return consistencyCheckResult;
    }

    public void setConsistencyCheckResult(ConsistencyCheckResult consistencyCheckResult) {
        this.consistencyCheckResult = consistencyCheckResult;
    }

    @Override
    public String toString() {
        return "ReplicationJob{id='" + id + "', enabled=" + enabled + ", source=" + source + ", target=" + target
                + ", settings=" + settings + ", tailSync=" + tailSync + "}";
    }
}

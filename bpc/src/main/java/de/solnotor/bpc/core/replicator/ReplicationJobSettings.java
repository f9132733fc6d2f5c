package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * The general settings of a replication job: the first last update it replicates, how often it
 * looks for new rows, and whether file columns are synced through the attachments pipeline.
 */
public class ReplicationJobSettings {

    public static final String REPLICATION_START_DATE_FIELD = "replicationStartDate";
    public static final String REPLICATION_INTERVAL_SECONDS_FIELD = "replicationIntervalSeconds";
    public static final String SYNC_FILES_FIELD = "syncFiles";
    public static final String UNZIP_SYNCED_FILES_FIELD = "unzipSyncedFiles";
    public static final String VAM_ORGANIZATION_ID_FIELD = "vamOrganizationId";

    private final String replicationStartDate;
    private final int replicationIntervalSeconds;
    private final boolean syncFiles;
    private final boolean unzipSyncedFiles;
    private final String vamOrganizationId;

    public ReplicationJobSettings(ModuleConfiguration jobConfig) {
        replicationStartDate = jobConfig.getSettingValue(REPLICATION_START_DATE_FIELD).asString("");
        replicationIntervalSeconds = Math.max(1, jobConfig.getSettingValue(REPLICATION_INTERVAL_SECONDS_FIELD).asInt(60));
        syncFiles = jobConfig.getSettingValue(SYNC_FILES_FIELD).asBoolean(false);
        unzipSyncedFiles = jobConfig.getSettingValue(UNZIP_SYNCED_FILES_FIELD).asBoolean(false);
        String organizationId = jobConfig.getSettingValue(VAM_ORGANIZATION_ID_FIELD).asString("");
        vamOrganizationId = organizationId.isBlank() ? null : organizationId;
    }

    /**
     * The start as an instant (<code>2020-01-31T12:00:00Z</code>) or a day in UTC
     * (<code>2020-01-31</code>); the epoch when the setting is empty.
     *
     * @throws IllegalArgumentException when it is neither
     */
    public Date getReplicationStartDateAsDate() {
        if (replicationStartDate.isBlank()) {
            return new Date(0);
        }
        try {
            return Date.from(Instant.parse(replicationStartDate.trim()));
        } catch (DateTimeParseException ex) {
            try {
                return Date.from(LocalDate.parse(replicationStartDate.trim()).atStartOfDay(ZoneOffset.UTC).toInstant());
            } catch (DateTimeParseException notADay) {
                throw new IllegalArgumentException("Invalid replication start date '" + replicationStartDate + "'", notADay);
            }
        }
    }

    public int getReplicationIntervalSeconds() {
        return replicationIntervalSeconds;
    }

    public boolean isSyncFiles() {
        return syncFiles;
    }

    public boolean isUnzipSyncedFiles() {
        return unzipSyncedFiles;
    }

    /**
     * The organisation whose undeleted rows alone are read (a VAM data source); null for all rows.
     */
    public String getVamOrganizationId() {
        return vamOrganizationId;
    }

    @Override
    public String toString() {
        return "ReplicationJobSettings{replicationStartDate='" + replicationStartDate + "', replicationIntervalSeconds=" + replicationIntervalSeconds
                + ", syncFiles=" + syncFiles + ", unzipSyncedFiles=" + unzipSyncedFiles + ", vamOrganizationId=" + vamOrganizationId + "}";
    }
}

/*
 * Gathers the settings that say where a replication reads from: data source, table, last-update
 * column, id columns, two time zones and a query timeout. The configuration constructor reads each
 * value by its setting key and hands all of them to the explicit constructor. That constructor
 * fills in defaults for missing column names and builds both time-zone calendars once. Every field
 * is final and set only there, and the getters just return them.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

public class ReplicationSource {
    private static final Logger LOG = Logger.getLogger(ReplicationSource.class.getName());

    /**
     * Setting keys that the configuration constructor looks up in the job configuration.
     */
    public static final String RDMS_DATASOURCE_NAME_FIELD = "rdmsDataSourceName";
    public static final String SOURCE_TABLE_FIELD = "sourceTable";
    public static final String SOURCE_TIMEZONE_FIELD = "sourceTimeZone";
    public static final String LAST_UPDATE_COLUMN_FIELD = "lastUpdateColumn";
    public static final String LAST_UPDATE_COLUMN_TIMEZONE_FIELD = "lastUpdateColumnTimeZone";
    public static final String ID_COLUMNS_FIELD = "idColumns";
    public static final String DB_QUERY_TIMEOUT_IN_SECONDS = "sourceQueryTimeoutInSeconds";

    /**
     * Passed as the fallback to asInt when the timeout setting is read; the explicit constructor
     * applies no default of its own.
     */
    public static final int DEFAULT_DB_QUERY_TIMEOUT_IN_SECONDS = 300;

    private final String dataSourceName;
    private final String table;

    private final String dateFieldColumnsTimeZoneId;
    /**
     * Built once in the constructor from the zone id; the getter returns this same instance, not a
     * copy.
     */
    private final Calendar dateFieldColumnsTimeZoneCalendar;

    private final String lastUpdateColumn;

    private final String lastUpdateColumnTimeZoneId;
    private final Calendar lastUpdateColumnTimeZoneCalendar;

    private final List<String> idColumns;

    private final int queryTimeoutInSeconds;

    /**
     * Every string setting is read with a null fallback, so a missing key reaches the explicit
     * constructor as null and gets that constructor's default; only the timeout gets its fallback
     * here.
     */
    public ReplicationSource(ModuleConfiguration jobConfig) {

        this(jobConfig.getSettingValue(RDMS_DATASOURCE_NAME_FIELD).asString(null)
                , jobConfig.getSettingValue(SOURCE_TABLE_FIELD).asString(null)
                , jobConfig.getSettingValue(LAST_UPDATE_COLUMN_FIELD).asString(null)
                , jobConfig.getSettingValue(LAST_UPDATE_COLUMN_TIMEZONE_FIELD).asString(null)
                , jobConfig.getSettingValue(ID_COLUMNS_FIELD).asString(null)
                , jobConfig.getSettingValue(SOURCE_TIMEZONE_FIELD).asString(null)
                , jobConfig.getSettingValue(DB_QUERY_TIMEOUT_IN_SECONDS).asInt(DEFAULT_DB_QUERY_TIMEOUT_IN_SECONDS));

    }

    /**
     * The parameter order differs from the field order: the date-field zone id comes after
     * idColumns. idColumns is a single string that is passed to StringUtil.explode with "," as the
     * separator.
     */
    public ReplicationSource(String dataSourceName
            , String table
            , String lastUpdateColumn
            , String lastUpdateColumnTimeZoneId
            , String idColumns
            , String dateFieldColumnsTimeZoneId
            , int queryTimeoutInSeconds) {

        this.dataSourceName = dataSourceName;
        this.table = table;
        this.dateFieldColumnsTimeZoneId=dateFieldColumnsTimeZoneId;
        this.dateFieldColumnsTimeZoneCalendar = DateUtil.getCalendar(dateFieldColumnsTimeZoneId);
        // A null column name falls back to LASTUPDATE; an empty string is kept as given.
        this.lastUpdateColumn = lastUpdateColumn == null ? "LASTUPDATE" : lastUpdateColumn;

        this.lastUpdateColumnTimeZoneId = lastUpdateColumnTimeZoneId;
        this.lastUpdateColumnTimeZoneCalendar = DateUtil.getCalendar(lastUpdateColumnTimeZoneId);

        // Null falls back to the single id column PROCESSID, held in the fixed-size list that
        // Arrays.asList returns.
        this.idColumns = idColumns == null ? Arrays.asList("PROCESSID") : StringUtil.explode(idColumns, ",");

        this.queryTimeoutInSeconds=queryTimeoutInSeconds;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getTable() {
        return table;
    }

    public String getDateFieldColumnsTimeZoneId() {
        return dateFieldColumnsTimeZoneId;
    }

    public Calendar getDateFieldColumnsTimeZoneCalendar() {
        return dateFieldColumnsTimeZoneCalendar;
    }

    public String getLastUpdateColumn() {
        return lastUpdateColumn;
    }

    public String getLastUpdateColumnTimeZoneId() {
        return lastUpdateColumnTimeZoneId;
    }

    public Calendar getLastUpdateColumnTimeZoneCalendar() {
        return lastUpdateColumnTimeZoneCalendar;
    }

    /**
     * Copies the list into a fresh array on each call, so changes to the returned array do not
     * reach this object.
     */
    public String[] getIdColumns() {
        return idColumns.toArray(new String[0]);
    }

    public int getQueryTimeoutInSeconds() { return queryTimeoutInSeconds; }

    @Override
    public String toString() {
        return "ReplicationSource{" +
                "dataSourceName='" + dataSourceName + '\'' +
                ", table='" + table + '\'' +
                ", dateFieldColumnsTimeZoneId=" + dateFieldColumnsTimeZoneId +
                ", dateFieldColumnsTimeZoneCalendar=" + dateFieldColumnsTimeZoneCalendar +
                ", lastUpdateColumn='" + lastUpdateColumn + '\'' +
                ", lastUpdateColumnTimeZoneId='" + lastUpdateColumnTimeZoneId + '\'' +
                ", lastUpdateColumnTimeZoneCalendar=" + lastUpdateColumnTimeZoneCalendar +
                ", idColumns=" + idColumns +
                ", queryTimeoutInSeconds=" + queryTimeoutInSeconds +
                '}';
    }

}

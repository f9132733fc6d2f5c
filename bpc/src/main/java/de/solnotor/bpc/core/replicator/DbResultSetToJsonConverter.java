package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.zip.ZipInputStream;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Turns the current row of a result set into an OpenSearch document: one field per column under
 * its label, dates and timestamps in OpenSearch's date format, file columns (binary types) as
 * base64 for the attachments pipeline when files are synced and left out otherwise.
 */
public class DbResultSetToJsonConverter {

    private final DatabaseProduct.Identifier databaseProduct;
    private final OpenSearchService oss;

    public DbResultSetToJsonConverter(DatabaseProduct.Identifier databaseProduct, OpenSearchService oss) {
        this.databaseProduct = databaseProduct;
        this.oss = oss;
    }

    /**
     * The last-update column is read in its calendar, the other date columns in theirs (a null
     * calendar is the driver's default zone). With unzipSyncedFiles a zipped file becomes the
     * content of its first entry. PostgreSQL's json columns stay JSON objects.
     */
    public XContentBuilder resultToJsonObject(ResultSet rs, boolean syncFiles, boolean unzipSyncedFiles, Calendar dateFieldColumnsCalendar,
                                                            String lastUpdateColumn, Calendar lastUpdateColumnCalendar) throws SQLException, IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String name = metaData.getColumnLabel(i);
            Calendar calendar = name.equalsIgnoreCase(lastUpdateColumn) ? lastUpdateColumnCalendar : dateFieldColumnsCalendar;
            int columnType = metaData.getColumnType(i);
            if (columnType == Types.DATE) {
                java.sql.Date date = calendar == null ? rs.getDate(i) : rs.getDate(i, calendar);
                builder.field(name, date == null ? null : oss.formatForOpenSearch(date));
            } else if (isTimestampColumn(columnType)) {
                Timestamp timestamp = calendar == null ? rs.getTimestamp(i) : rs.getTimestamp(i, calendar);
                builder.field(name, timestamp == null ? null : oss.formatForOpenSearch(timestamp));
            } else if (isFileColumn(columnType)) {
                if (syncFiles) {
                    byte[] bytes = rs.getBytes(i);
                    builder.field(name, bytes != null && unzipSyncedFiles ? unzip(bytes) : bytes);
                }
            } else {
                Object value = rs.getObject(i);
                if (value == null || value instanceof Number || value instanceof Boolean) {
                    builder.field(name, value);
                } else if (databaseProduct == DatabaseProduct.Identifier.POSTGRESQL && metaData.getColumnTypeName(i).startsWith("json")) {
                    builder.rawField(name, new ByteArrayInputStream(rs.getString(i).getBytes(StandardCharsets.UTF_8)), XContentType.JSON);
                } else {
                    builder.field(name, rs.getString(i));
                }
            }
        }
        return builder.endObject();
    }

    static boolean isTimestampColumn(int columnType) {
        return columnType == Types.TIMESTAMP || columnType == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    /**
     * Whether a column of the JDBC type holds a file (binary data).
     */
    static boolean isFileColumn(int columnType) {
        return columnType == Types.BINARY || columnType == Types.VARBINARY || columnType == Types.LONGVARBINARY || columnType == Types.BLOB;
    }

    private static byte[] unzip(byte[] bytes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            return zip.getNextEntry() == null ? bytes : zip.readAllBytes();
        }
    }
}

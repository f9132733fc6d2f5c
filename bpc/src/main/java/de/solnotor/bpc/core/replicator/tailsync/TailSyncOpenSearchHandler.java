/*
 * Reads the id fields and last-update field of the documents in one OpenSearch index whose
 * last-update value lies after a lower and up to an upper limit, and collects them as RecordData
 * keyed by record id. The result has the same shape as the database handler's getRecordData, so
 * the two sides can be compared. Any failure comes back inside the GetDataResult instead of being
 * thrown.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Reads the documents of one index; the deletes are OpenSearchHandler's. It holds no resources of
 * its own.
 */
class TailSyncOpenSearchHandler {

    private static final Logger LOG = Logger.getLogger(TailSyncOpenSearchHandler.class.getName());

    private final OpenSearchService oss;
    private final String osIndex;
    private final String replicationJobId;

    /**
     * Only the index name is taken from the target, and only here, so later changes to the target
     * do not reach this handler.
     */
    TailSyncOpenSearchHandler(OpenSearchService oss, ReplicationTarget replicationTarget, String replicationJobId) {
        this.oss = oss;
        this.osIndex = replicationTarget.getIndex();
        this.replicationJobId = replicationJobId;
    }

    /**
     * The limits are sent as epoch milliseconds, with gt for the lower and lte for the upper
     * limit, which matches the database side's lower < last-update <= upper.
     */
    GetDataResult getRecordData(String[] dbIdColumnNames, String dbLastUpdateColumnName, Timestamp lowerDateLimit, Timestamp upperDateLimit) {

        LOG.info(replicationJobId + ": getRecordData dbIdColumnNames=..., dbLastUpdateColumnName=" + dbLastUpdateColumnName + ", lowerDateLimit=" + lowerDateLimit + ", upperDateLimit=" + upperDateLimit);

        final long startTimestamp = System.currentTimeMillis();

        try {

            HashMap<String, RecordData> result = new HashMap<>();

            // Source filtering returns only these fields, which are all that RecordData needs.
            ArrayList<String> fieldNamesToFetch = new ArrayList<>();
            fieldNamesToFetch.addAll(Arrays.asList(dbIdColumnNames));
            fieldNamesToFetch.add(dbLastUpdateColumnName);

            SearchRequest searchRequest = new SearchRequest().
                    indices(osIndex).
                    source(new SearchSourceBuilder().
                            fetchSource(fieldNamesToFetch.toArray(new String[0]), null).
                            size(10_000).
                            query(QueryBuilders.rangeQuery(dbLastUpdateColumnName).gt(lowerDateLimit.getTime()).lte(upperDateLimit.getTime())
                            )
                    );

            // Each hit builds one record. An id field absent from the source is stored as null,
            // and a later hit with the same record id replaces the earlier one.
            oss.search(searchRequest, (searchHit) -> {
                Map<String, Object> source = searchHit.getSourceAsMap();

                LinkedHashMap<String, Object> idColumnNamesAndValues = new LinkedHashMap<>();
                for (String columnName : dbIdColumnNames) {
                    idColumnNamesAndValues.put(columnName, source.get(columnName));
                }

                Object lastUpdateColumnValueObject = source.get(dbLastUpdateColumnName);
                // Only string values are parsed, as XML Schema dateTime text. Any other type,
                // including null, is logged and the hit is left out of the result.
                if (lastUpdateColumnValueObject instanceof String) {
                    String lastUpdateColumnValue = (String) lastUpdateColumnValueObject;
                    Calendar calendar = DatatypeConverter.parseDateTime(lastUpdateColumnValue);

                    RecordData recordData = new RecordData(idColumnNamesAndValues, calendar.getTime());
                    result.put(recordData.getRecordId(), recordData);

                } else {
                    LOG.log(Level.SEVERE, replicationJobId + ": Unhandled type of lastUpdateColumnValueObject (" + lastUpdateColumnValueObject + "):" + (lastUpdateColumnValueObject == null ? "null" : lastUpdateColumnValueObject.getClass().getName()));
                }
            });

            return new GetDataResult(result);

        } catch (Throwable throwable) {
            return new GetDataResult(throwable);
        } finally {
            // Runs on both the success and the error path.
            LOG.info(replicationJobId + ": getRecordData time: " + (System.currentTimeMillis() - startTimestamp) + "ms");
        }
    }
}

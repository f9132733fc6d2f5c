package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.OpenSearchHandler;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;

import org.opensearch.OpenSearchException;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.CountRequest;
import org.opensearch.index.query.QueryBuilders;

/**
 * The index side of the consistency check: the newest last update of the documents, and the
 * number of documents whose last update lies in a range.
 */
class ConsistencyCheckOpenSearchHandler {

    private final OpenSearchService oss;
    private final String index;
    private final String lastUpdateField;
    private final OpenSearchHandler openSearchHandler;

    ConsistencyCheckOpenSearchHandler(OpenSearchService oss, String index, String lastUpdateField, String loggingPrefix) {
        this.oss = oss;
        this.index = index;
        this.lastUpdateField = lastUpdateField;
        this.openSearchHandler = new OpenSearchHandler(oss, new ReplicationTarget(index), loggingPrefix);
    }

    /**
     * The end of the millisecond of the newest last update in the index (the index keeps
     * milliseconds, the database may keep finer values); null for an empty index.
     */
    Instant getUpperTargetDate() throws OpenSearchRelatedException {
        Timestamp newest = openSearchHandler.getNewestLastUpdate(lastUpdateField);
        return newest == null ? null : newest.toInstant().plusNanos(999_999);
    }

    /**
     * Both limits are inclusive, as in the count of the database rows.
     */
    long countDocuments(Instant lower, Instant upper) throws OpenSearchRelatedException {
        try {
            return oss.getClient().count(new CountRequest(index).query(QueryBuilders.rangeQuery(lastUpdateField)
                    .gte(lower.toEpochMilli()).lte(upper.toEpochMilli())), RequestOptions.DEFAULT).getCount();
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
}

/*
 * Runs two requests against the job's target index through the service's high-level client: a
 * delete-by-query that removes documents whose last-update field lies below a timestamp, and a max
 * aggregation that reads the newest last update. Both turn client IO failures and OpenSearch
 * errors into OpenSearchRelatedException. The index name is taken once from the target at
 * construction.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.metrics.Max;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * The index operations of a replication job on its target index.
 */
public class OpenSearchHandler {

    private static final Logger LOG = Logger.getLogger(OpenSearchHandler.class.getName());

    private final OpenSearchService oss;
    private final String osIndex;
    /**
     * Used only as a prefix in log lines to tell jobs apart.
     */
    private final String replicationJobId;

    public OpenSearchHandler(OpenSearchService oss, ReplicationTarget replicationTarget, String replicationJobId) {
        this.oss = oss;
        this.osIndex = replicationTarget.getIndex();
        this.replicationJobId = replicationJobId;
    }

    /**
     * Uses a strict less-than on epoch milliseconds. A document whose last-update equals
     * startTimestamp exactly is kept. The field has to compare correctly against millisecond
     * numbers. Answers the number of deleted documents.
     */
    public long deleteDocumentsOlderThan(String lastUpdateField, Timestamp startTimestamp) throws OpenSearchRelatedException {

        LOG.info(replicationJobId + ": deleteDocumentsOlderThan lastUpdateField=" + lastUpdateField + ", startTimestamp=" + startTimestamp);

        try {
            // The client is fetched from the service on each call rather than kept by the handler.
            RestHighLevelClient osClient = oss.getClient();
            
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(osIndex).
                    setQuery(QueryBuilders.rangeQuery(lastUpdateField).lt(startTimestamp.getTime()));

            BulkByScrollResponse dbqrsp = osClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
            LOG.info(replicationJobId + ": Deleted " + dbqrsp.getDeleted() + " documents older than " + startTimestamp + " from '" + osIndex + "'");
            return dbqrsp.getDeleted();
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * The newest value of the last-update field in the index; null when no document has one.
     */
    public Timestamp getNewestLastUpdate(String lastUpdateField) throws OpenSearchRelatedException {
        try {
            // Size 0 returns no hits, only the aggregation, so no documents are transferred.
            SearchRequest searchRequest = new SearchRequest(osIndex).source(new SearchSourceBuilder().size(0)
                    .aggregation(AggregationBuilders.max("newest").field(lastUpdateField)));
            Max newest = oss.getClient().search(searchRequest, RequestOptions.DEFAULT).getAggregations().get("newest");
            // Max reports negative infinity when no document has the field, which becomes null;
            // otherwise the double is cut to whole milliseconds, so 1.5E12 gives 1500000000000.
            return Double.isInfinite(newest.getValue()) ? null : new Timestamp((long) newest.getValue());
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }
}

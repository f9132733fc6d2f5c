package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.search.SearchHits;

/**
 * An iterator implementation that is able to perform the OpenSearch scroll API calls
 * automatically whenever needed.
 *
 * <pre>
 *      // The OpenSearch service that is used to communicate with the OpenSearch cluster
 *      OpenSearchService oss = ...
 *
 *      // The search request that is intended to be send to the OpenSearch cluster
 *      SearchRequest request = ...
 *
 *      try(// Close on exit() handler
 *      SearchScrollIterator itr = new SearchScrollIterator(oss, request)) {
 *          // Iterate over the iterator
 *          while(itr.hasNext()) {
 *              final SearchHits hits = itr.next();
 *              // Do something with the results
 *          }
 *      } catch (OpenSearchException e) {
 *          // Catch all exception types related to OpenSearch
 *      }
 * </pre>
 */
public class SearchScrollIterator implements Iterator<SearchHits>, AutoCloseable {

    /**
     * The keep alive time of the scroll context between two calls of {@link #next()}.
     */
    public static final TimeValue KEEP_ALIVE = TimeValue.timeValueMinutes(1L);

    public final OpenSearchService oss;
    public final SearchRequest searchRequest;
    /**
     * Null means no request has been sent yet. Afterwards it holds the scroll id for the next page
     * and for close().
     */
    private SearchResponse lastResponse;
    /**
     * Set from the first response only. It stays 0 before the first next() and when the response
     * carries no total.
     */
    private long totalHitsCount;

    public SearchScrollIterator(OpenSearchService oss, SearchRequest searchRequest) {
        this.oss = oss;
        this.searchRequest = searchRequest;
    }

    @Override
    public boolean hasNext() {
        // True before the first call, then true while the last page had hits. The final next()
        // therefore returns an empty SearchHits, and callers must accept an empty last batch.
        return lastResponse == null || lastResponse.getHits().getHits().length > 0;
    }

    public long getTotalHitsCount() {
        return totalHitsCount;
    }

    @Override
    public SearchHits next() throws OpenSearchException {
        if(!hasNext()) {
            throw new NoSuchElementException();
        }

        try {
            if(lastResponse == null) {
                lastResponse = getInitialResponse();
                // getTotalHits() can be null, for example when the request disables total hit
                // tracking.
                totalHitsCount = lastResponse != null
                        && lastResponse.getHits() != null
                        && lastResponse.getHits().getTotalHits() != null
                            ? lastResponse.getHits().getTotalHits().value
                            : 0;
            } else {
                lastResponse = getNextResponse();
            }
        } catch (IOException e) {
            // Iterator.next() cannot throw the checked IOException, so it is wrapped.
            throw new OpenSearchException(e);
        }

        return lastResponse.getHits();
    }

    private SearchResponse getInitialResponse() throws IOException {
        // Works on a copy so the caller's request is not changed by the scroll setting.
        final SearchRequest initialSearchRequest = new SearchRequest(searchRequest)
                .scroll(KEEP_ALIVE);
        return oss.getClient().search(initialSearchRequest, RequestOptions.DEFAULT);
    }

    private SearchResponse getNextResponse() throws IOException {
        // Each scroll call renews the keep-alive. More than a minute between two next() calls lets
        // the context expire.
        final SearchScrollRequest scrollRequest = new SearchScrollRequest(lastResponse.getScrollId())
                .scroll(KEEP_ALIVE);

        return oss.getClient().scroll(scrollRequest, RequestOptions.DEFAULT);
    }

    @Override
    public void close() {
        // lastResponse is still null if next() was never called.
        oss.releaseScrollId(lastResponse);
    }
}

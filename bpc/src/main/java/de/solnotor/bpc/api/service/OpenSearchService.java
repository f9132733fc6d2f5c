package de.solnotor.bpc.api.service;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RestHighLevelClient;

/**
 * The program's connection to OpenSearch.
 */
public interface OpenSearchService {

   RestHighLevelClient getClient();

   /**
    * Clears the scroll of the response; a null response or one without a scroll is ignored.
    */
   void releaseScrollId(SearchResponse searchResponse);
}

package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.opensearch.BpcIndexInfo;

import java.io.IOException;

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

   /**
    * The index behind the alias (or the index of that name).
    */
   BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String alias) throws IOException;
}

package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;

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
    * The mapping of the index, or of the first index behind the alias.
    */
   MappingMetadata getMappingMetaData(String index)
           throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException;
}

package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;

import java.io.IOException;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * The program's connection to OpenSearch. The request methods throw
 * {@link OpenSearchIndexNotFoundException} when OpenSearch answers 404 for a missing index, else
 * {@link OpenSearchRelatedException} when the request fails.
 */
public interface OpenSearchService {

   RestHighLevelClient getClient();

   /**
    * Clears the scroll of the response; a null response or one without a scroll is ignored.
    */
   void releaseScrollId(SearchResponse searchResponse);

   SearchResponse search(SearchRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

   /**
    * A missing document gives a response that does not exist.
    */
   GetResponse get(GetRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

   IndexResponse index(IndexRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

   /**
    * A missing document gives a response of status NOT_FOUND.
    */
   DeleteResponse delete(DeleteRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;
   /**
    * The mapping of the index, or of the first index behind the alias.
    */
   MappingMetadata getMappingMetaData(String index)
           throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException;
   /**
    * The index behind the alias (or the index of that name).
    */
   BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String alias) throws IOException;
}

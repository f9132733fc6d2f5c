package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.opensearch.OpenSearchException;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.apache.http.util.EntityUtils;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.core.rest.RestStatus;

/**
 * Connects to the OpenSearch cluster at the URL of the setting <code>bpc.opensearch.url</code>.
 */
public class OpenSearchServiceImpl implements OpenSearchService {

   private static final Logger LOG = Logger.getLogger(OpenSearchServiceImpl.class.getName());

   private final RestHighLevelClient client;

   public OpenSearchServiceImpl(CoreBundleConfiguration coreBundleConfiguration) {
      String url = coreBundleConfiguration.getSystemPropertyValueAsString("bpc.opensearch.url", "http://127.0.0.1:9200");
      LOG.info("OpenSearch url=" + url);
      this.client = new RestHighLevelClient(RestClient.builder(HttpHost.create(url)));
   }

   @Override
   public RestHighLevelClient getClient() {
      return client;
   }

   @Override
   public void releaseScrollId(SearchResponse searchResponse) {
      if (searchResponse == null || searchResponse.getScrollId() == null) {
         return;
      }
      ClearScrollRequest request = new ClearScrollRequest();
      request.addScrollId(searchResponse.getScrollId());
      try {
         client.clearScroll(request, RequestOptions.DEFAULT);
      } catch (IOException ex) {
         LOG.log(Level.WARNING, "Failed to release the scroll id", ex);
      }
   }

   @Override
   public SearchResponse search(SearchRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
      return call(() -> client.search(request, options), String.join(",", request.indices()));
   }

   @Override
   public GetResponse get(GetRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
      return call(() -> client.get(request, options), request.index());
   }

   @Override
   public IndexResponse index(IndexRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
      return call(() -> client.index(request, options), request.index());
   }

   @Override
   public DeleteResponse delete(DeleteRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
      return call(() -> client.delete(request, options), request.index());
   }

   private interface ClientCall<T> {
      T run() throws IOException;
   }

   /**
    * Runs the client call; a 404 answer, which the client raises only for a missing index, is an
    * {@link OpenSearchIndexNotFoundException}.
    */
   private static <T> T call(ClientCall<T> clientCall, String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
      try {
         return clientCall.run();
      } catch (OpenSearchStatusException ex) {
         if (ex.status() == RestStatus.NOT_FOUND) {
            throw new OpenSearchIndexNotFoundException(index, ex);
         }
         throw new OpenSearchRelatedException(ex);
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      }
   }

   @Override
   public MappingMetadata getMappingMetaData(String index)
           throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException {
      Map<String, MappingMetadata> mappings;
      try {
         mappings = client.indices().getMapping(new GetMappingsRequest().indices(index), RequestOptions.DEFAULT).mappings();
      } catch (OpenSearchException ex) {
         if (ex.status() == RestStatus.NOT_FOUND) {
            throw new OpenSearchIndexNotFoundException(index);
         }
         throw new OpenSearchRelatedException(ex);
      } catch (IOException ex) {
         throw new OpenSearchRelatedException(ex);
      }
      MappingMetadata mapping = mappings.isEmpty() ? null : mappings.values().iterator().next();
      if (mapping == null || mapping.sourceAsMap().isEmpty()) {
         throw new OpenSearchIndexMappingNotFoundException(index);
      }
      return mapping;
   }

   @Override
   @SuppressWarnings("unchecked")
   public BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String alias) throws IOException {
      Map<String, Object> indices = JsonUtil.jsonStringAsMap(EntityUtils.toString(
              client.getLowLevelClient().performRequest(new Request("GET", "/" + alias)).getEntity()));
      Map.Entry<String, Object> index = indices.entrySet().iterator().next();
      return new BpcIndexInfo(index.getKey(), (Map<String, Object>) index.getValue());
   }

   public void close() {
      try {
         client.close();
      } catch (IOException ex) {
         LOG.log(Level.WARNING, "Failed to close the OpenSearch client", ex);
      }
   }
}

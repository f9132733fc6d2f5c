package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;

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

package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.ingest.PutPipelineRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.bytes.BytesArray;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.search.SearchHit;

/**
 * Connects to the OpenSearch cluster at the URL of the setting <code>bpc.opensearch.url</code>.
 */
public class OpenSearchServiceImpl implements OpenSearchService {

   private static final Logger LOG = Logger.getLogger(OpenSearchServiceImpl.class.getName());

   private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(1);

   private final RestHighLevelClient client;
   private final Map<String, BpcIndexState> indexStates = new ConcurrentHashMap<>();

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
   public SearchResponse search(SearchRequest searchRequest, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
      try {
         return client.search(searchRequest, options);
      } catch (IOException | OpenSearchException ex) {
         throw failure(ex, String.join(",", searchRequest.indices()));
      }
   }

   @Override
   public void search(SearchRequest searchRequest, Consumer<SearchHit> hitConsumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
      SearchResponse response = search(searchRequest.scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
      try {
         while (response.getHits().getHits().length > 0) {
            for (SearchHit hit : response.getHits().getHits()) {
               hitConsumer.accept(hit);
            }
            response = client.scroll(new SearchScrollRequest(response.getScrollId()).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
         }
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      } finally {
         releaseScrollId(response);
      }
   }

   @Override
   public boolean existsIndex(String index) throws OpenSearchRelatedException {
      try {
         return client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT);
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      }
   }

   @Override
   public Set<String> getIndexNamesWithAlias(String alias) throws OpenSearchRelatedException {
      try {
         return new HashSet<>(client.indices().getAlias(new GetAliasesRequest(alias), RequestOptions.DEFAULT).getAliases().keySet());
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      }
   }

   @Override
   public String createIndex(String index, Map<String, Object> settings, Map<String, Object> mapping) throws OpenSearchRelatedException {
      LOG.info("createIndex " + index);
      CreateIndexRequest request = new CreateIndexRequest(index);
      if (settings != null) {
         request.settings(settings);
      }
      if (mapping != null) {
         request.mapping(mapping);
      }
      try {
         return client.indices().create(request, RequestOptions.DEFAULT).index();
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      }
   }

   /**
    * Deletes the index; afterwards every index state is looked up again.
    */
   @Override
   public void deleteIndex(String index) throws OpenSearchRelatedException {
      LOG.info("deleteIndex " + index);
      try {
         client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      } finally {
         indexStates.clear();
      }
   }

   @Override
   public BpcIndexState getIndexState(String index) {
      return indexStates.computeIfAbsent(index, name -> new BpcIndexState(this, name));
   }

   /**
    * The mapping of the index, or of the first index behind the alias.
    */
   @Override
   public MappingMetadata getMappingMetaData(String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
      Map<String, MappingMetadata> mappings;
      try {
         mappings = client.indices().getMapping(new GetMappingsRequest().indices(index), RequestOptions.DEFAULT).mappings();
      } catch (IOException | OpenSearchException ex) {
         throw failure(ex, index);
      }
      if (mappings.isEmpty()) {
         throw new OpenSearchIndexMappingNotFoundException(index);
      }
      return mappings.values().iterator().next();
   }

   @Override
   public void updateIndexMapping(String index, Map<String, Object> mapping) throws OpenSearchRelatedException {
      try {
         client.indices().putMapping(new PutMappingRequest(index).source(mapping), RequestOptions.DEFAULT);
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      }
   }

   @Override
   public String getAttachmentsPipelineName(String index) {
      return "bpc-attachments-" + index;
   }

   @Override
   public boolean existsAttachmentsPipeline(String index) throws OpenSearchRelatedException {
      try {
         return client.ingest().getPipeline(new GetPipelineRequest(getAttachmentsPipelineName(index)), RequestOptions.DEFAULT).isFound();
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public void prepareAttachmentsPipeline(String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
      List<Object> processors = new ArrayList<>();
      Map<String, Object> properties = (Map<String, Object>) getMappingMetaData(index).sourceAsMap().getOrDefault("properties", Map.of());
      properties.forEach((field, fieldMapping) -> {
         if (fieldMapping instanceof Map && "binary".equals(((Map<String, Object>) fieldMapping).get("type"))) {
            processors.add(MapUtil.mapOf("attachment", MapUtil.mapOf("field", field, "target_field", "attachment." + field, "ignore_missing", true)));
         }
      });
      String pipeline = JsonUtil.convertPojoToJsonString(MapUtil.mapOf("description", "binary fields of " + index + " as text", "processors", processors), null);
      try {
         client.ingest().putPipeline(new PutPipelineRequest(getAttachmentsPipelineName(index), new BytesArray(pipeline), XContentType.JSON), RequestOptions.DEFAULT);
      } catch (IOException | OpenSearchException ex) {
         throw new OpenSearchRelatedException(ex);
      }
   }

   @Override
   public String formatForOpenSearch(java.sql.Date date) {
      return date.toLocalDate().toString();
   }

   @Override
   public String formatForOpenSearch(java.util.Date date) {
      return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
   }

   /**
    * A missing index as its own exception, every other failure as an OpenSearch failure.
    */
   private static OpenSearchRelatedException failure(Exception ex, String index) throws OpenSearchIndexNotFoundException {
      if (ex instanceof OpenSearchException && ((OpenSearchException) ex).status() == RestStatus.NOT_FOUND) {
         throw new OpenSearchIndexNotFoundException(index, ex);
      }
      return new OpenSearchRelatedException(ex);
   }

   public void close() {
      try {
         client.close();
      } catch (IOException ex) {
         LOG.log(Level.WARNING, "Failed to close the OpenSearch client", ex);
      }
   }
}

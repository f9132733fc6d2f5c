/*
 * Owns the bundle's RestHighLevelClient, built from the URL setting with a local default, and
 * offers index, alias, mapping, pipeline and scroll operations on it. Most client calls go through
 * one of two call helpers, which turn IOException and OpenSearchException into
 * OpenSearchRelatedException. The helper that is given an index name also turns a 404 status into
 * OpenSearchIndexNotFoundException. Index states are cached per name, and the cache is emptied
 * whenever an index is deleted. close releases the client and must be called when the service goes
 * away.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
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
import org.apache.http.util.EntityUtils;
import org.opensearch.OpenSearchException;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.ingest.PutPipelineRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CloseIndexRequest;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.cluster.metadata.AliasMetadata;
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

    /**
     * Each scroll page keeps the server-side search context for one minute, so handling a single
     * page must not take longer than that.
     */
    private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(1);

    private final RestHighLevelClient client;
    /**
     * A ConcurrentHashMap, so computeIfAbsent creates at most one state per name even under
     * concurrent calls.
     */
    private final Map<String, BpcIndexState> indexStates = new ConcurrentHashMap<>();

    public OpenSearchServiceImpl(CoreBundleConfiguration coreBundleConfiguration) {
        // Falls back to a local node on port 9200 when the property is not set.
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
        // A missing response, or one from a search without a scroll, has nothing to clear.
        if (searchResponse == null || searchResponse.getScrollId() == null) {
            return;
        }
        ClearScrollRequest request = new ClearScrollRequest();
        request.addScrollId(searchResponse.getScrollId());
        try {
            // An IOException while clearing is only logged; the server drops the context anyway
            // once its keep-alive runs out.
            client.clearScroll(request, RequestOptions.DEFAULT);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to release the scroll id", ex);
        }
    }

    @Override
    public SearchResponse search(SearchRequest request, RequestOptions options) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // All requested indices, joined by commas, name the missing index in the error, for
        // example "a,b" for a search over a and b.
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

    @Override
    public void search(SearchRequest searchRequest, Consumer<SearchHit> hitConsumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // Sets the scroll on the caller's own request object, then hands every hit to the consumer
        // page by page until a page comes back empty.
        SearchResponse response = search(searchRequest.scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
        try {
            while (response.getHits().getHits().length > 0) {
                for (SearchHit hit : response.getHits().getHits()) {
                    hitConsumer.accept(hit);
                }
                // Copied into a local because the lambda cannot capture the response variable,
                // which is reassigned on each page.
                String scrollId = response.getScrollId();
                // Scroll pages go through the helper without an index, so a 404 here is a plain
                // OpenSearchRelatedException.
                response = call(() -> client.scroll(new SearchScrollRequest(scrollId).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT));
            }
        } finally {
            // Releases the context of the last response held, which after an exception is the last
            // page fetched successfully.
            releaseScrollId(response);
        }
    }

    @Override
    public boolean existsIndex(String index) throws OpenSearchRelatedException {
        return call(() -> client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT));
    }

    @Override
    public Set<String> getIndexNamesWithAlias(String alias) throws OpenSearchRelatedException {
        // The keys of the aliases map are the names of the indices that carry the alias; they are
        // copied into a mutable HashSet.
        return new HashSet<>(call(() -> client.indices().getAlias(new GetAliasesRequest(alias), RequestOptions.DEFAULT)).getAliases().keySet());
    }

    @Override
    public String createIndex(String index, Map<String, Object> settings, Map<String, Object> mapping) throws OpenSearchRelatedException {
        LOG.info("createIndex " + index);
        CreateIndexRequest request = new CreateIndexRequest(index);
        // A null settings or mapping map is not sent, leaving the cluster's defaults in place.
        if (settings != null) {
            request.settings(settings);
        }
        if (mapping != null) {
            request.mapping(mapping);
        }
        // Returns the index name that the cluster acknowledged.
        return call(() -> client.indices().create(request, RequestOptions.DEFAULT)).index();
    }

    /**
     * Deletes the index; afterwards every index state is looked up again.
     */
    @Override
    public void deleteIndex(String index) throws OpenSearchRelatedException {
        LOG.info("deleteIndex " + index);
        try {
            call(() -> client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT));
        } finally {
            // Cleared in finally, so even a failed delete drops every cached state, not just the
            // state of this index.
            indexStates.clear();
        }
    }

    @Override
    public BpcIndexState getIndexState(String index) {
        // States are created lazily, one per name, and kept until the next deleteIndex.
        return indexStates.computeIfAbsent(index, name -> new BpcIndexState(this, name));
    }

    @Override
    public void updateIndexMapping(String index, Map<String, Object> mapping) throws OpenSearchRelatedException {
        call(() -> client.indices().putMapping(new PutMappingRequest(index).source(mapping), RequestOptions.DEFAULT));
    }

    @Override
    public String getAttachmentsPipelineName(String index) {
        // For example, index "docs" gives the pipeline name "bpc-attachments-docs".
        return "bpc-attachments-" + index;
    }

    @Override
    public boolean existsAttachmentsPipeline(String index) throws OpenSearchRelatedException {
        // isFound is false when no pipeline with that name exists.
        return call(() -> client.ingest().getPipeline(new GetPipelineRequest(getAttachmentsPipelineName(index)), RequestOptions.DEFAULT)).isFound();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void prepareAttachmentsPipeline(String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        List<Object> processors = new ArrayList<>();
        // Only top-level properties are examined, so binary fields inside object fields get no
        // processor.
        Map<String, Object> properties = (Map<String, Object>) getMappingMetaData(index).sourceAsMap().getOrDefault("properties", Map.of());
        properties.forEach((field, fieldMapping) -> {
            if (fieldMapping instanceof Map && "binary".equals(((Map<String, Object>) fieldMapping).get("type"))) {
                // Adds one attachment processor per binary field, writing the extracted text under
                // attachment.<field> and skipping documents without the field; a binary field
                // "file" gets the target "attachment.file".
                processors.add(MapUtil.mapOf("attachment", MapUtil.mapOf("field", field, "target_field", "attachment." + field, "ignore_missing", true)));
            }
        });
        String pipeline = JsonUtil.convertPojoToJsonString(MapUtil.mapOf("description", "binary fields of " + index + " as text", "processors", processors), null);
        // Putting a pipeline under an existing name replaces it, so running this again after a
        // mapping change updates the processors.
        call(() -> client.ingest().putPipeline(new PutPipelineRequest(getAttachmentsPipelineName(index), new BytesArray(pipeline), XContentType.JSON), RequestOptions.DEFAULT));
    }

    @Override
    public String formatForOpenSearch(java.sql.Date date) {
        // Written as an ISO date without time, in the form yyyy-MM-dd.
        return date.toLocalDate().toString();
    }

    @Override
    public String formatForOpenSearch(java.util.Date date) {
        // Written as an ISO instant in UTC ending in Z, with fractional seconds only when they are
        // present.
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    /**
     * Runs the client call; every failure is an {@link OpenSearchRelatedException}.
     */
    private static <T> T call(ClientCall<T> clientCall) throws OpenSearchRelatedException {
        try {
            return clientCall.run();
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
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
            // Not routed through call, because here a 404 on any OpenSearchException, not only a
            // status exception, counts as a missing index.
            mappings = client.indices().getMapping(new GetMappingsRequest().indices(index), RequestOptions.DEFAULT).mappings();
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(index);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        // Only the first mapping the map yields is used.
        MappingMetadata mapping = mappings.isEmpty() ? null : mappings.values().iterator().next();
        // An index with an empty mapping source counts as having no mapping.
        if (mapping == null || mapping.sourceAsMap().isEmpty()) {
            throw new OpenSearchIndexMappingNotFoundException(index);
        }
        return mapping;
    }

    @Override
    public void closeIndex(String index) throws OpenSearchRelatedException {
        LOG.info("closeIndex " + index);
        call(() -> client.indices().close(new CloseIndexRequest(index), RequestOptions.DEFAULT));
    }

    @Override
    public void addAliasToIndex(String alias, String index) throws OpenSearchRelatedException {
        LOG.info("addAliasToIndex " + alias + " " + index);
        call(() -> client.indices().updateAliases(new IndicesAliasesRequest()
                .addAliasAction(AliasActions.add().index(index).alias(alias)), RequestOptions.DEFAULT));
    }

    @Override
    public void moveAlias(String fromIndex, String toIndex) throws OpenSearchRelatedException {
        LOG.info("moveAlias " + fromIndex + " " + toIndex);
        // Only the aliases of the source index are read; an index without aliases gives an empty
        // set, and then no request is sent.
        Set<AliasMetadata> aliases = call(() -> client.indices().getAlias(new GetAliasesRequest().indices(fromIndex), RequestOptions.DEFAULT))
                .getAliases().getOrDefault(fromIndex, Set.of());
        if (!aliases.isEmpty()) {
            IndicesAliasesRequest request = new IndicesAliasesRequest();
            for (AliasMetadata alias : aliases) {
                // Each alias gets a remove and an add in one request, which the cluster applies as
                // one atomic change.
                request.addAliasAction(AliasActions.remove().index(fromIndex).alias(alias.alias()))
                        .addAliasAction(AliasActions.add().index(toIndex).alias(alias.alias()));
            }
            call(() -> client.indices().updateAliases(request, RequestOptions.DEFAULT));
        }
    }

    @Override
    public String aliasFromBpcIndexName(String indexName) {
        for (String alias : BpcIndicesMigrator.BPC_ALIASES) {
            // Matches the alias itself or alias_ followed by digits only, the form
            // newIndexNameForAlias produces; for an alias a, "a_1700" gives a while "a_old" gives
            // no match.
            if (indexName.equals(alias) || indexName.startsWith(alias + "_") && indexName.substring(alias.length() + 1).matches("\\d+")) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public String newIndexNameForAlias(String alias) {
        // Appends the current epoch milliseconds, giving a name that aliasFromBpcIndexName maps
        // back to the alias.
        return alias + "_" + System.currentTimeMillis();
    }

    @Override
    public int getModelVersion(String indexName)
            throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        Object meta = getMappingMetaData(indexName).sourceAsMap().get("_meta");
        Object modelVersion = meta instanceof Map ? ((Map<?, ?>) meta).get("modelVersion") : null;
        // An index whose mapping has no numeric _meta.modelVersion counts as version 0.
        return modelVersion instanceof Number ? ((Number) modelVersion).intValue() : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String alias) throws IOException {
        // Uses the low-level client for GET /<alias>, whose answer maps each matching index name
        // to that index's aliases, mappings and settings.
        Map<String, Object> indices = JsonUtil.jsonStringAsMap(EntityUtils.toString(
                client.getLowLevelClient().performRequest(new Request("GET", "/" + alias)).getEntity()));
        // Only the first index in the answer is used.
        Map.Entry<String, Object> index = indices.entrySet().iterator().next();
        return new BpcIndexInfo(index.getKey(), (Map<String, Object>) index.getValue());
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws IOException {
        // The same GET works with a concrete index name, so this simply delegates.
        return getBpcIndexInfoUsingIndexAlias(indexName);
    }

    public void close() {
        try {
            // Closes the client and its connections; an IOException is only logged.
            client.close();
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to close the OpenSearch client", ex);
        }
    }
}

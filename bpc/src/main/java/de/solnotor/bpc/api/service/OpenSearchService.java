package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.search.SearchHit;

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

    /**
     * Hands every hit of the request to the consumer, page by page (by scroll).
     */
    void search(SearchRequest searchRequest, Consumer<SearchHit> hitConsumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Whether the index or alias exists.
     */
    boolean existsIndex(String index) throws OpenSearchRelatedException;

    /**
     * The names of the indices the alias points to; none when it is no alias.
     */
    Set<String> getIndexNamesWithAlias(String alias) throws OpenSearchRelatedException;

    /**
     * Creates the index with the settings and the mapping (either may be null) and gives its name.
     */
    String createIndex(String index, Map<String, Object> settings, Map<String, Object> mapping) throws OpenSearchRelatedException;

    void deleteIndex(String index) throws OpenSearchRelatedException;

    BpcIndexState getIndexState(String index);

    void updateIndexMapping(String index, Map<String, Object> mapping) throws OpenSearchRelatedException;

    /**
     * The ingest pipeline that turns the binary fields of the index into text (processor "attachment").
     */
    String getAttachmentsPipelineName(String index);

    boolean existsAttachmentsPipeline(String index) throws OpenSearchRelatedException;

    /**
     * Creates or replaces the attachments pipeline of the index: each binary field of its mapping
     * is extracted to <code>attachment.&lt;field&gt;</code> (content, content_type, content_length).
     */
    void prepareAttachmentsPipeline(String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException;

    /**
     * The date as OpenSearch's default date format reads it: <code>yyyy-MM-dd</code>.
     */
    String formatForOpenSearch(java.sql.Date date);

    /**
     * The instant as OpenSearch's default date format reads it: ISO 8601 in UTC.
     */
    String formatForOpenSearch(java.util.Date date);

    void closeIndex(String index) throws OpenSearchRelatedException;

    void addAliasToIndex(String alias, String index) throws OpenSearchRelatedException;

    /**
     * Moves every alias of the one index to the other, in one step.
     */
    void moveAlias(String fromIndex, String toIndex) throws OpenSearchRelatedException;

    /**
     * The alias of a BPC index (such as bpc-configuration for bpc-configuration_1712345678901, or
     * for the alias itself); null for any other index.
     */
    String aliasFromBpcIndexName(String indexName);

    /**
     * A new name for an index behind the BPC alias.
     */
    String newIndexNameForAlias(String alias);

    /**
     * The model version kept in the index's mapping (<code>_meta.modelVersion</code>); 0 without one.
     */
    int getModelVersion(String indexName)
            throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException;

    BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws IOException;
}

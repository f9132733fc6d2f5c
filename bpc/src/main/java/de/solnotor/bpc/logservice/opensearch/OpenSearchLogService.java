/*
 * Writes, reads and deletes the log data of a log service module instance in an OpenSearch parent
 * index and an optional child index; the child index is used only when the instance's OpenSearch
 * config has a child entry. Writing sends each entry through a fixed chain of map transformations
 * and derives document IDs from the configured key columns. Everything then goes out as one bulk
 * request, after the indices and their attachment pipelines are prepared under two static locks.
 * Deleting first resolves document IDs by search, then lets percolator processors record the
 * deletions, and only then removes the documents. Reading builds bool filter queries with
 * BpcQueryBuilder and attaches child documents to their parents through the first child key
 * column. Write and delete calls return either null when there is nothing to do, or an unstarted
 * FutureTask that informs percolator clients and that the caller has to run.
 */
package de.solnotor.bpc.logservice.opensearch;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoin;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.FieldsConfig;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.KeysConfig;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.OpenSearchConfig;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * Holds no per-call state: every field is set once in the constructor, and the two index locks are
 * static, so they are shared by every instance of the class in the JVM.
 */
public class OpenSearchLogService implements LogService {
    
    private final static Logger LOG = Logger.getLogger(OpenSearchLogService.class.getName());
    
    /**
     * Used for searches, mapping lookups, index state, pipeline handling and index creation; its
     * RestHighLevelClient is used directly for bulk and get requests.
     */
    private final OpenSearchService oss;
    private final PercolatorsManager percolatorsManager;
    /**
     * Passed unchanged as the settings of every index created in
     * prepareParentIndexIfNotAlreadyDone and prepareChildIndexIfNotAlreadyDone.
     */
    private final Map<String, Object> defaultIndexCreationSettings;
    /**
     * Raw list placed under dynamic_templates of each mapping built here, only when it is non-null
     * and non-empty; fields that have no configured type get no explicit property and are left to
     * these templates or to OpenSearch dynamic mapping.
     */
    private final List defaultDynamicTemplates;
    
    /**
     * Serialize index preparation and mapping updates across all instances, one lock for parent
     * indices and one for child indices. Both logData and updateOpenSearchIndexMappings release
     * the parent lock before taking the child lock, so no path holds both at once.
     */
    private static final Object PARENT_INDEX_LOCK = new Object();
    private static final Object CHILD_INDEX_LOCK = new Object();

    /**
     * Stores the collaborators as given; nothing is validated or contacted until a method is
     * called.
     */
    public OpenSearchLogService(OpenSearchService oss, PercolatorsManager percolatorsManager, Map<String, Object> defaultIndexCreationSettings, List defaultDynamicTemplates) {
        this.oss = oss;
        this.percolatorsManager = percolatorsManager;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;
    }
    
    /**
     * Builds a document ID from the values of the key columns in data; logData uses it for both
     * parent and child documents, so the same key values always map to the same document and a
     * repeated index request replaces it.
     */
    private String createRecordId(List<String> idColumns, Map<String, Object> data) throws LogServiceException {
        LOG.fine("createRecordId idColumns=" + idColumns + ", data=...");
        // A case-insensitive TreeMap lets key column names match data keys in any letter case,
        // e.g. column ORDER_ID finds key order_id. If data holds two keys that differ only in
        // case, one value overwrites the other during putAll.
        Map<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        caseInsensitiveMap.putAll(data);
        Collection<Object> idColumnValues = new ArrayList<>();
        for (String idColumn : idColumns) {
            Object value = caseInsensitiveMap.get(idColumn);
            // An absent key column and one mapped to null are treated alike and abort the whole
            // call; the full data map is put into the error text.
            if (value == null) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FIELD_MISSING, "Did not find the key field '${keyField}' in the log data entry: ${data}",
                        MapUtil.mapOf("keyField", idColumn, "data", ""+caseInsensitiveMap));
            }
            idColumnValues.add(value);
        }
        // Values are passed in idColumns order, e.g. columns [ORDER_ID, POS] with data {pos=2,
        // order_id=7} give the value list [7, 2].
        return OpenSearchRecordID.create(idColumnValues);
    }
    
    /**
     * Collects the document IDs of every child whose parent key field holds one of parentIDs.
     * Source is not fetched because only the hit _id is used, and the constant_score wrapper gives
     * the terms filter a constant score. Results land in a set, so a child matched twice counts
     * once. Unlike the query-based helpers, no clause excludes percolator documents. deleteData
     * calls it with at most 10,000 parent IDs per block.
     */
    private Set<String> fetchAllChildIDsOfParents(String childIndexName, String parentKeyQueryField, Collection<String> parentIDs) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        LOG.info("fetchAllChildIDsOfParents childIndexName=" + childIndexName + ", parentKeyQueryField=" + parentKeyQueryField + ", parentIDs=...");
        QueryBuilder fetchChildIDsQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, parentIDs)
        );
        SearchRequest fetchChildIDsRequest = new SearchRequest()
                .indices(childIndexName)
                .source(
                        new SearchSourceBuilder()
                                .fetchSource(false)
                                .size(10_000)
                                .query(fetchChildIDsQuery)
                );
        Set<String> childIDs = new HashSet<>();
        // oss.search hands each returned hit to the callback, which only adds to the local set.
        this.oss.search(fetchChildIDsRequest, (searchHit) -> {
            String childID = searchHit.getId();
            childIDs.add(childID);
        });
        return childIDs;
    }
    
    /**
     * Returns the full source maps of the children whose parent key field holds one of parentIDs,
     * sorted by the given builders in list order; a null list adds no sort. The request uses a
     * page size of 100 and adds neither percolator exclusion nor filters. The getLogDataEntries
     * variants without a child query use it, either for a whole page of parents or for a single
     * parent.
     */
    private List<Map<String, Object>> fetchAllChildDocumentsOfParents(String childIndexName, String parentKeyQueryField, Collection<String> parentIDs, List<SortBuilder> childSortBuilders) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOG.info("fetchAllChildDocumentsOfParent childIndexName=" + childIndexName + ", parentKeyQueryField=" + parentKeyQueryField + ", parentIDs=..., childSortBuilders=...");
        QueryBuilder fetchChildrenQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, parentIDs)
        );
        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .size(100)
                .query(fetchChildrenQuery);
        // Sort builders are applied in list order, so the first one is the primary sort key.
        if (childSortBuilders != null) {
            for (SortBuilder childSortBuilder : childSortBuilders) {
                ssb.sort(childSortBuilder);
            }
        }
        SearchRequest fetchChildrenRequest = new SearchRequest()
                .indices(childIndexName)
                .source(ssb);
        List<Map<String, Object>> childDocuments = new ArrayList<>();
        this.oss.search(fetchChildrenRequest, (searchHit) -> {
            Map<String, Object> childDocument = searchHit.getSourceAsMap();
            childDocuments.add(childDocument);
        });
        return childDocuments;
    }
    
    /**
     * Like fetchAllChildDocumentsOfParents, but it first loads the child index mapping so
     * addQueriesForFilters can interpret childFilter with the given time zone. It then combines a
     * skip-percolator clause, the parent restriction, the string query and the filters into one
     * bool filter query. Only the single-parent getLogDataEntries that takes a child query and
     * filter calls it.
     */
    private List<Map<String, Object>> fetchChildDocumentsOfParents(String childIndexName, String parentKeyQueryField, Collection<String> parentIDs, List<SortBuilder> childSortBuilders, String timeZoneId, String childQuery, String childFilter) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException {
        LOG.info("fetchChildDocumentsOfParents childIndexName=" + childIndexName + ", parentKeyQueryField=" + parentKeyQueryField + ", parentIDs=..., childSortBuilders=..., timeZoneId=" + timeZoneId + ", childQuery=" + childQuery + ", childFilter=" + childFilter);

        BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndexName));

        QueryBuilder fetchDocsOnlyForSpecificParentsQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, parentIDs)
        );
        QueryBuilder fetchChildrenQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addQueryBuilder(fetchDocsOnlyForSpecificParentsQuery)
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();
        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .size(100)
                .query(fetchChildrenQuery);
        if (childSortBuilders != null) {
            for (SortBuilder childSortBuilder : childSortBuilders) {
                ssb.sort(childSortBuilder);
            }
        }
        SearchRequest fetchChildrenRequest = new SearchRequest()
                .indices(childIndexName)
                .source(ssb);
        List<Map<String, Object>> childDocuments = new ArrayList<>();
        this.oss.search(fetchChildrenRequest, (searchHit) -> {
            Map<String, Object> childDocument = searchHit.getSourceAsMap();
            childDocuments.add(childDocument);
        });
        return childDocuments;
    }
    
    /**
     * Non-empty compact sort instructions replace the default entirely; otherwise one sort per key
     * field is added in keyFields order, all in the same direction. Example: sortInstructions
     * null, keyFields [ORDER_ID, POS] and direction DESC give ORDER_ID DESC, then POS DESC. With
     * null instructions and null keyFields, no sort is added to the builder.
     */
    private List<SortBuilder> createSortBuilders(String sortInstructions, List<String> keyFields, String keyFieldsDirection, BpcIndexMapping indexMapping) {
        if (!StringUtil.isNullOrEmpty(sortInstructions)) {
            return BpcSortBuilder.init(indexMapping)
                    .addSortFromCompactFormat(sortInstructions)
                    .build();
        }
        BpcSortBuilder bpcSortBuilder = BpcSortBuilder.init(indexMapping);
        if (keyFields != null) {
            for (String keyField : keyFields) {
                bpcSortBuilder.addSort(keyField, keyFieldsDirection);
            }
        }
        return bpcSortBuilder.build();
    }

    /**
     * Deletes the parents matched by parentQuery and parentFilter, plus their children, by
     * resolving the parent IDs first and handing them to the ID-based deleteData. When nothing
     * matches, that method returns null. Search and mapping errors surface as
     * LOG_SERVICE_ES_FAILURE.
     */
    @Override
    public FutureTask<Exception> deleteData(final LogServiceModuleInstance moduleInstance, final String timeZoneId, final String parentQuery, final String parentFilter) throws LogServiceException {
        LOG.info("deleteData moduleInstance=..., timeZoneId=" + timeZoneId + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter);
        try {
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            List<String> parentIDs = fetchParentIDs(openSearchConfig.parent.index, parentQuery, parentFilter, timeZoneId);
            return deleteData(moduleInstance, parentIDs);
        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch data.", ex);
        }
    }
    
    /**
     * Returns the _id values of every parent document that matches the query and filter, with
     * percolator documents excluded, in hit order. Only IDs are needed, so the source is not
     * fetched; the mapping is loaded so addQueriesForFilters can interpret the filter with the
     * time zone.
     */
    private List<String> fetchParentIDs(String parentIndexName, String parentQuery, String parentFilter, String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOG.info("fetchParentIDs parentIndexName=" + parentIndexName + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", timeZoneId=" + timeZoneId);
        BpcIndexMapping parentIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(parentIndexName));

        QueryBuilder fetchParentIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addStringBasedQuery(parentQuery)
                .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();
        SearchRequest fetchParentIDsRequest = new SearchRequest()
                .indices(parentIndexName)
                .source(
                        new SearchSourceBuilder()
                                .fetchSource(false)
                                .size(10_000)
                                .query(fetchParentIDsQuery)
                );
        List<String> parentIDs = new ArrayList<>();
        this.oss.search(fetchParentIDsRequest, (searchHit) -> {
            String parentID = searchHit.getId();
            parentIDs.add(parentID);
        });
        return parentIDs;
    }

    /**
     * Deletes the given parents and, with a child index, every child whose parent key field holds
     * one of those IDs. The order of steps is fixed. Child IDs are collected while the children
     * still exist. Percolator processors then record both ID sets and run processForDeleted, and
     * only after that are the deletes sent through a BulkProcessor. A null or empty list returns
     * null without touching OpenSearch.
     */
    @Override
    public FutureTask<Exception> deleteData(final LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
        LOG.info("deleteData moduleInstance=" + moduleInstance + ", parentIDs=...");
        try {
            if (parentIDs == null || parentIDs.isEmpty()) {
                return null;
            }
            final RestHighLevelClient osClient = this.oss.getClient();
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            final KeysConfig keysConfig = moduleInstance.getKeysConfig();

            final boolean childProcessingEnabled = openSearchConfig.child != null;
            Set<String> openSearchParentRecordIDs = new HashSet<>();
            // Each given ID is converted with OpenSearchRecordID.create, and the set holds these
            // converted IDs for the delete requests and the parent percolator processor; duplicate
            // IDs collapse.
            for (String parentId : parentIDs) {
                String parentRecordId = OpenSearchRecordID.create(parentId);
                openSearchParentRecordIDs.add(parentRecordId);
            }
            Set<String> openSearchChildRecordIDs = new HashSet<>();
            if (childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(openSearchConfig.child.index));
                // The first child key column is taken as the field holding the parent ID, and the
                // child mapping picks which field to query it on.
                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);
                // Parent IDs are queried in blocks of 10,000 terms: e.g. 25,000 IDs give the
                // sublists [0, 10000), [10000, 20000) and [20000, 25000). The raw parent IDs are
                // queried here, not the converted ones.
                int blockSize = 10000;
                int totalSize = parentIDs.size();
                for (int i = 0; i < totalSize; i += blockSize) {
                    List<String> subListOfParentIDs = parentIDs.subList(i, Math.min(i + blockSize, totalSize));
                    Set<String> childIDsOfParent = fetchAllChildIDsOfParents(openSearchConfig.child.index, parentKeyQueryField, subListOfParentIDs);
                    openSearchChildRecordIDs.addAll(childIDsOfParent);
                }
            }
        
            // The processor is built from the valid percolators of the parent index, gets the
            // deleted IDs, and runs processForDeleted before any delete request is sent; the same
            // object is later handed to the returned task.
            PercolatorsProcessor parentPercolatorsProcessor = null;
            Set<Percolator> parentPercolatorsFromIndex = this.percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, openSearchConfig.parent.index);
            parentPercolatorsProcessor = new PercolatorsProcessorImpl(this.oss, openSearchConfig.parent.index, parentPercolatorsFromIndex);
            parentPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchParentRecordIDs);
            parentPercolatorsProcessor.processForDeleted();
            
            PercolatorsProcessor childPercolatorsProcessor = null;
            // The child processor exists only with a child index and stays null otherwise; it
            // follows the same steps with the collected child IDs.
            if (childProcessingEnabled) {
                Set<Percolator> childPercolatorsFromIndex = this.percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, openSearchConfig.child.index);
                childPercolatorsProcessor = new PercolatorsProcessorImpl(this.oss, openSearchConfig.child.index, childPercolatorsFromIndex);
                childPercolatorsProcessor.keepDeletedDatabaseIDs(openSearchChildRecordIDs);
                childPercolatorsProcessor.processForDeleted();
            }

            // A one-element array lets the anonymous listener record a failure; a later failure
            // overwrites an earlier one, so only the last one is rethrown.
            final OpenSearchRelatedException[] bulkException = new OpenSearchRelatedException[1];
            // Only records failures: item failures inside a response and failures of a whole bulk
            // request both end up in bulkException and are checked after awaitClose.
            BulkProcessor.Listener listener = new BulkProcessor.Listener() {
                @Override
                public void beforeBulk(long executionId, BulkRequest request) {
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                    if (response != null) {
                        if (response.hasFailures()) {
                            bulkException[0] = new OpenSearchRelatedException(BpcErrorCode.OPENSEARCH_EXCEPTION, response.buildFailureMessage());
                        }
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                    if (failure != null) {
                        bulkException[0] = new OpenSearchRelatedException(failure);
                    }
                }
            };
            // Deletes go out asynchronously through bulkAsync; a flush happens at whichever limit
            // is reached first, with at most one bulk request in flight while further actions are
            // queued.
            BulkProcessor bulkProcessor = BulkProcessor.builder(
                    (request, bulkListener) -> osClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
                    listener)
                    .setBulkActions(10_000)           // Maximale Anzahl von Aktionen pro Bulk-Anfrage
                    .setBulkSize(new ByteSizeValue(25, ByteSizeUnit.MB))  // Maximale Größe pro Bulk-Anfrage
                    .setFlushInterval(TimeValue.timeValueSeconds(5)) // Interval zur Übertragung von Daten
                    .setConcurrentRequests(1)         // Anzahl von gleichzeitigen Anfragen (0 = kein paralleler Betrieb)
                    .build();

            // Parent deletes are queued before child deletes, but because flushing is driven by
            // count, size and time, they may still travel in different bulk requests.
            for (String parentRecordId : openSearchParentRecordIDs) {
                bulkProcessor.add(new DeleteRequest(openSearchConfig.parent.index)
                        .id(parentRecordId));
            }
            if (childProcessingEnabled) {
                for (String childRecordId : openSearchChildRecordIDs) {
                    bulkProcessor.add(new DeleteRequest(openSearchConfig.child.index)
                        .id(childRecordId));
                }
            }
            // awaitClose flushes the remaining deletes and waits at most 15 minutes; after it
            // returns, a failure recorded by the listener is rethrown. An interrupt while waiting
            // is wrapped as LOG_SERVICE_ES_FAILURE by the catch below.
            bulkProcessor.awaitClose(15, TimeUnit.MINUTES);
            if (bulkException[0] != null) {
                throw bulkException[0];
            }

            LOG.fine("OpenSearch call done");

            // Effectively final copies let the anonymous Callable capture the processors; the
            // child copy is null without a child index and is then not used, because call() checks
            // childProcessingEnabled.
            final PercolatorsProcessor finalParentPercolatorsProcessor = parentPercolatorsProcessor;
            final PercolatorsProcessor finalChildPercolatorsProcessor = childPercolatorsProcessor;
            // Returned unstarted; running it is left to the caller. call() never throws: it logs
            // any exception and returns it, and it returns null on success, so FutureTask.get()
            // yields the outcome.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.parent.index, finalParentPercolatorsProcessor);
                        if (childProcessingEnabled) {
                            OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.child.index, finalChildPercolatorsProcessor);
                        }
                        return null;
                    }
                    catch (Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                        return ex;
                    }
                }
            });
        } catch (InterruptedException | OpenSearchException | OpenSearchRelatedException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch data.", ex);
        }
    }
    
    /**
     * Deletes the children of one parent that also match childQuery and childFilter. Returns null
     * without a child index, and also when no child matches, because the private deleteChildData
     * checks for an empty set.
     */
    @Override
    public FutureTask<Exception> deleteChildData(final LogServiceModuleInstance moduleInstance, final String parentId, final String timeZoneId, String childQuery,
            String childFilter) throws LogServiceException {
        LOG.info("deleteChildData moduleInstance=..., parentId=" + parentId + ", timeZoneId=" + timeZoneId + ", childQuery=" + childQuery + ", childFilter=" + childFilter);
        try {
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            final KeysConfig keysConfig = moduleInstance.getKeysConfig();
            
            // Without a child index there are no children to delete.
            if (openSearchConfig.child == null) {
                return null;
            }
            // As in the other child paths, the first child key column names the field that holds
            // the parent ID.
            final String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
            
            Set<String> childRecordIDs = fetchChildRecordIDs(parentKeyField, parentId,
                    openSearchConfig.child.index, childQuery, childFilter, timeZoneId);
            return deleteChildData(moduleInstance, childRecordIDs);
        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch child entries.", ex);
        }
    }
    
    /**
     * Finds the _id values of the children of a single parent that match childQuery and
     * childFilter, excluding percolator documents. The parent ID is matched exactly as given,
     * against the field the child mapping prefers for ID queries.
     */
    private Set<String> fetchChildRecordIDs(String parentKeyField, String parentId, String childIndexName, String childQuery, String childFilter,
            String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOG.info("fetchChildRecordIDs parentKeyField=" + parentKeyField + ", parentId=" + parentId + ", childIndexName=" + childIndexName + ", childQuery=" + childQuery + ", childFilter=" + childFilter + ", timeZoneId=" + timeZoneId);
        BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndexName));
        String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);

        QueryBuilder fetchChildIDsByParentIdQuery = QueryBuilders.constantScoreQuery(
                QueryBuilders.termsQuery(parentKeyQueryField, List.of(parentId))
        );
        QueryBuilder fetchChildIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addQueryBuilder(fetchChildIDsByParentIdQuery)
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();
        SearchRequest fetchChildIDsRequest = new SearchRequest()
                .indices(childIndexName)
                .source(
                        new SearchSourceBuilder()
                                .fetchSource(false)
                                .size(10_000)
                                .query(fetchChildIDsQuery)
                );
        Set<String> childRecordIDs = new HashSet<>();
        this.oss.search(fetchChildIDsRequest, (searchHit) -> {
            String childRecordID = searchHit.getId();
            childRecordIDs.add(childRecordID);
        });
        return childRecordIDs;
    }
    
    /**
     * Builds child document IDs from (parentId, childId) pairs, the same combination the
     * single-child getLogDataEntries uses for its get request, and deletes them. childIDs is
     * iterated directly, so it must not be null; an empty list leads to a null result.
     */
    @Override
    public FutureTask<Exception> deleteChildData(final LogServiceModuleInstance moduleInstance, final String parentId, final List<String> childIDs) throws LogServiceException {
        LOG.info("deleteChildData moduleInstance=" + moduleInstance + ", parentId=" + parentId + ", childIDs=...");
        Set<String> childRecordIDs = new HashSet<>();
        for (String childId : childIDs) {
            String childRecordId = OpenSearchRecordID.create(parentId, childId);
            childRecordIDs.add(childRecordId);
        }
        return deleteChildData(moduleInstance, childRecordIDs);        
    }
    
    /**
     * Common end of every child deletion. It returns null when there is no child index or nothing
     * to delete, checked in that order. Otherwise the percolator processor records the IDs and
     * runs processForDeleted, and after that one synchronous bulk request with a 60 second timeout
     * deletes them.
     */
    private FutureTask<Exception> deleteChildData(final LogServiceModuleInstance moduleInstance, Set<String> childRecordIDs) throws LogServiceException {
        LOG.info("deleteChildData moduleInstance=" + moduleInstance + ", childRecordIDs=...");
        try {
            final RestHighLevelClient osClient = this.oss.getClient();
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            
            final boolean childProcessingEnabled = openSearchConfig.child != null;
            if (!childProcessingEnabled) {
                return null;
            }
            if (childRecordIDs == null || childRecordIDs.isEmpty()) {
                return null;
            }
        
            Set<Percolator> childPercolatorsFromIndex = this.percolatorsManager.getAllValidPercolatorsFromIndex(this.oss, openSearchConfig.child.index);
            final PercolatorsProcessor childPercolatorsProcessor = new PercolatorsProcessorImpl(this.oss, openSearchConfig.child.index, childPercolatorsFromIndex);
            childPercolatorsProcessor.keepDeletedDatabaseIDs(childRecordIDs);
            childPercolatorsProcessor.processForDeleted();
            
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for (String childRecordId : childRecordIDs) {
                bulkRequest.add(new DeleteRequest(openSearchConfig.child.index).id(childRecordId));
            }
            // Any item failure raises LOG_SERVICE_ES_DELETE_FAILED, although OpenSearch may have
            // applied the other deletes of the bulk. That LogServiceException is not among the
            // caught types, so it reaches the caller unwrapped.
            BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_DELETE_FAILED, "Failed to delete log service data. OpenSearch error: ${error}",
                        MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }

            LOG.fine("OpenSearch call done");
            
            // Returned unstarted; when run, it informs the clients of the child index percolators
            // and returns any exception instead of throwing.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.child.index, childPercolatorsProcessor);
                        return null;
                    }
                    catch (Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                        return ex;
                    }
                }
            });
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch data.", ex);
        }
    }
    
    /**
     * Deletes every child in the child index that matches childQuery and childFilter, whatever its
     * parent. Returns null without a child index or when nothing matches.
     */
    @Override
    public FutureTask<Exception> deleteChildData(final LogServiceModuleInstance moduleInstance, final String timeZoneId, String childQuery,
            String childFilter) throws LogServiceException {
        LOG.info("deleteChildData moduleInstance=..., timeZoneId=" + timeZoneId + ", childQuery=" + childQuery + ", childFilter=" + childFilter);
        try {
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            
            if (openSearchConfig.child == null) {
                return null;
            }
            Set<String> childRecordIDs = fetchChildRecordIDs(
                    openSearchConfig.child.index, childQuery, childFilter, timeZoneId);
            return deleteChildData(moduleInstance, childRecordIDs);
        } catch (OpenSearchException | OpenSearchRelatedException | OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to delete OpenSearch child entries.", ex);
        }
    }
    
    /**
     * Same as the parent-scoped fetchChildRecordIDs but without the parent restriction: only the
     * skip-percolator clause, the string query and the mapping-based filters narrow the result.
     */
    private Set<String> fetchChildRecordIDs(String childIndexName, String childQuery, String childFilter,
            String timeZoneId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, OpenSearchIndexMappingNotFoundException {
        LOG.info("fetchChildRecordIDs childIndexName=" + childIndexName + ", childQuery=" + childQuery + ", childFilter=" + childFilter + ", timeZoneId=" + timeZoneId);
        BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(childIndexName));

        QueryBuilder fetchChildIDsQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addStringBasedQuery(childQuery)
                .addQueriesForFilters(childFilter, childIndexMapping, timeZoneId)
                .buildAsBoolFilterQuery();
        SearchRequest fetchChildIDsRequest = new SearchRequest()
                .indices(childIndexName)
                .source(
                        new SearchSourceBuilder()
                                .fetchSource(false)
                                .size(10_000)
                                .query(fetchChildIDsQuery)
                );
        Set<String> childRecordIDs = new HashSet<>();
        this.oss.search(fetchChildIDsRequest, (searchHit) -> {
            String childRecordID = searchHit.getId();
            childRecordIDs.add(childRecordID);
        });
        return childRecordIDs;
    }
    
    /**
     * Turns the configured fields into OpenSearch mapping properties. Type names are compared
     * case-insensitively, and fields marked skipOS are left out. A type matching none of the
     * listed names gets no property. Example: {amount: type DOUBLE} yields {amount: {type:
     * double}} plus the two fixed entries added after the loop. Both binary and attachment fields
     * map to type binary. Because the fixed entries are put last, they replace any configured
     * field of the same name, and the result is never empty.
     */
    public static Map<String, Object> fieldsAsOpenSearchMappingProperties(Map<String, FieldsConfig.Field> fields) {
        LOG.fine("fieldsAsOpenSearchMappingProperties fields=" + fields);
        Map<String, Object> properties = new HashMap<>();
        if (fields != null && !fields.isEmpty()) {
            for (String fieldName : fields.keySet()) {
                FieldsConfig.Field field = fields.get(fieldName);
                if (field.skipOS) {
                    continue;
                }
                // Each check is an independent if, but the type names are distinct, so at most one
                // of them puts a property for a field.
                if ("binary".equalsIgnoreCase(field.type) || "attachment".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "binary"));
                }
                if ("integer".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "integer"));
                }
                if ("long".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "long"));
                }
                if ("float".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "float"));
                }
                if ("double".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "double"));
                }
                if ("boolean".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "boolean"));
                }
                // timestamp gets a plain date type with OpenSearch's default date formats, while
                // date:iso8601_millis pins the formats to optional-time strings or epoch
                // milliseconds.
                if ("timestamp".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "date"));
                }
                if ("date:iso8601_millis".equalsIgnoreCase(field.type)) {
                    properties.put(fieldName, MapUtil.mapOf("type", "date", "format", "strict_date_optional_time||epoch_millis"));
                }
                // the type "text" additionally gets raw and lowercase keyword sub fields (for a better search experience)
                if ("text".equalsIgnoreCase(field.type)) {
                    // The lowercase sub field refers to a normalizer by the name
                    // lowercaseNormalizer, which has to exist in the index settings for the
                    // mapping to be accepted.
                    properties.put(fieldName, MapUtil.mapOf("type", "text",
                            "fields", MapUtil.mapOf(
                                    "raw", MapUtil.mapOf("type", "keyword"),
                                    "lowercase", MapUtil.mapOf("type", "keyword", "normalizer", "lowercaseNormalizer")
                            )
                    ));
                }
            }
        }
        
        // needed if percolator queries are to be fulfilled:
        properties.put("_percolator_query", MapUtil.mapOf("type", "percolator"));

        // the external reference map is stored as a flat object:
        properties.put("externalReference", MapUtil.mapOf("type", "flat_object"));

        // Always contains at least _percolator_query and externalReference.
        return properties;
    }

    /**
     * Builds the mapping body used for index creation and mapping updates: dynamic_templates from
     * the constructor when present, and the properties from fieldsAsOpenSearchMappingProperties.
     * The properties check always passes, because that method always adds two fixed entries.
     */
    private Map<String, Object> fieldsAsOpenSearchMapping(final OpenSearchService oss, final Map<String, FieldsConfig.Field> fields) {
        LOG.fine("fieldsAsOpenSearchMapping oss=..., fields=" + fields);
        Map<String, Object> mapping = new HashMap<>();
        if (this.defaultDynamicTemplates != null && !this.defaultDynamicTemplates.isEmpty()) {
            mapping.put("dynamic_templates", this.defaultDynamicTemplates);
        }
        Map<String, Object> properties = fieldsAsOpenSearchMappingProperties(fields);
        if (properties != null && !properties.isEmpty()) {
            mapping.put("properties", properties);
        }
        return mapping;
    }

    /**
     * Same as the five-argument logData, with no external reference data.
     */
    @Override
    public FutureTask<Exception> logData(final LogServiceModuleInstance moduleInstance, final ZonedDateTime currentDateTime, LogData logData) throws LogServiceException {
        return logData(moduleInstance, currentDateTime, logData, null);
    }

    /**
     * Indexes or partially updates the parent and child documents of every entry in one bulk
     * request, after making sure both indices and their attachments pipelines are prepared. The
     * returned unstarted task, when run, informs percolator clients about the bulk result. Errors
     * from record ID creation and from failed bulk items propagate as LogServiceException.
     */
    @Override
    public FutureTask<Exception> logData(final LogServiceModuleInstance moduleInstance, final ZonedDateTime currentDateTime, LogData logData, final ExternalReferenceData externalReferenceData) throws LogServiceException {
        LOG.info("logData moduleInstance=" + moduleInstance + ", currentDateTime=" + currentDateTime + ", logData=..., externalReferenceData=...");
        try {
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            final KeysConfig keysConfig = moduleInstance.getKeysConfig();
            final FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();
            final LookupJoins lookupJoins = moduleInstance.getLookupJoins();
            
            final boolean childProcessingEnabled = openSearchConfig.child != null;
            
            // Preparation is serialized per index kind across all instances. The parent lock is
            // released before the child lock is taken, and the child lock is taken even without a
            // child index, since the flag is checked inside it.
            synchronized (PARENT_INDEX_LOCK) {
                prepareParentIndexIfNotAlreadyDone(openSearchConfig, fieldsConfig);
            }
            synchronized (CHILD_INDEX_LOCK) {
                if (childProcessingEnabled) {
                    prepareChildIndexIfNotAlreadyDone(openSearchConfig, fieldsConfig);
                }
            }
            
            final RestHighLevelClient osClient = this.oss.getClient();
            // Skip lists and lowercase timestamp field names are read once from the fields config
            // and reused for every entry.
            final Set<String> parentFieldsToSkip = fieldsConfig.getOpenSearchParentFieldsToSkip();
            final Set<String> childFieldsToSkip = fieldsConfig.getOpenSearchChildFieldsToSkip();
            final Set<String> parentTimestampFieldsInLowerCase = fieldsConfig.getParentTimestampFieldsInLowerCase();
            final Set<String> childTimestampFieldsInLowerCase = fieldsConfig.getChildTimestampFieldsInLowerCase();
            
            Map<String, Object> parentData;
            Map<String, Object> childData;
            String parentRecordId;
            String childRecordId;
            UpdateRequest updateRequest;
            IndexRequest indexRequest;
            // All parent and child operations of the whole LogData go into this one request, with
            // a 60 second timeout.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for (LogData.Entry logDataEntry : logData) {
                // An entry without a parent can still contribute children below.
                if (logDataEntry.hasParent()) {
                    parentData = logDataEntry.parent();
                    // The step order matters. Lookup joins run first, so joined fields are also
                    // subject to the skip list. Sysdate placeholders are replaced before date
                    // values are converted to the OpenSearch format. External reference data is
                    // added after skipping, so the skip list cannot drop it. The record ID is
                    // built last, so key columns must survive the skip list, or createRecordId
                    // throws.
                    parentData = createDataContainerWithLookupJoinData(parentData, lookupJoins);
                    parentData = FieldsConfig.createDataContainerWithoutFieldsToSkip(parentData, parentFieldsToSkip);
                    parentData = FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(parentData, parentTimestampFieldsInLowerCase, currentDateTime, null);
                    parentData = createDataContainerWithExternalReferenceDataAdded(parentData, externalReferenceData);
                    parentData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(parentData);
                    parentRecordId = createRecordId(keysConfig.parent.getIdColumnsAsList(), parentData);

                    // Partial entries become UpdateRequests that merge the given fields into the
                    // existing document without an ingest pipeline; an update of a document that
                    // does not exist fails as a bulk item failure. Full entries become
                    // IndexRequests that replace the document and pass through the index's
                    // attachments pipeline.
                    if (logDataEntry.partialUpdate()) {
                        updateRequest = new UpdateRequest()
                                .index(openSearchConfig.parent.index)
                                .id(parentRecordId)
                                .doc(parentData, XContentType.JSON);
                        bulkRequest.add(updateRequest);
                    } else {
                        indexRequest = new IndexRequest()
                            .index(openSearchConfig.parent.index)
                            .id(parentRecordId)
                            .source(parentData, XContentType.JSON);
                        indexRequest.setPipeline(this.oss.getAttachmentsPipelineName(openSearchConfig.parent.index));
                        bulkRequest.add(indexRequest);
                    }
                }

                // Children are skipped silently when no child index is configured, and unlike
                // parents they get no external reference data.
                if (childProcessingEnabled) {
                    if (logDataEntry.hasChilds()) {
                        for (Map<String, Object> child : logDataEntry.childs()) {
                            childData = child;
                            childData = createDataContainerWithLookupJoinData(childData, lookupJoins);
                            childData = FieldsConfig.createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);
                            childData = FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(childData, childTimestampFieldsInLowerCase, currentDateTime, null);
                            childData = createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(childData);

                            // The child ID comes from the child key columns, whose first column is
                            // the field that other methods query as the parent ID.
                            childRecordId = createRecordId(keysConfig.child.getIdColumnsAsList(), childData);

                            if (logDataEntry.partialUpdate()) {
                                updateRequest = new UpdateRequest()
                                    .index(openSearchConfig.child.index)
                                    .id(childRecordId)
                                    .doc(childData, XContentType.JSON);
                                bulkRequest.add(updateRequest);
                            } else {
                                indexRequest = new IndexRequest()
                                    .index(openSearchConfig.child.index)
                                    .id(childRecordId)
                                    .source(childData, XContentType.JSON);
                                indexRequest.setPipeline(this.oss.getAttachmentsPipelineName(openSearchConfig.child.index));
                                bulkRequest.add(indexRequest);
                            }
                        }
                    }
                }
            }
            // Sent synchronously; any item failure throws LOG_SERVICE_ES_LOGGING_FAILED, though
            // OpenSearch may have applied the other items. That exception, like one from
            // createRecordId, is not among the caught types and reaches the caller unwrapped.
            BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            if (bulkResponse.hasFailures()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, "Failed to bulk index the given log service data. OpenSearch error: ${error}",
                        MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }
        
            LOG.fine("OpenSearch call done");
            
            // Returned unstarted; when run, it hands the same bulk response to
            // informClientsAboutReplicatedData for the parent index and, if configured, for the
            // child index, and it returns any exception instead of throwing.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.parent.index, bulkResponse);
                        if (childProcessingEnabled) {
                            OpenSearchLogService.this.percolatorsManager.informClientsAboutReplicatedData(OpenSearchLogService.this.oss, openSearchConfig.child.index, bulkResponse);
                        }
                        return null;
                    }
                    catch (Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                        return ex;
                    }
                }
            });
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to log data in OpenSearch.", ex);
        }
    }

    /**
     * Hands BpcIndexState a callback that creates the parent index with the default settings and a
     * mapping built from the parent fields; whether the callback runs is decided by the index
     * state. Called only under PARENT_INDEX_LOCK from logData.
     */
    private void prepareParentIndexIfNotAlreadyDone(final OpenSearchConfig openSearchConfig, final FieldsConfig fieldsConfig) throws LogServiceException {
        try {
            final BpcIndexState parentIndexState = this.oss.getIndexState(openSearchConfig.parent.index);
            parentIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.createIndex(openSearchConfig.parent.index, OpenSearchLogService.this.defaultIndexCreationSettings, 
                            fieldsAsOpenSearchMapping(OpenSearchLogService.this.oss, fieldsConfig.parent));
                }
            });
            // The pipeline is checked on every call, even when the index already existed, so a
            // missing attachments pipeline is created again.
            if (!this.oss.existsAttachmentsPipeline(openSearchConfig.parent.index)) {
                this.oss.prepareAttachmentsPipeline(openSearchConfig.parent.index);
            }
        } catch (Exception ex) {
            // Every failure, including one from index creation, becomes
            // LOG_SERVICE_ES_LOGGING_FAILED with the original exception as cause; the parameter
            // map carries the index name and the localized error text.
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, "Failed to prepare the parent index: ${error}",
                    MapUtil.mapOf("index", openSearchConfig.parent.index, "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Mirror of prepareParentIndexIfNotAlreadyDone for the child index and child fields, called
     * only under CHILD_INDEX_LOCK and only when a child index is configured.
     */
    private void prepareChildIndexIfNotAlreadyDone(final OpenSearchConfig openSearchConfig, final FieldsConfig fieldsConfig) throws LogServiceException {
        try {
            final BpcIndexState childIndexState = this.oss.getIndexState(openSearchConfig.child.index);
            childIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.createIndex(openSearchConfig.child.index, OpenSearchLogService.this.defaultIndexCreationSettings, 
                        fieldsAsOpenSearchMapping(OpenSearchLogService.this.oss, fieldsConfig.child));
                    }
                });
            if (!this.oss.existsAttachmentsPipeline(openSearchConfig.child.index)) {
                this.oss.prepareAttachmentsPipeline(openSearchConfig.child.index);
            }
        } catch (Exception ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_LOGGING_FAILED, "Failed to prepare the child index: ${error}",
                    MapUtil.mapOf("index", openSearchConfig.child.index, "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Enriches one record with lookup join data. Without joins it returns the given map itself;
     * otherwise it returns a copy extended by each join in turn. The input map is never changed.
     */
    public Map<String, Object> createDataContainerWithLookupJoinData(Map<String, Object> data, LookupJoins lookupJoins) throws OpenSearchRelatedException {
        if (lookupJoins == null || !lookupJoins.hasEntries()) {
            return data;
        }
        Map<String, Object> result = new HashMap<>(data);
        for (LookupJoin lookupJoin : lookupJoins.getEntries()) {
            // The key is read from the growing result, so a join can use a field added by an
            // earlier join. Lookup is case-sensitive, because result is a HashMap.
            Object value = result.get(lookupJoin.getKeyField());
            if (value != null) {
                Map<String, Object> alreadyPrefixedLookupData = lookupJoin.getAlreadyPrefixedLookupData(this.oss, value);
                // Joined fields overwrite existing fields of the same name.
                result.putAll(alreadyPrefixedLookupData);
            }
        }
        return result;
    }

    /**
     * Returns the given map when there is no external reference data; otherwise it returns a copy
     * with the data's map stored under externalReference, replacing any field of that name. That
     * field is mapped as flat_object.
     */
    private Map<String, Object> createDataContainerWithExternalReferenceDataAdded(Map<String, Object> data, ExternalReferenceData externalReferenceData) {
        if (externalReferenceData == null || externalReferenceData.isEmpty()) {
            return data;
        }
        Map<String, Object> result = new HashMap<>(data);
        result.put("externalReference", externalReferenceData.asMap());
        return result;
    }

    /**
     * Always returns a new map, with date values replaced by the service's OpenSearch formatting
     * and every other value, null included, copied as is. The instanceof order matters:
     * java.sql.Date and java.sql.Timestamp are subclasses of java.util.Date, so testing
     * java.util.Date first would send them to the generic overload.
     */
    private Map<String, Object> createDataContainerWithConvertedValuesLikeOpenSearchNeedsThem(Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();
        data.forEach((key, value) -> {
            if (value instanceof java.sql.Date) {
                result.put(key, this.oss.formatForOpenSearch((java.sql.Date) value));
            } else if (value instanceof java.sql.Timestamp) {
                result.put(key, this.oss.formatForOpenSearch((java.sql.Timestamp) value));
            } else if (value instanceof java.util.Date) {
                result.put(key, this.oss.formatForOpenSearch((java.util.Date) value));
            } else {
                result.put(key, value);
            }
        });
        return result;
    }

    /**
     * Reapplies the mapping built from the current fields config to the parent and child indices,
     * under the matching locks, but only to indices that already exist. A failed update is logged
     * as SEVERE and not rethrown, so the child update is still attempted. A null instance does
     * nothing.
     */
    public void updateOpenSearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException, OpenSearchRelatedException {
        LOG.info("updateOpenSearchIndexMappings logServiceModuleInstance=...");
        if (logServiceModuleInstance != null) {
            final OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
            final FieldsConfig fieldsConfig = logServiceModuleInstance.getFieldsConfig();
            
            final boolean childProcessingEnabled = openSearchConfig.child != null;
            
            synchronized (PARENT_INDEX_LOCK) {
                if (this.oss.existsIndex(openSearchConfig.parent.index)) {
                    try {
                        this.oss.updateIndexMapping(openSearchConfig.parent.index, fieldsAsOpenSearchMapping(this.oss, fieldsConfig.parent));
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Failed to update the parent index mapping (" + openSearchConfig.parent.index + ") of the log service module instance: " + logServiceModuleInstance, ex);
                    }
                }
            }
            if (childProcessingEnabled) {
                synchronized (CHILD_INDEX_LOCK) {
                    if (this.oss.existsIndex(openSearchConfig.child.index)) {
                        try {
                            this.oss.updateIndexMapping(openSearchConfig.child.index, fieldsAsOpenSearchMapping(this.oss, fieldsConfig.child));
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Failed to update the child index mapping (" + openSearchConfig.child.index + ") of the log service module instance: " + logServiceModuleInstance, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns one page of parent documents, and optionally their children, that match the query
     * and filter. start falls back to 0 when null or negative. limit falls back to 100 when null,
     * negative or above 10,000, e.g. limit 20,000 becomes 100. Before searching, the parent
     * index's max_result_window is set, and the requested range is checked against it.
     */
    @Override
    public LogDataEntries getLogDataEntries(final LogServiceModule logServiceModule, final LogServiceModuleInstance moduleInstance, final String timeZoneId, Integer start, Integer limit,
            String parentQuery, String parentFilter, String parentSort, String childSort, boolean addChildren) throws LogServiceException {
        LOG.info("getLogDataEntries logServiceModule=..., moduleInstance=..., timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort=" + parentSort + ", childSort=" + childSort + ", addChildren=" + addChildren);
        try {
            if (start == null || start < 0) {
                start = 0;
                LOG.finest("No start parameter or out of range. Set start to " + start);
            }
            if (limit == null || limit < 0 || limit > 10_000) {
                limit = 100;
                LOG.finest("No limit parameter or out of range. Set limit to " + limit);
            }
            final RestHighLevelClient osClient = this.oss.getClient();
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            
            final boolean childProcessingEnabled = openSearchConfig.child != null;
            final KeysConfig keysConfig = moduleInstance.getKeysConfig();
            
            // Both settings are cast to int, so their values must be Integer. es_data_view_limit
            // is the bound for start + limit, and es_data_count_limit caps how many total hits are
            // counted.
            int maxResultWindowSize = (int)logServiceModule.getConfiguration().getSetting("es_data_view_limit").getValue();
            int maxDataCount = (int)logServiceModule.getConfiguration().getSetting("es_data_count_limit").getValue();
            try {
                // max_result_window is written to the parent index on every call; a failure is
                // only logged as a warning, and the range check below still uses the configured
                // value.
                Settings settings = Settings.builder().put("max_result_window", maxResultWindowSize).build();
                osClient.indices().putSettings(new UpdateSettingsRequest(openSearchConfig.parent.index).settings(settings), RequestOptions.DEFAULT);
            } catch (Exception e) {
                LOG.warning(e.getLocalizedMessage());
            }
            // Example: start 9,950, limit 100 and a window of 10,000 give 10,050, which exceeds
            // the window, so the call fails with LOG_SERVICE_ES_QUERY_RANGE_LIMIT before any
            // search runs.
            if (start + limit > maxResultWindowSize) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_QUERY_RANGE_LIMIT,
                        "Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}",
                        MapUtil.mapOf("from", start, "to", (start + limit), "settingName", "es_data_view_limit", "maxResultWindowSize", maxResultWindowSize)
                );
            }
            
            BpcIndexMapping parentIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(openSearchConfig.parent.index));
            // By default, parents are sorted by their key columns descending and children by
            // theirs ascending; explicit parentSort or childSort replaces that order.
            List<SortBuilder> parentSortBuilders = createSortBuilders(parentSort, keysConfig.parent.getIdColumnsAsList(), "DESC", parentIndexMapping);
            
            List<SortBuilder> childSortBuilders = null;
            String parentKeyField = null;
            String parentKeyQueryField = null;
            // The child mapping, sort and parent key field are only resolved when children are
            // requested and a child index exists; otherwise these stay null and are not used.
            if (addChildren && childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(openSearchConfig.child.index));
                childSortBuilders = createSortBuilders(childSort, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);
                            
                parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);
            }
            
            QueryBuilder osQuery = new BpcQueryBuilder()
                    .addSkipPercolatorDocumentsQuery()
                    .addStringBasedQuery(parentQuery)
                    .addQueriesForFilters(parentFilter, parentIndexMapping, timeZoneId)
                    .buildAsBoolFilterQuery();
            SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .from(start)
                    .size(limit)
                    .trackTotalHitsUpTo(maxDataCount)
                    .query(osQuery);
            for (SortBuilder parentSortBuilder : parentSortBuilders) {
                ssb.sort(parentSortBuilder);
            }
            SearchRequest searchRequest = new SearchRequest()
                    .indices(openSearchConfig.parent.index)
                    .source(ssb);
            
            LogDataEntries logData = new LogDataEntries();
            // from and size select only the requested page; each hit's _id and source become one
            // entry, in sort order.
            SearchResponse searchResponse = this.oss.search(searchRequest, RequestOptions.DEFAULT);
            for (SearchHit searchHit : searchResponse.getHits()) {
                String parentId = searchHit.getId();
                Map<String, Object> parentDocument = searchHit.getSourceAsMap();
                logData.addEntry(parentId, parentDocument);
            }
            this.oss.releaseScrollId(searchResponse);
            
            // Children for the whole page come from one terms query over all of the page's parent
            // IDs. Each child is attached by the value of parentKeyField in its source, converted
            // with String.valueOf, and a child without that field is dropped. The source key has
            // to match parentKeyField in exact case.
            if (addChildren && childProcessingEnabled) {
                List<Map<String,Object>> childDocuments = fetchAllChildDocumentsOfParents(
                        openSearchConfig.child.index, parentKeyQueryField, logData.getParentIDs(), childSortBuilders);
                for (Map<String,Object> childDocument : childDocuments) {
                    Object parentIdObject = childDocument.get(parentKeyField);
                    if (parentIdObject != null) {
                        String parentId = String.valueOf(parentIdObject);
                        logData.addChildDocument(parentId, childDocument);
                    }
                }
            }
            
            return logData;
        } catch (OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Returns one parent, fetched by the ID from OpenSearchRecordID.create(parentId), together
     * with every child whose parent field holds parentId, sorted ascending by the child key
     * columns. Without a child index, the children list passed to addEntry is null. Get errors
     * arrive as IOException and are wrapped like search errors.
     */
    @Override
    public LogDataEntries getLogDataEntries(final LogServiceModuleInstance moduleInstance, final String parentId) throws LogServiceException {
        LOG.info("getLogDataEntries moduleInstance=..., parentId=" + parentId);
        try {
            final RestHighLevelClient osClient = this.oss.getClient();
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            
            final boolean childProcessingEnabled = openSearchConfig.child != null;
            final KeysConfig keysConfig = moduleInstance.getKeysConfig();
            
            String parentDocumentId = OpenSearchRecordID.create(parentId);
            Map<String,Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

            List<Map<String,Object>> childDocuments = null;
            if (childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(openSearchConfig.child.index));
                
                List<SortBuilder> childSortBuilders = createSortBuilders(null, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);
                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);
                // Children are queried by the raw parentId, not by the converted document ID, and
                // no percolator exclusion is applied.
                childDocuments = fetchAllChildDocumentsOfParents(openSearchConfig.child.index, parentKeyQueryField, List.of(parentId), childSortBuilders);
            }

            LogDataEntries logDataEntries = new LogDataEntries();
            logDataEntries.addEntry(parentId, parentDocument, childDocuments);
            return logDataEntries;
        } catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Like the two-argument single-parent getLogDataEntries, but the children are narrowed by
     * childQuery and childFilter and percolator documents are excluded. The parent itself is
     * fetched by ID and is not filtered.
     */
    @Override
    public LogDataEntries getLogDataEntries(final LogServiceModuleInstance moduleInstance, final String parentId, final String timeZoneId, String childQuery,
            String childFilter) throws LogServiceException {
        LOG.info("getLogDataEntries moduleInstance=..., parentId=" + parentId + ", timeZoneId=" + timeZoneId + ", childQuery=" + childQuery + ", childFilter=" + childFilter);
        try {
            final RestHighLevelClient osClient = this.oss.getClient();
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            
            final boolean childProcessingEnabled = openSearchConfig.child != null;
            final KeysConfig keysConfig = moduleInstance.getKeysConfig();
            
            String parentDocumentId = OpenSearchRecordID.create(parentId);
            Map<String,Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

            List<Map<String,Object>> childDocuments = null;
            if (childProcessingEnabled) {
                BpcIndexMapping childIndexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(openSearchConfig.child.index));
                
                List<SortBuilder> childSortBuilders = createSortBuilders(null, keysConfig.child.getIdColumnsAsList(), "ASC", childIndexMapping);
                String parentKeyField = keysConfig.child.getIdColumnsAsList().get(0);
                String parentKeyQueryField = childIndexMapping.getPreferredQueryFieldForIDs(parentKeyField);
                childDocuments = fetchChildDocumentsOfParents(openSearchConfig.child.index, parentKeyQueryField, List.of(parentId), childSortBuilders,
                        timeZoneId, childQuery, childFilter);
            }

            LogDataEntries logDataEntries = new LogDataEntries();
            logDataEntries.addEntry(parentId, parentDocument, childDocuments);
            return logDataEntries;
        } catch (IOException | OpenSearchIndexNotFoundException | OpenSearchIndexMappingNotFoundException | OpenSearchException | OpenSearchRelatedException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }

    /**
     * Returns one parent together with one child, both fetched by document ID; the child ID is
     * built from the (parentId, childId) pair. Returns null without a child index. The single
     * child is wrapped in a one-element list for addEntry.
     */
    @Override
    public LogDataEntries getLogDataEntries(final LogServiceModuleInstance moduleInstance, final String parentId, final String childId) throws LogServiceException {
        LOG.info("getLogDataEntries moduleInstance=..., parentId=" + parentId + ", childId=" + childId);
        try {
            final RestHighLevelClient osClient = this.oss.getClient();
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            
            final boolean childProcessingEnabled = openSearchConfig.child != null;
            if (!childProcessingEnabled) {
                return null;
            }

            String parentDocumentId = OpenSearchRecordID.create(parentId);
            Map<String,Object> parentDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.parent.index, parentDocumentId);

            String childDocumentId = OpenSearchRecordID.create(parentId, childId);
            Map<String,Object> childDocument = fetchDocumentFromIndexById(osClient, openSearchConfig.child.index, childDocumentId);
            
            LogDataEntries logDataEntries = new LogDataEntries();
            logDataEntries.addEntry(parentId, parentDocument, ListUtil.listOf(childDocument));
            return logDataEntries;
        } catch (IOException | OpenSearchException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to get log data from OpenSearch.", ex);
        }
    }
    
    /**
     * Runs a single get request by document ID and returns the response's source map. Client
     * errors propagate as IOException or OpenSearchException, and the callers wrap them.
     */
    private Map<String, Object> fetchDocumentFromIndexById(RestHighLevelClient osClient, String index, String documentId) throws IOException {
        LOG.info("fetchDocumentFromIndexById osClient=..., index=" + index + ", documentId=" + documentId);
        GetRequest getReq = new GetRequest()
                .index(index)
                .id(documentId);
        GetResponse response = osClient.get(getReq, RequestOptions.DEFAULT);
        return response.getSourceAsMap();
    }

    /**
     * Drops the parent and child indices of the instance, each independently. A null instance, a
     * null config or a missing parent or child entry skips the corresponding drop.
     */
    public void dropIndices(LogServiceModuleInstance moduleInstance) throws LogServiceSettingsException, OpenSearchRelatedException {
        LOG.info("dropIndices moduleInstance=...");
        if (moduleInstance != null) {
            final OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
            if (openSearchConfig != null && openSearchConfig.parent != null) {
                dropIndex(openSearchConfig.parent.index);
            }
            if (openSearchConfig != null && openSearchConfig.child != null) {
                dropIndex(openSearchConfig.child.index);
            }
        }
    }

    /**
     * Treats the name as a possible alias: if it resolves to concrete indices, each of them is
     * deleted; otherwise the name itself is deleted. A null or empty name, or one for which
     * existsIndex is false, does nothing.
     */
    private void dropIndex(String aliasOfIndex) throws OpenSearchRelatedException {
        LOG.info("dropIndex aliasOfIndex=" + aliasOfIndex);
        if (!StringUtil.isNullOrEmpty(aliasOfIndex) && this.oss.existsIndex(aliasOfIndex)) {
            Set<String> indexNames = this.oss.getIndexNamesWithAlias(aliasOfIndex);
            if (indexNames.isEmpty()) {
                this.oss.deleteIndex(aliasOfIndex);
            } else {
                for (String name : indexNames) {
                    this.oss.deleteIndex(name);
                }
            }
        }
    }
}

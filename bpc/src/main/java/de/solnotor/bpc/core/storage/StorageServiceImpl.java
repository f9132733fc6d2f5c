/*
 * Keeps JSON items in per-store OpenSearch indices and decides per item who may see or change
 * them. Owners and admins may read and change an item, and anyone may read it once it is shared.
 * Every public method validates the store id through indexOf before contacting OpenSearch. Writes
 * pass through write, which stamps the time, creates the index on demand and waits until the
 * change is searchable. OpenSearch and I/O errors are sorted by failure into caller errors and
 * server errors.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.BpcAdminRole;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.opensearch.OpenSearchException;
import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * Keeps each store in the OpenSearch index "bpc-storage-&lt;store id in lower case&gt;", created with
 * the store's first item; an item is a document <code>{owner, shared, lastModified, data}</code>
 * under its id. Writes are visible to the next read.
 */
public class StorageServiceImpl implements StorageService {

    private static final Logger LOG = Logger.getLogger(StorageServiceImpl.class.getName());
    private static final String INDEX_PREFIX = "bpc-storage-";
    /**
     * Allows 1 to 200 characters, and the index name is lower-cased, so the store ids "Orders" and
     * "orders" share the index "bpc-storage-orders".
     */
    private static final Pattern STORE_ID = Pattern.compile("[A-Za-z0-9_-]{1,200}");
    /**
     * Field types fixed at index creation: owner as keyword and shared as boolean so the access
     * term queries match exactly, and lastModified as date so the default newest-first sort orders
     * by time.
     */
    private static final Map<String, Object> MAPPING = MapUtil.mapOf("properties", MapUtil.mapOf(
            "owner", MapUtil.mapOf("type", "keyword"),
            "shared", MapUtil.mapOf("type", "boolean"),
            "lastModified", MapUtil.mapOf("type", "date"),
            "data", MapUtil.mapOf("type", "object")));

    /**
     * Supplies both the client, fetched again on each call through client(), and the index
     * mappings that getItems reads.
     */
    private final OpenSearchService openSearchService;

    public StorageServiceImpl(OpenSearchService openSearchService) {
        this.openSearchService = openSearchService;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filter, String sort, String timeZoneId,
            UserSession userSession) throws SystemException {
        String index = indexOf(storeId);
        try {
            // A missing index gives the store-not-found error here instead of a failed search.
            if (!exists(index)) {
                throw new StoreNotFoundException(storeId);
            }
            // The index's own mapping lets filters and sort fields be interpreted by their stored
            // types.
            BpcIndexMapping indexMapping = new BpcIndexMapping(openSearchService.getMappingMetaData(index));
            BpcQueryBuilder queryBuilder = new BpcQueryBuilder()
                    .addStringBasedQuery(query)
                    .addQueriesForFilters(filter, indexMapping, timeZoneId);
            // Non-admins see only their own or shared items: a bool query holding only should
            // clauses needs at least one of them to match, and it is added next to the caller's
            // query and filters.
            if (!userSession.hasRole(BpcAdminRole.NAME)) {
                queryBuilder.addQueryBuilder(QueryBuilders.boolQuery()
                        .should(QueryBuilders.termQuery("owner", userSession.getLoginName()))
                        .should(QueryBuilders.termQuery("shared", true)));
            }
            // Without a sort argument the newest change comes first.
            BpcSortBuilder sortBuilder = StringUtil.isNullOrEmpty(sort)
                    ? BpcSortBuilder.init(indexMapping).addSort("lastModified", "DESC")
                    : BpcSortBuilder.init(indexMapping).addSortFromCompactFormat(sort);
            // trackTotalHits(true) keeps the reported total exact past OpenSearch's default count
            // limit of 10,000 hits.
            SearchSourceBuilder source = new SearchSourceBuilder().from(start).size(limit).trackTotalHits(true)
                    .query(queryBuilder.buildAsBoolFilterQuery());
            for (SortBuilder fieldSort : sortBuilder.build()) {
                source.sort(fieldSort);
            }
            SearchResponse response = client().search(new SearchRequest(index).source(source), RequestOptions.DEFAULT);
            List<StoreItem> items = new ArrayList<>();
            for (SearchHit hit : response.getHits()) {
                items.add(toItem(hit.getId(), hit.getSourceAsMap()));
            }
            // The total counts every matching item, while items holds only the page from start
            // with at most limit entries.
            return new StoreItems(storeId, start, limit, response.getHits().getTotalHits().value, items);
        } catch (IllegalArgumentException ex) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, ex.getMessage());
        } catch (IOException | OpenSearchException ex) {
            throw failure(ex);
        }
    }

    @Override
    public StoreItem getItem(String storeId, String itemId, UserSession userSession) throws SystemException {
        StoreItem item = getExisting(storeId, itemId);
        // The existence check in getExisting comes first, so a missing item gives not-found
        // instead of no-access; reading is also allowed when the item is shared.
        if (!mayChange(item, userSession) && !item.isShared()) {
            throw noAccess(storeId, itemId);
        }
        return item;
    }

    @Override
    public void createItem(String storeId, StoreItem storeItem, UserSession userSession) throws SystemException {
        // Any owner in the request is replaced by the caller, so nobody can create an item in
        // another user's name.
        storeItem.setOwner(userSession.getLoginName());
        // CREATE makes OpenSearch refuse an id that already exists; that conflict is not a 400, so
        // failure reports it as an OpenSearchRelatedException.
        write(storeId, storeItem, DocWriteRequest.OpType.CREATE);
    }

    @Override
    public void updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession) throws SystemException {
        // read gives null both for a missing item and for a missing store, so either case falls
        // through to creation, and write then also creates the index.
        StoreItem existing = read(indexOf(storeId), storeItem.getId());
        if (existing != null && !mayChange(existing, userSession)) {
            throw noAccess(storeId, storeItem.getId());
        }
        // An update keeps the original owner even when an admin makes it.
        storeItem.setOwner(existing == null ? userSession.getLoginName() : existing.getOwner());
        write(storeId, storeItem, DocWriteRequest.OpType.INDEX);
    }

    @Override
    public void deleteItem(String storeId, String itemId, UserSession userSession) throws SystemException {
        if (!mayChange(getExisting(storeId, itemId), userSession)) {
            throw noAccess(storeId, itemId);
        }
        try {
            // WAIT_UNTIL returns only once the deletion is visible to search, so the next getItems
            // no longer lists the item.
            client().delete(new DeleteRequest(indexOf(storeId), itemId).setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw failure(ex);
        }
    }

    private static boolean mayChange(StoreItem item, UserSession userSession) {
        // Objects.equals also covers an item without an owner, which then matches only a session
        // whose login name is null.
        return userSession.hasRole(BpcAdminRole.NAME) || Objects.equals(item.getOwner(), userSession.getLoginName());
    }

    private static SystemException noAccess(String storeId, String itemId) {
        return new SystemException(BpcErrorCode.STORAGE_NO_ACCESS_RIGHT, "No access rights to the item '${itemId}' of the store '${storeId}'.",
                MapUtil.mapOf("storeId", storeId, "itemId", itemId));
    }

    /**
     * The item, from a store that exists.
     */
    private StoreItem getExisting(String storeId, String itemId) throws SystemException {
        String index = indexOf(storeId);
        // Checked separately because read alone cannot tell a missing store from a missing item.
        if (!exists(index)) {
            throw new StoreNotFoundException(storeId);
        }
        StoreItem item = read(index, itemId);
        if (item == null) {
            throw new SystemException(BpcErrorCode.STORAGE_ITEM_NOT_FOUND, "The store '${storeId}' has no item '${itemId}'.",
                    MapUtil.mapOf("storeId", storeId, "itemId", itemId));
        }
        return item;
    }

    /**
     * The item, or null when it or its store does not exist.
     */
    private StoreItem read(String index, String itemId) throws SystemException {
        try {
            // A get by id reads the latest written version even before a refresh, so a write is
            // seen at once.
            GetResponse response = client().get(new GetRequest(index, itemId), RequestOptions.DEFAULT);
            return response.isExists() ? toItem(itemId, response.getSourceAsMap()) : null;
        } catch (OpenSearchException ex) {
            // A get on an index that does not exist fails with 404, which counts as no item.
            if (ex.status() == RestStatus.NOT_FOUND) {
                return null;
            }
            throw failure(ex);
        } catch (IOException ex) {
            throw failure(ex);
        }
    }

    /**
     * Writes the item with the time of the change, creating its store when there is none.
     */
    private void write(String storeId, StoreItem storeItem, DocWriteRequest.OpType opType) throws SystemException {
        String index = indexOf(storeId);
        // Truncated to milliseconds so the ISO-8601 UTC text suits the date mapping; the stamp is
        // also set on the caller's object.
        storeItem.setLastModified(Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        try {
            // Two requests may both see no index here; createStore tolerates the one that loses.
            if (!exists(index)) {
                createStore(index);
            }
            // The item id becomes the document id and is not part of the stored source.
            client().index(new IndexRequest(index).id(storeItem.getId()).opType(opType)
                    .source(MapUtil.mapOf("owner", storeItem.getOwner(), "shared", storeItem.isShared(),
                            "lastModified", storeItem.getLastModified(), "data", storeItem.getData()))
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw failure(ex);
        }
    }

    /**
     * Creates the store's index; another request may have created it meanwhile.
     */
    private void createStore(String index) throws IOException, SystemException {
        LOG.info("Creating the store index " + index);
        try {
            // The mapping can only be given here, at creation, so every store index gets the same
            // field types.
            client().indices().create(new CreateIndexRequest(index).mapping(MAPPING), RequestOptions.DEFAULT);
        } catch (OpenSearchException ex) {
            // When creation failed but the index now exists, another request created it first and
            // the failure is dropped; otherwise it is rethrown for write to map.
            if (!exists(index)) {
                throw ex;
            }
        }
    }

    private boolean exists(String index) throws SystemException {
        try {
            return client().indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT);
        } catch (IOException | OpenSearchException ex) {
            throw failure(ex);
        }
    }

    private static StoreItem toItem(String itemId, Map<String, Object> source) throws ValidationException {
        // data and shared are parsed by the same rules as a request body, so a stored document
        // without an object "data" raises a ValidationException.
        StoreItem item = StoreItemFactory.create(itemId, source);
        // Set separately because the factory never takes owner or time of change from the map.
        item.setOwner((String) source.get("owner"));
        item.setLastModified((String) source.get("lastModified"));
        return item;
    }

    /**
     * The index of the store.
     *
     * @throws ValidationException for a store id of other characters than letters, digits, "_" and "-"
     */
    private static String indexOf(String storeId) throws ValidationException {
        if (storeId == null || !STORE_ID.matcher(storeId).matches()) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Invalid store id '${storeId}'.", MapUtil.mapOf("storeId", storeId));
        }
        // OpenSearch index names must be lower case; Locale.ROOT keeps the result independent of
        // the default locale, for example the Turkish dotted and dotless i.
        return INDEX_PREFIX + storeId.toLowerCase(Locale.ROOT);
    }

    /**
     * A request OpenSearch refused as bad (e.g. a query it cannot parse) is the caller's fault.
     */
    private static SystemException failure(Exception ex) {
        // Only a 400 from OpenSearch counts as the caller's fault; a missing index, a conflict or
        // a lost connection all become an OpenSearchRelatedException.
        if (ex instanceof OpenSearchException && ((OpenSearchException) ex).status() == RestStatus.BAD_REQUEST) {
            return new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "OpenSearch refused the request: ${error}",
                    MapUtil.mapOf("error", ex.getMessage()));
        }
        return new OpenSearchRelatedException(ex);
    }

    private RestHighLevelClient client() {
        return openSearchService.getClient();
    }
}

/*
 * Stores lock items as JSON documents in the OpenSearch index bpc-datalock, each keyed by an item
 * id the caller gives, and offers paged listing, lookup, create, overwrite and delete on them.
 * Every operation builds one OpenSearch request and sends it through the OpenSearchService found
 * by the tracker made in the constructor; shutdownService stops the trackers again. Writes ask for
 * an immediate refresh, and a missing item on read or delete is reported as
 * DataLockItemNotFoundException.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.logging.Logger;

import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

public class DataLockServiceImpl implements DataLockService, BpcService {

    private static final Logger LOG = Logger.getLogger(DataLockServiceImpl.class.getName());
    /**
     * Every request in this class targets this one index, and the not-found exceptions name it
     * too.
     */
    private static final String INDEX_NAME = "bpc-datalock";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public DataLockServiceImpl(BundleContext bundleContext) {
        LOG.info("DataLockServiceImpl bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public SearchResponse getAllItems(Integer start, Integer limit) throws
            ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOG.info("getAllItems start=" + start + ", limit=" + limit);
        // from and size page through the hits: start 0 with limit 1000 asks for the first 1000
        // documents, and start 1000 asks for the next 1000. Null values fail when they are
        // unboxed.
        SearchRequest searchRequest = new SearchRequest()
                .indices(INDEX_NAME)
                .source(new SearchSourceBuilder()
                        .from(start)
                        .size(limit));
        return openSearchServiceTracker.getService().search(searchRequest, RequestOptions.DEFAULT);
    }

    @Override
    public GetResponse getItem(String itemId) throws
            ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException {
        LOG.info("getItem itemId=" + itemId);
        GetRequest getRequest = new GetRequest()
                .index(INDEX_NAME)
                .id(itemId);
        GetResponse response = openSearchServiceTracker.getService().get(getRequest, RequestOptions.DEFAULT);
        // The get call returns a response even when no document has this id, so absence has to be
        // checked through isExists.
        if (!response.isExists()) {
            throw new DataLockItemNotFoundException(itemId, INDEX_NAME);
        }
        return response;
    }

    @Override
    public void createItem(String itemId, String jsonData) throws
            ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOG.info("createItem itemId=" + itemId + ", jsonData=" + jsonData);
        IndexRequest indexRequest = new IndexRequest()
                .index(INDEX_NAME)
                .id(itemId)
                .source(jsonData, XContentType.JSON)
                .create(true)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        openSearchServiceTracker.getService().index(indexRequest, RequestOptions.DEFAULT);
    }

    @Override
    public void updateItem(String itemId, String jsonData) throws
            ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOG.info("updateItem itemId=" + itemId + ", jsonData=" + jsonData);
        IndexRequest indexRequest = new IndexRequest()
                .index(INDEX_NAME)
                .id(itemId)
                .source(jsonData, XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        openSearchServiceTracker.getService().index(indexRequest, RequestOptions.DEFAULT);
    }

    @Override
    public void deleteItem(String itemId) throws
            ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException {
        LOG.info("deleteItem itemId=" + itemId);
        DeleteRequest deleteRequest = new DeleteRequest()
                .index(INDEX_NAME)
                .id(itemId);
        DeleteResponse deleteResponse = openSearchServiceTracker.getService().delete(deleteRequest, RequestOptions.DEFAULT);
        // Deleting an unknown id comes back with status NOT_FOUND rather than an exception, so it
        // is converted here.
        if (deleteResponse.status() == RestStatus.NOT_FOUND) {
            throw new DataLockItemNotFoundException(itemId, INDEX_NAME);
        }
    }

}

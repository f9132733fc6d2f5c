/*
 * Create, read, update and delete for data locks keyed by item id; reads answer the raw OpenSearch
 * responses, so callers pick out hits and sources themselves.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import org.opensearch.action.get.GetResponse;
import org.opensearch.action.search.SearchResponse;

/**
 * Data locks: JSON documents in the index <code>bpc-datalock</code>, each under the id of the item
 * it locks.
 */
public interface DataLockService {

    /**
     * A page of the locks as the raw search response; start and limit are boxed Integer values.
     */
    SearchResponse getAllItems(Integer start, Integer limit) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    /**
     * Only getItem and deleteItem declare DataLockItemNotFoundException for an id with no lock;
     * createItem and updateItem do not.
     */
    GetResponse getItem(String itemId)
            throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException;

    /**
     * jsonData is the lock's document as a JSON string.
     */
    void createItem(String itemId, String jsonData) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    void updateItem(String itemId, String jsonData) throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException;

    void deleteItem(String itemId)
            throws ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, DataLockItemNotFoundException;
}

package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;

/**
 * Stores of JSON items (e.g. the views a user saves in the frontend). A store comes into being with
 * its first item. An item belongs to the user who created it: only that user and the
 * administrators change or delete it; other users read it only when it is shared.
 */
public interface StorageService {

    /**
     * A page of the items of the store that the session may read.
     *
     * @param query a query in the Lucene query-string syntax, or null
     * @param filter filters as a JSON array in the ExtJS form, or null
     * @param sort the sort in the compact format ("data.name:DESC,lastModified"), or null for the
     *             last changed first
     * @param timeZoneId the zone to read dates of the filters in, or null for UTC
     * @throws de.solnotor.bpc.api.storage.exception.StoreNotFoundException when the store has no item yet
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filter, String sort, String timeZoneId, UserSession userSession)
            throws SystemException;

    StoreItem getItem(String storeId, String itemId, UserSession userSession) throws SystemException;

    /**
     * Adds the item, owned by the session's user.
     */
    void createItem(String storeId, StoreItem storeItem, UserSession userSession) throws SystemException;

    /**
     * Replaces the item's data and shared flag, keeping its owner, or adds it when there is none
     * with its id.
     */
    void updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession) throws SystemException;

    void deleteItem(String storeId, String itemId, UserSession userSession) throws SystemException;
}

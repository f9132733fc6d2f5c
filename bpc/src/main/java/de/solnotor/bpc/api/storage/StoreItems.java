/*
 * Holds one page of a store's items: the store id, the start and limit the page was requested
 * with, the count of all matching items, which can exceed the page's size, and the items
 * themselves. All fields are final, and the list is kept as given, not copied.
 */
package de.solnotor.bpc.api.storage;

import java.util.List;

/**
 * A page of the items of a store, with the number of all items that match.
 */
public class StoreItems {

    private final String storeId;
    private final Integer start;
    private final Integer limit;
    private final long total;
    private final List<StoreItem> items;

    /**
     * An empty page.
     */
    public StoreItems(String storeId, Integer start, Integer limit) {
        // Total 0 and List.of(), an immutable list, so getItems never returns null for an empty
        // page.
        this(storeId, start, limit, 0, List.of());
    }

    public StoreItems(String storeId, Integer start, Integer limit, long total, List<StoreItem> items) {
        this.storeId = storeId;
        this.start = start;
        this.limit = limit;
        this.total = total;
        this.items = items;
    }

    public String getStoreId() {
        return storeId;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public long getTotal() {
        return total;
    }

    public List<StoreItem> getItems() {
        return items;
    }
}

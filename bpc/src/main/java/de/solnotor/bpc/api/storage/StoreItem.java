package de.solnotor.bpc.api.storage;

import java.util.Map;

/**
 * An item of a store: its data (a JSON object), whether users other than its owner may read it,
 * its owner and the time of its last change.
 */
public class StoreItem {

    private final String id;
    private final Map<String, Object> data;
    private final boolean shared;
    private String owner;
    private String lastModified;

    public StoreItem(String id, Map<String, Object> data, boolean shared) {
        this.id = id;
        this.data = data;
        this.shared = shared;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public boolean isShared() {
        return shared;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}

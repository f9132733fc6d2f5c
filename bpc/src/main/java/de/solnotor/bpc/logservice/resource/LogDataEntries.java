package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Log entries as the read routes answer them, in the order read:
 * <code>{"entries": [{"id": …, "parent": {…}, "childs": [{…}, …]}, …]}</code>; "parent" is null
 * when no parent document has the id, "childs" is null when children were not read.
 */
public class LogDataEntries {

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public void addEntry(String parentId, Map<String, Object> parentDocument) {
        entries.put(parentId, new Entry(parentId, parentDocument, null));
    }

    public void addEntry(String parentId, Map<String, Object> parentDocument, List<Map<String, Object>> childDocuments) {
        entries.put(parentId, new Entry(parentId, parentDocument, childDocuments == null ? null : new ArrayList<>(childDocuments)));
    }

    /**
     * Adds the child to its parent's entry; a child of no entry is dropped.
     */
    public void addChildDocument(String parentId, Map<String, Object> childDocument) {
        Entry entry = entries.get(parentId);
        if (entry != null) {
            if (entry.childs == null) {
                entries.put(parentId, entry = new Entry(parentId, entry.parent, new ArrayList<>()));
            }
            entry.childs.add(childDocument);
        }
    }

    @JsonIgnore
    public Collection<String> getParentIDs() {
        return new ArrayList<>(entries.keySet());
    }

    public Collection<Entry> getEntries() {
        return entries.values();
    }

    public record Entry(String id, Map<String, Object> parent, List<Map<String, Object>> childs) {
    }
}

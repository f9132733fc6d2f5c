package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The body of <code>POST /log/{instance}</code>:
 * <code>{"entries": [{"parent": {…}, "childs": [{…}, …], "partialUpdate": false}, …]}</code>.
 * An entry may have a parent, children or both; with partialUpdate the fields are merged into the
 * stored documents instead of replacing them.
 */
public record LogData(List<Entry> entries) implements Iterable<LogData.Entry> {

    @JsonIgnore
    public boolean isEmpty() {
        return entries == null || entries.isEmpty();
    }

    @Override
    public Iterator<Entry> iterator() {
        return entries == null ? Collections.emptyIterator() : entries.iterator();
    }

    public record Entry(Map<String, Object> parent, List<Map<String, Object>> childs, boolean partialUpdate) {

        public boolean hasParent() {
            return parent != null && !parent.isEmpty();
        }

        public boolean hasChilds() {
            return childs != null && !childs.isEmpty();
        }
    }
}

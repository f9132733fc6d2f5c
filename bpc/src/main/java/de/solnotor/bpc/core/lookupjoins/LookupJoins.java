package de.solnotor.bpc.core.lookupjoins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The lookup joins of a log-service instance in their configured order, each given as
 * <code>{"keyField": …, "index": …, "lookupField": …, "prefix": …}</code>.
 */
public class LookupJoins {

    private final List<LookupJoin> entries = new ArrayList<>();

    public LookupJoins(List<Map<String, Object>> configuredJoins) {
        if (configuredJoins != null) {
            for (Map<String, Object> join : configuredJoins) {
                entries.add(new LookupJoin((String) join.get("keyField"), (String) join.get("index"), (String) join.get("lookupField"), (String) join.get("prefix")));
            }
        }
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    public Iterable<LookupJoin> getEntries() {
        return entries;
    }
}

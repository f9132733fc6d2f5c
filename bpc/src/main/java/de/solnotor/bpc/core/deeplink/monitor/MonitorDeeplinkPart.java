/*
 * Deeplink fills this object through getStoreState().addFilter and then turns it into JSON with
 * asJsonString, so the JSON lists the filters in the order they were added.
 */
package de.solnotor.bpc.core.deeplink.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The state a monitor deeplink opens the monitor with:
 * <code>{"storeState": {"filters": [ … ]}}</code>.
 */
public class MonitorDeeplinkPart {

    private final StoreState storeState = new StoreState();

    public StoreState getStoreState() {
        return storeState;
    }

    public String asJsonString() throws JsonProcessingException {
        return JsonUtil.getInstance().convertPojoToJsonString(this);
    }

    public static class StoreState {

        private final List<Filter> filters = new ArrayList<>();

        /**
         * Returns the live list rather than a copy, so anything added to it ends up in the JSON.
         */
        public List<Filter> getFilters() {
            return filters;
        }

        public void addFilter(Filter filter) {
            filters.add(filter);
        }
    }
}

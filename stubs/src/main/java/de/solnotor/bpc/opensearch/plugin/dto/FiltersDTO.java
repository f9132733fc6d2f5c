/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters registered with the BPC OpenSearch plugin.
 */
public class FiltersDTO {

    private final List<FilterDTO> filters;

    @JsonCreator
    public FiltersDTO(@JsonProperty("filters") List<FilterDTO> filters) {
        this.filters = new ArrayList<>(filters);
    }

    public List<FilterDTO> getFilters() {
        return filters;
    }
}

/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A filter registered with the BPC OpenSearch plugin by a BPC server: the index whose changes the
 * plugin reports to that server, under an id of the server's choice.
 */
public class FilterDTO {

    private final String id;
    @JsonProperty
    private final String index;

    @JsonCreator
    public FilterDTO(@JsonProperty("id") String id, @JsonProperty("index") String index) {
        this.id = id;
        this.index = index;
    }

    public String getId() {
        return id;
    }
}

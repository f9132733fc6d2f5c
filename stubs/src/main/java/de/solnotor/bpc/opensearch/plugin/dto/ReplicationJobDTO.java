/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A replication job handed to the BPC OpenSearch plugin for orchestration.
 */
public class ReplicationJobDTO {

    @JsonProperty
    private final String jobId;
    @JsonProperty
    private final boolean enabled;
    @JsonProperty
    private final int configHashcode;

    @JsonCreator
    public ReplicationJobDTO(@JsonProperty("jobId") String jobId, @JsonProperty("enabled") boolean enabled,
                                @JsonProperty("configHashcode") int configHashcode) {
        this.jobId = jobId;
        this.enabled = enabled;
        this.configHashcode = configHashcode;
    }
}

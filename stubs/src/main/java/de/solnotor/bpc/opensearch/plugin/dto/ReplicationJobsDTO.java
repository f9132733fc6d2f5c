/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The replication jobs handed to the BPC OpenSearch plugin for orchestration.
 */
public class ReplicationJobsDTO {

    @JsonProperty
    private final List<ReplicationJobDTO> replicationJobs = new ArrayList<>();

    public void add(ReplicationJobDTO replicationJob) {
        replicationJobs.add(replicationJob);
    }
}

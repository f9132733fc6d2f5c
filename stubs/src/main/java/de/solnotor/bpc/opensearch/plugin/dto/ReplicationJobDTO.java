/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * A replication job handed to the BPC OpenSearch plugin for orchestration.
 */
public class ReplicationJobDTO {

   private final String jobId;
   private final boolean enabled;
   private final int configHashcode;

   public ReplicationJobDTO(String jobId, boolean enabled, int configHashcode) {
      this.jobId = jobId;
      this.enabled = enabled;
      this.configHashcode = configHashcode;
   }
}

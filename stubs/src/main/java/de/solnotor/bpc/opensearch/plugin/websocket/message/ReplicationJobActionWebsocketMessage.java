/*
 * Stand-in for the message class of the same name of the separate BPC OpenSearch plugin (an outside
 * system that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The plugin's order to one BPC server to stop and/or start a replication job.
 */
public class ReplicationJobActionWebsocketMessage {

    private final String serverUUID;
    private final String jobId;
    private final boolean stopJobAction;
    private final boolean startJobAction;

    @JsonCreator
    public ReplicationJobActionWebsocketMessage(@JsonProperty("serverUUID") String serverUUID, @JsonProperty("jobId") String jobId,
                                                            @JsonProperty("stopJobAction") boolean stopJobAction,
                                                            @JsonProperty("startJobAction") boolean startJobAction) {
        this.serverUUID = serverUUID;
        this.jobId = jobId;
        this.stopJobAction = stopJobAction;
        this.startJobAction = startJobAction;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isStopJobAction() {
        return stopJobAction;
    }

    public boolean isStartJobAction() {
        return startJobAction;
    }

    @Override
    public String toString() {
        return "ReplicationJobActionWebsocketMessage{serverUUID=" + serverUUID + ", jobId=" + jobId
                + ", stopJobAction=" + stopJobAction + ", startJobAction=" + startJobAction + "}";
    }
}

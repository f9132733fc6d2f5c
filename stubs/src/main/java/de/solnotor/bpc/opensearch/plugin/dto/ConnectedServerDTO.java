/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A BPC server connected to the BPC OpenSearch plugin.
 */
public class ConnectedServerDTO {

    private final ServerStateInfoDTO serverStateInfo;

    @JsonCreator
    public ConnectedServerDTO(@JsonProperty("serverStateInfo") ServerStateInfoDTO serverStateInfo) {
        this.serverStateInfo = serverStateInfo;
    }

    public ServerStateInfoDTO getServerStateInfo() {
        return serverStateInfo;
    }
}

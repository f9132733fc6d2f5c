/*
 * Stand-in for the class of the same name of the separate BPC OpenSearch plugin (an outside system
 * that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of a BPC server connected to the BPC OpenSearch plugin: its UUID and its HTTP address.
 */
public class ServerStateInfoDTO {

    private final String serverUUID;
    private final String serverAddress;
    private final int serverHttpPort;

    @JsonCreator
    public ServerStateInfoDTO(@JsonProperty("serverUUID") String serverUUID, @JsonProperty("serverAddress") String serverAddress,
                                    @JsonProperty("serverHttpPort") int serverHttpPort) {
        this.serverUUID = serverUUID;
        this.serverAddress = serverAddress;
        this.serverHttpPort = serverHttpPort;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerHttpPort() {
        return serverHttpPort;
    }
}

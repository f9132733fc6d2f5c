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
 * The BPC servers connected to the BPC OpenSearch plugin.
 */
public class ConnectedServersDTO {

    @JsonProperty
    private final List<ConnectedServerDTO> connectedServers;

    @JsonCreator
    public ConnectedServersDTO(@JsonProperty("connectedServers") List<ConnectedServerDTO> connectedServers) {
        this.connectedServers = new ArrayList<>(connectedServers);
    }

    /**
     * The connected servers in the order they arrived.
     */
    public List<ConnectedServerDTO> getConnectedServers() {
        return connectedServers;
    }

    /**
     * The connected server with that UUID, or null.
     */
    public ConnectedServerDTO getConnectedServerByUUID(String serverUUID) {
        for (ConnectedServerDTO connectedServer : connectedServers) {
            if (connectedServer.getServerStateInfo() != null && serverUUID != null
                    && serverUUID.equals(connectedServer.getServerStateInfo().getServerUUID())) {
                return connectedServer;
            }
        }
        return null;
    }
}

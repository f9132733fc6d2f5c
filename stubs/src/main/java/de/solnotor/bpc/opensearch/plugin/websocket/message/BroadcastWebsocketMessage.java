/*
 * Stand-in for the message class of the same name of the separate BPC OpenSearch plugin (an outside
 * system that is not available here), with only the members the program uses.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.time.LocalDateTime;

/**
 * A message that a BPC server hands to the plugin's websocket for every connected BPC server.
 */
public class BroadcastWebsocketMessage {

    private final String serverUUID;
    private final LocalDateTime timestamp;
    private final String messageType;
    private final Object payload;

    public BroadcastWebsocketMessage(String serverUUID, LocalDateTime timestamp, String messageType, Object payload) {
        this.serverUUID = serverUUID;
        this.timestamp = timestamp;
        this.messageType = messageType;
        this.payload = payload;
    }
}

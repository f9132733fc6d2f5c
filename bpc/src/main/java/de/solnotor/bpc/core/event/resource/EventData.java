package de.solnotor.bpc.core.event.resource;

import de.solnotor.bpc.api.WebsocketRecipients;

import java.util.Map;

/**
 * The body of <code>POST event</code>: the topic, the data of the event and, optionally, the
 * websocket clients it is forwarded to.
 */
public class EventData {

    private String topic;
    private Map<String, Object> data;
    private WebsocketRecipients recipients;

    public String getTopic() {
        return topic;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public WebsocketRecipients getRecipients() {
        return recipients;
    }
}

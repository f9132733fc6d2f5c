/*
 * Posts events to the event endpoint and checks what a websocket client, logged in as the admin,
 * receives. The client pushes each text frame into a queue. nextEvent drains that queue until a
 * message with the test topic arrives, and keeps every other message in the skipped list so that a
 * test can assert on what else was delivered. One test shows that an event reaches only members of
 * its recipient roles and that an event without data is refused. The other shows that the
 * authentication events of another session stay off the websocket.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * POST /event through the started program, received by a websocket client.
 */
class EventIT extends BpcIT {

    /**
     * A topic of its own, so that the test's events can be told apart from the program's other
     * messages.
     */
    private static final String TOPIC = "de/solnotor/bpc/it/eventApi";
    /** The messages before the event that nextEvent waits for. */
    private final List<String> skipped = new ArrayList<>();

    @Test
    void eventReachesTheWebsocketClientOfTheRecipientRoleOnlyAndOneWithoutDataIsRefused() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", admin.cookie)
                .buildAsync(URI.create(bpc.url("").replace("http:", "ws:").replace("/cxf/bpc-core", "/bpc-websocket")), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(30, TimeUnit.SECONDS);
        try {
            // The first event targets a role nobody has. If the first matching message is the
            // second event, with n equal to 2, then the first one was not delivered.
            assertEquals(201, post(admin, "{\"topic\":\"" + TOPIC + "\",\"data\":{\"n\":1},\"recipients\":{\"roles\":[\"nobodyHasThisRole\"]}}").statusCode());
            assertEquals(201, post(admin, "{\"topic\":\"" + TOPIC + "\",\"data\":{\"n\":2},\"recipients\":{\"roles\":[\"bpcadmin\"]}}").statusCode());
            JsonNode event = nextEvent(received);
            assertEquals(2, event.get("properties").get("data").get("n").asInt(), event.toString());
            // The program adds the recipients to the event properties under _websocketRecipients.
            assertEquals("[\"bpcadmin\"]", event.get("properties").get("_websocketRecipients").get("roles").toString());

            // An event without a data field is answered with 500 and the message "data empty".
            HttpResponse<String> withoutData = post(admin, "{\"topic\":\"" + TOPIC + "\",\"recipients\":{\"roles\":[\"bpcadmin\"]}}");
            assertEquals(500, withoutData.statusCode());
            assertEquals("data empty", BpcHarness.JSON.readTree(withoutData.body()).get("message").asText());
        } finally {
            webSocket.abort();
        }
    }

    @Test
    void sessionEventsWithTheirIdsStayOffTheWebsocket() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Here the harness opens the websocket and feeds the frames into the queue.
        WebSocket webSocket = bpc.websocket(admin, received);
        try {
            // A second admin session is opened and logged out while the first session listens, so
            // any authentication events it causes would arrive before the test event.
            Login other = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
            assertEquals(200, bpc.call(other, "DELETE", "/authentication", null, null).statusCode());
            // The test event marks a point after the logout. Everything received before it lands
            // in skipped, and none of it may come from the core auth topics.
            assertEquals(201, post(admin, "{\"topic\":\"" + TOPIC + "\",\"data\":{\"n\":3},\"recipients\":{\"roles\":[\"bpcadmin\"]}}").statusCode());
            nextEvent(received);
            assertTrue(skipped.stream().noneMatch(message -> message.contains("de/solnotor/bpc/core/auth/")), skipped.toString());
        } finally {
            webSocket.abort();
        }
    }

    private static HttpResponse<String> post(Login login, String body) throws Exception {
        return bpc.call(login, "POST", "/event", "application/json", body);
    }

    /**
     * The first message of the topic; the client also gets the program's own events.
     */
    private JsonNode nextEvent(BlockingQueue<String> received) throws Exception {
        // Waits up to 30 seconds in total, polling in one-second steps so that the deadline is
        // checked even when nothing arrives.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            String message = received.poll(1, TimeUnit.SECONDS);
            JsonNode event = message == null ? null : BpcHarness.JSON.readTree(message);
            // path yields a missing node instead of null, so a message without a topic simply does
            // not match.
            if (event != null && TOPIC.equals(event.path("topic").asText())) {
                return event;
            }
            // skipped is an instance field, and with JUnit's default per-method lifecycle it
            // starts empty for each test.
            if (message != null) {
                skipped.add(message);
            }
        }
        throw new AssertionError("no event of " + TOPIC + " was received");
    }
}

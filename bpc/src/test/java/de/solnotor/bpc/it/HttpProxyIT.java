package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP proxy to a backend connection of type http, pointing at a small local server that
 * echoes what reaches it.
 */
class HttpProxyIT extends BpcIT {

    private static final String JSON = "application/json";
    private static HttpServer target;

    @BeforeAll
    static void start() throws Exception {
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = echo.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        target.start();
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        createConnection(admin, "echo", "http://127.0.0.1:" + target.getAddress().getPort() + "/base", true);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        createConnection(admin, "nowhere", "http://127.0.0.1:" + closedPort, false);
        bpc.endAllSessions();
    }

    private static void createConnection(Login admin, String id, String url, boolean checkCsrfToken) throws Exception {
        HttpResponse<String> created = bpc.call(admin, "POST", "/configuration/backendconnection/" + id + "?instanceType=http", JSON,
                "[{\"name\":\"url\",\"value\":\"" + url + "\"},{\"name\":\"checkCsrfToken\",\"value\":" + checkCsrfToken + "}]");
        assertEquals(201, created.statusCode(), created.body());
    }

    @AfterAll
    static void stop() {
        target.stop(0);
    }

    @Test
    void eachVerbReachesTheTargetWithPathQueryAndBody() throws Exception {
        Login user = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        HttpResponse<String> get = bpc.call(user, "GET", "/httpProxy/echo/items/1?x=1&targetUrl=ignored", null, null);
        assertEquals(200, get.statusCode());
        assertEquals("GET /base/items/1?x=1 ", get.body());
        assertEquals("POST /base/items {\"a\":1}", bpc.call(user, "POST", "/httpProxy/echo/items", JSON, "{\"a\":1}").body());
        assertEquals("PUT /base/items/1 b", bpc.call(user, "PUT", "/httpProxy/echo/items/1", "text/plain", "b").body());
        assertEquals("DELETE /base/items/1 ", bpc.call(user, "DELETE", "/httpProxy/echo/items/1", null, null).body());
        assertEquals(404, bpc.call(user, "GET", "/httpProxy/echo/missing", null, null).statusCode());
        assertEquals(JSON, bpc.call(user, "GET", "/httpProxy/echo/items?forceJson=true", null, null).headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void onlyASessionThatMayUseTheConnectionGetsThroughAndSeesTheTargetsHeaders() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        bpc.createUser(admin, "proxyplain", "Proxy-Secret1");
        bpc.createUser(admin, "proxyuser", "Proxy-Secret1", "loadModule_backendconnection");
        HttpResponse<String> refused = bpc.call(bpc.login("proxyplain", "Proxy-Secret1"), "GET", "/httpProxy/echo/items", null, null);
        assertEquals(404, refused.statusCode());
        assertEquals("MODULE_INSTANCE_NOT_FOUND", BpcHarness.JSON.readTree(refused.body()).get("errorCode").asText());
        HttpResponse<String> passed = bpc.call(bpc.login("proxyuser", "Proxy-Secret1"), "GET", "/httpProxy/echo/items", null, null);
        assertEquals(200, passed.statusCode(), passed.body());
        assertEquals("\"v1\"", passed.headers().firstValue("ETag").orElse(""));
    }

    @Test
    void csrfUnknownInstanceAndUnreachableTarget() throws Exception {
        Login user = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        HttpRequest.Builder withoutCsrf = HttpRequest.newBuilder(URI.create(bpc.url("/httpProxy/echo/items"))).header("Cookie", user.cookie);
        assertEquals(403, bpc.send(withoutCsrf).statusCode());
        HttpResponse<String> off = bpc.call(user, "POST", "/configuration/backendconnection/echo", JSON, "[{\"name\":\"checkCsrfToken\",\"value\":false}]");
        assertEquals(200, off.statusCode(), off.body());
        assertEquals(200, bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/httpProxy/echo/items"))).header("Cookie", user.cookie)).statusCode());
        bpc.call(user, "POST", "/configuration/backendconnection/echo", JSON, "[{\"name\":\"checkCsrfToken\",\"value\":true}]");

        HttpResponse<String> unknown = bpc.call(user, "GET", "/httpProxy/nothing/items", null, null);
        assertEquals(404, unknown.statusCode());
        assertEquals("MODULE_INSTANCE_NOT_FOUND", BpcHarness.JSON.readTree(unknown.body()).get("errorCode").asText());
        HttpResponse<String> refused = bpc.call(user, "GET", "/httpProxy/nowhere/items", null, null);
        assertEquals(503, refused.statusCode(), refused.body());
        assertEquals("HTTP_PROXY_CONNECTION_REFUSED", BpcHarness.JSON.readTree(refused.body()).get("errorCode").asText());
    }
}

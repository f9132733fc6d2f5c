/*
 * Drives the plugin manager against a local HTTP server whose status code the test changes between
 * calls, or against a port where nothing listens, and checks return codes, the plugin state and
 * the collected errors. Within one test the same manager handles every call, so errors accumulate
 * from call to call until an answer clears them. The OpenSearch service is built from a
 * configuration proxy that returns the server's URL for every method, and is closed in a finally
 * block.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager.PluginState;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The plugin state, the errors and the results after the plugin's answers, against a small HTTP
 * server that answers every request with a fixed status.
 */
class OpenSearchBpcPluginManagerImplTest {

    /**
     * JUnit creates a new test instance, and so a new manager, for each test; the server id "own"
     * appears in the request paths.
     */
    private final OpenSearchBpcPluginManagerImpl manager = new OpenSearchBpcPluginManagerImpl(null, new ServerStateInfoDTO("own", "127.0.0.1", 1));

    @Test
    void notFoundIsAnAnswerAnErrorStatusIsAnErrorAndAnAnswerClearsTheErrors() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda see the status the test sets between calls.
        int[] status = { 500 };
        server.createContext("/", exchange -> {
            byte[] body = "{\"filters\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        OpenSearchServiceImpl openSearch = openSearchService(server.getAddress().getPort());
        try {
            // A 500 is returned as the result of the call.
            assertEquals(500, manager.unregisterFilter(openSearch, new FilterDTO("a", null)));
            assertNull(manager.getRegisteredFilters(openSearch));
            assertEquals(PluginState.ERRORS, manager.getPluginState());
            // One error for each failed call, the DELETE first.
            assertEquals(2, manager.getErrors().size());
            assertTrue(manager.getErrors().get(0).getMessage().startsWith("DELETE /_plugins/bpc/servers/own/filters/a failed: "));

            // 404 counts as an answer: its status is returned, the state becomes ACCESSIBLE and
            // the earlier errors are cleared.
            status[0] = 404;
            assertEquals(404, manager.unregisterFilter(openSearch, new FilterDTO("a", null)));
            assertEquals(PluginState.ACCESSIBLE, manager.getPluginState());
            assertTrue(manager.getErrors().isEmpty());
            status[0] = 200;
            // With 200 the body {"filters":[]} is read into an empty filter list.
            assertEquals(0, manager.getRegisteredFilters(openSearch).getFilters().size());
        } finally {
            openSearch.close();
            server.stop(0);
        }
    }

    @Test
    void noAnswerIsNotAccessible() {
        // Port 1 on the local host is taken to have no listener, so requests get no answer.
        OpenSearchServiceImpl openSearch = openSearchService(1);
        try {
            // Without an answer, unregisterAllFilters gives -1 and getConnectedServers null, and
            // each adds one error.
            assertEquals(-1, manager.unregisterAllFilters(openSearch));
            assertNull(manager.getConnectedServers(openSearch));
            assertEquals(PluginState.NOT_ACCESSIBLE, manager.getPluginState());
            assertEquals(2, manager.getErrors().size());
        } finally {
            openSearch.close();
        }
    }

    private static OpenSearchServiceImpl openSearchService(int port) {
        return new OpenSearchServiceImpl((CoreBundleConfiguration) Proxy.newProxyInstance(OpenSearchBpcPluginManagerImplTest.class.getClassLoader(),
                new Class<?>[] { CoreBundleConfiguration.class }, (proxy, method, args) -> "http://127.0.0.1:" + port));
    }
}

package de.solnotor.bpc.stubs.opensearch;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.opensearch.analysis.common.CommonAnalysisPlugin;
import org.opensearch.common.SetOnce;
import org.opensearch.common.logging.LogConfigurator;
import org.opensearch.common.logging.NodeAndClusterIdConverter;
import org.opensearch.common.settings.Settings;
import org.opensearch.http.HttpServerTransport;
import org.opensearch.index.mapper.MapperExtrasPlugin;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.percolator.PercolatorPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.transport.Netty4Plugin;

/**
 * Stand-in launcher: runs the real OpenSearch 2.19.6 server from Maven Central in this JVM, for the
 * program and its tests. A single node (cluster "bpc", 127.0.0.1) with the modules transport-netty4
 * (HTTP), reindex, percolator, mapper-extras and analysis-common loaded as classpath plugins; further
 * plugin classes (e.g. other stand-ins) can be passed to {@link #start(int, Path, Class[])}; {@link #main}
 * loads the stand-in of the BPC OpenSearch plugin ({@link BpcOpenSearchPlugin}).
 * System properties: opensearch.http.port (9200), opensearch.transport.port (9300; "0" or a range
 * allowed), opensearch.path (target/opensearch: home, data, logs and the snapshot folder "repo").
 */
public final class OpenSearchNode implements Closeable {

    private static final List<Class<? extends Plugin>> MODULES = Arrays.asList(Netty4Plugin.class, ReindexPlugin.class,
            PercolatorPlugin.class, MapperExtrasPlugin.class, CommonAnalysisPlugin.class);

    private static boolean logConfigured;

    private final Node node;

    private OpenSearchNode(Node node) {
        this.node = node;
    }

    /** Starts a node answering HTTP on 127.0.0.1:httpPort (0 = any free port) with its files under home. */
    @SafeVarargs
    public static OpenSearchNode start(int httpPort, Path home, Class<? extends Plugin>... extraPlugins) throws Exception {
        // several nodes in one JVM must not each set Netty's processor count
        System.setProperty("opensearch.set.netty.runtime.available.processors", "false");
        home = home.toAbsolutePath();
        Files.createDirectories(home.resolve("repo"));
        Settings settings = Settings.builder()
                .put("cluster.name", "bpc")
                .put("node.name", "bpc-node-" + httpPort)
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", System.getProperty("opensearch.transport.port", "9300"))
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .put("path.repo", home.resolve("repo").toString())
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .put("logger.level", "WARN")
                .put("logger.org.opensearch.gateway.DanglingIndicesState", "ERROR") // a notice on every start
                .build();
        synchronized (OpenSearchNode.class) {
            if (!logConfigured) {
                LogConfigurator.registerErrorListener();
                LogConfigurator.configureWithoutConfig(settings);
                logConfigured = true;
            }
        }
        List<Class<? extends Plugin>> plugins = new ArrayList<>(MODULES);
        Collections.addAll(plugins, extraPlugins);
        Node node = new EmbeddedNode(settings, plugins);
        forgetLoggedNodeId();
        node.start();
        return new OpenSearchNode(node);
    }

    /** The HTTP port the node actually listens on. */
    public int httpPort() {
        return node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    /** The running node, for in-JVM access (e.g. node().client()). */
    public Node node() {
        return node;
    }

    @Override
    public void close() throws IOException {
        node.close();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("opensearch.http.port", "9200"));
        Path home = Paths.get(System.getProperty("opensearch.path", "target/opensearch"));
        OpenSearchNode node = start(port, home, BpcOpenSearchPlugin.class, AttachmentProcessorPlugin.class);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("OpenSearch stand-in listening on http://127.0.0.1:" + node.httpPort());
        Thread.currentThread().join();
    }

    /**
     * A node records its ids once per JVM (only for log lines); a later node in the same JVM (tests)
     * would log a stack trace, so the record is cleared first.
     */
    private static void forgetLoggedNodeId() throws ReflectiveOperationException {
        Field holder = NodeAndClusterIdConverter.class.getDeclaredField("nodeAndClusterId");
        holder.setAccessible(true);
        Field ref = SetOnce.class.getDeclaredField("set");
        ref.setAccessible(true);
        ((AtomicReference<?>) ref.get(holder.get(null))).set(null);
    }

    /** Node with plugin classes from the class path instead of a plugins directory. */
    private static final class EmbeddedNode extends Node {
        EmbeddedNode(Settings settings, Collection<Class<? extends Plugin>> plugins) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "bpc-node"),
                    plugins, true);
        }
    }
}

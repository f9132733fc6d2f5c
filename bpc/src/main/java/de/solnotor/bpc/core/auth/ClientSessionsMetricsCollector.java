/*
 * Prometheus collector that reports session and license gauges. On each scrape it reads the client
 * session manager and the license service through OSGi service trackers. Each gauge is built in
 * its own try block, so a missing service or failing call drops only that metric. unregister
 * removes the collector from the default registry and then calls BpcServicesTracker.stopAll with
 * it.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.core.license.LicenseService;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class ClientSessionsMetricsCollector extends Collector {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionsMetricsCollector.class);

    /**
     * Trackers are created in the constructor, and each one is asked for its service again on
     * every collect call.
     */
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;

    public ClientSessionsMetricsCollector(BundleContext bundleContext) {
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
    }

    public void unregister() {
        LOGGER.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);

        // Runs after removal from the registry, so no further scrape reaches the trackers it
        // stops.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        LOGGER.info("collect");
        List<MetricFamilySamples> mfs = new ArrayList<>();

        try {
            // Any Throwable, including a missing service, leaves this gauge out of the returned
            // list instead of failing the whole scrape.
            mfs.add(new GaugeMetricFamily("bpc_user_sessions_total", "Number of active user sessions", clientSessionManagerTracker.getService().getSessionCount()));
        }catch (Throwable ignore){}
        try {
            mfs.add(new GaugeMetricFamily("bpc_concurrent_users_total", "Number of active concurrent users (distinct users)", clientSessionManagerTracker.getService().getUserDistinctSessionCount()));
        }catch (Throwable ignore){}
        try {
            // The license limit is read as an Integer and unboxed with intValue().
            mfs.add(new GaugeMetricFamily("bpc_user_sessions_limit", "Concurrent user limit", licenseServiceTracker.getService().getConcurrentUserLimit().intValue()));
        }catch (Throwable ignore){}
        try {
            mfs.add(new GaugeMetricFamily("bpc_websocket_connections_total", "Number of open websocket connections", clientSessionManagerTracker.getService().getOpenWebsocketConnectionsCount()));
        }catch (Throwable ignore){}

        return mfs;
    }
}

/*
 * Boots and tears down the core inside the OSGi framework. start builds the configuration first,
 * then each service in dependency order. It registers each service in the framework and records
 * the registration. It then starts a background thread that loads the modules once OpenSearch
 * answers, calls onStartup on the endpoints, and publishes them on one Jetty engine that also
 * serves the websocket and the Prometheus metrics. The fields hold what stop needs to destroy the
 * CXF servers and the port's engine, shut the services down, call onShutdown on the endpoints in
 * reverse order, interrupt the loader and unregister every service.
 */
package de.solnotor.bpc.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.api.service.InternationalizationService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.apikey.APIKeysModule;
import de.solnotor.bpc.core.auth.BpcWebsocket;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.bom.BomCollectorServiceImpl;
import de.solnotor.bpc.core.bom.BomEndpoints;
import de.solnotor.bpc.core.auth.ClientSessionManagerImpl;
import de.solnotor.bpc.core.auth.ClientSessionsMetricsCollector;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.core.auth.CsrfTokenServiceImpl;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.core.auditlog.AuditLogServiceImpl;
import de.solnotor.bpc.core.auditlog.OpenSearchAuditLogger;
import de.solnotor.bpc.core.httpproxy.HttpProxyEndpoint;
import de.solnotor.bpc.core.httpproxy.HttpProxyServiceImpl;
import de.solnotor.bpc.core.filestorage.FileStorageServiceImpl;
import de.solnotor.bpc.core.filestorage.resource.FileStorageEndpoint;
import de.solnotor.bpc.core.auditlog.resource.AuditLogEndpoint;
import de.solnotor.bpc.core.datalock.DataLockService;
import de.solnotor.bpc.core.datalock.DataLockServiceImpl;
import de.solnotor.bpc.core.datalock.resource.DatalockEndpoints;
import de.solnotor.bpc.core.db.DatabaseManagerImpl;
import de.solnotor.bpc.core.event.resource.EventEndpoint;
import de.solnotor.bpc.core.internationalization.InternationalizationEndpoint;
import de.solnotor.bpc.core.internationalization.InternationalizationServiceImpl;
import de.solnotor.bpc.core.jaxrs.BpcAccessFilter;
import de.solnotor.bpc.core.jaxrs.UserSessionContextProvider;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.LicenseServiceImpl;
import de.solnotor.bpc.core.notification.NotificationManager;
import de.solnotor.bpc.core.notification.NotificationManagerImpl;
import de.solnotor.bpc.core.opensearch.OpenSearchServiceImpl;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManagerImpl;
import de.solnotor.bpc.core.percolators.PercolatorsManagerImpl;
import de.solnotor.bpc.core.resource.AuthenticationEndpoint;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.resource.IdentityManagementEndpoint;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.replicator.ReplicationManagerImpl;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.resource.StatusEndpoint;
import de.solnotor.bpc.core.service.CoreBundleServiceImpl;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.core.storage.StorageServiceImpl;
import de.solnotor.bpc.core.storage.resource.StorageEndpoints;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.resource.LogServiceEndpoint;
import de.solnotor.bpc.module.simple.SimpleInstantiableModule;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.stubs.karaf.KarafLogService;

import io.prometheus.client.exporter.MetricsServlet;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.karaf.log.core.LogService;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the program in its OSGi host: creates the core services and registers them, publishes
 * the endpoints with CXF under <code>http://&lt;bpc.http.host&gt;:&lt;bpc.http.port&gt;/cxf/bpc-core</code>
 * and calls their onStartup(); stop undoes all of it in reverse order.
 */
public class BpcActivator implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(BpcActivator.class.getName());

    /**
     * Every registration made by register, in the order it was made; stop unregisters them in that
     * same order and then clears the list.
     */
    private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
    /**
     * Endpoint objects in the order onStartup was called on them; stop walks a reversed copy, so
     * the last one started is the first one shut down.
     */
    private final List<Object> endpoints = new ArrayList<>();
    /**
     * The CXF servers published by start; while this list is empty, publish also creates the Jetty
     * engine, so the first server owns the websocket and metrics handlers.
     */
    private final List<Server> servers = new ArrayList<>();
    private EventManagerImpl eventManager;
    private OpenSearchServiceImpl openSearchService;
    private ModuleManagerImpl moduleManager;
    private ClientSessionManagerImpl clientSessionManager;
    private NotificationManagerImpl notificationManager;
    private HttpProxyServiceImpl httpProxyService;
    private ClientSessionsMetricsCollector metricsCollector;
    private BpcAccessFilter accessFilter;
    private UserSessionContextProvider userSessionContextProvider;
    /**
     * Set in start before the first publish, which opens the Jetty engine on this port; stop
     * passes it to destroyForPort to release that engine.
     */
    private int port;
    private LicenseServiceImpl licenseService;
    private AuditLogServiceImpl auditLogService;
    private DataLockServiceImpl dataLockService;
    /**
     * Runs loadModules; stop interrupts it, which ends a pending two-second retry wait early.
     */
    private Thread moduleLoader;
    private OpenSearchBpcPluginManagerImpl openSearchBpcPluginManager;
    private BackupManagerImpl backupManager;
    private PercolatorsManager percolatorsManager;
    private DatabaseManagerImpl databaseManager;
    private ReplicationManagerImpl replicationManager;

    /**
     * Order matters here: each constructor gets instances made before it. For example,
     * StorageServiceImpl, ModuleManagerImpl and FileStorageServiceImpl take openSearchService,
     * while FileStorageServiceImpl and ClientSessionManagerImpl take moduleManager. An exception
     * thrown here leaves start, and the framework then treats the bundle as not started.
     */
    @Override
    public void start(BundleContext bundleContext) {
        LOG.info("start");
        // Created first because the event manager, OpenSearch service, audit log and client
        // session manager below are all built from it.
        CoreBundleConfiguration coreBundleConfiguration = new CoreBundleConfigurationImpl(bundleContext);
        register(bundleContext, CoreBundleConfiguration.class, coreBundleConfiguration);
        eventManager = new EventManagerImpl(bundleContext, coreBundleConfiguration);
        register(bundleContext, EventManager.class, eventManager);
        openSearchService = new OpenSearchServiceImpl(coreBundleConfiguration);
        register(bundleContext, OpenSearchService.class, openSearchService);
        // An unset or blank property yields null, so InternationalizationServiceImpl is then given
        // null rather than a File.
        String customTranslationsDir = coreBundleConfiguration.getSystemPropertyValueAsString("bpc.i18n.customTranslationsDir", null);
        InternationalizationService internationalizationService =
                new InternationalizationServiceImpl(customTranslationsDir == null ? null : new File(customTranslationsDir));
        register(bundleContext, InternationalizationService.class, internationalizationService);
        // Built on the internationalization service created just above, so that one must come
        // first.
        register(bundleContext, ErrorResponseService.class, new ErrorResponseServiceImpl(internationalizationService));
        auditLogService = new AuditLogServiceImpl(bundleContext, coreBundleConfiguration);
        register(bundleContext, AuditLogService.class, auditLogService);
        register(bundleContext, CoreBundleService.class, new CoreBundleServiceImpl(bundleContext));
        dataLockService = new DataLockServiceImpl(bundleContext);
        register(bundleContext, DataLockService.class, dataLockService);
        register(bundleContext, StorageService.class, new StorageServiceImpl(openSearchService));
        register(bundleContext, BomCollectorService.class, new BomCollectorServiceImpl(bundleContext));
        moduleManager = new ModuleManagerImpl(bundleContext, openSearchService);
        register(bundleContext, ModuleManager.class, moduleManager);
        register(bundleContext, FileStorageService.class, new FileStorageServiceImpl(openSearchService, moduleManager));
        register(bundleContext, CsrfTokenService.class, new CsrfTokenServiceImpl());
        httpProxyService = new HttpProxyServiceImpl(bundleContext);
        register(bundleContext, HttpProxyService.class, httpProxyService);
        notificationManager = new NotificationManagerImpl(bundleContext);
        register(bundleContext, NotificationManager.class, notificationManager);
        clientSessionManager = new ClientSessionManagerImpl(bundleContext, moduleManager, coreBundleConfiguration);
        register(bundleContext, ClientSessionManager.class, clientSessionManager);
        // the session events carry the real session ids: they stay off the websocket
        clientSessionManager.addBlacklistEventFilter(event -> event.getTopic().startsWith("de/solnotor/bpc/core/auth/"));
        // register() on the collector returns a collector, which is kept so that stop can call
        // unregister on it.
        metricsCollector = new ClientSessionsMetricsCollector(bundleContext).register();
        // before the modules are loaded, so that its handler sees the _core loaded event
        licenseService = new LicenseServiceImpl(bundleContext);
        register(bundleContext, LicenseService.class, licenseService);
        backupManager = new BackupManagerImpl(bundleContext);
        register(bundleContext, BackupManager.class, backupManager);
        // Takes eventManager directly; loadModules later hands this same instance to
        // LogServiceModule.
        percolatorsManager = new PercolatorsManagerImpl(eventManager);
        register(bundleContext, PercolatorsManager.class, percolatorsManager);
        databaseManager = new DatabaseManagerImpl(bundleContext);
        register(bundleContext, DatabaseManager.class, databaseManager);
        replicationManager = new ReplicationManagerImpl(bundleContext);
        register(bundleContext, ReplicationManager.class, replicationManager);
        // Module loading runs on its own thread, so start can finish and publish the endpoints
        // even while OpenSearch is still unreachable.
        moduleLoader = new Thread(() -> loadModules(bundleContext), "bpc-module-loader");
        moduleLoader.start();
        // Under plain Felix no bundle offers Karaf's log service (GET status reads the log level from it).
        if (bundleContext.getServiceReference(LogService.class) == null) {
            register(bundleContext, LogService.class, new KarafLogService());
        }

        // Every endpoint in this list is published together under /bpc-core; each is built from
        // bundleContext, so the services registered above must exist before this point.
        endpoints.add(new InternationalizationEndpoint(bundleContext));
        endpoints.add(new AuthenticationEndpoint(bundleContext));
        endpoints.add(new IdentityManagementEndpoint(bundleContext));
        endpoints.add(new HttpProxyEndpoint(bundleContext));
        endpoints.add(new StatusEndpoint(bundleContext));
        endpoints.add(new FileStorageEndpoint(bundleContext));
        endpoints.add(new AuditLogEndpoint(bundleContext));
        endpoints.add(new EventEndpoint(bundleContext));
        endpoints.add(new DatalockEndpoints(bundleContext));
        endpoints.add(new StorageEndpoints(bundleContext));
        endpoints.add(new BomEndpoints(bundleContext));
        endpoints.add(new ConfigurationEndpoint(bundleContext));
        // onStartup runs before the endpoints are published, so no request can reach an endpoint
        // that has not started yet; a failing onStartup is only logged by invoke.
        for (Object endpoint : endpoints) {
            invoke(endpoint, "onStartup");
        }

        String host = coreBundleConfiguration.getSystemPropertyValueAsString("bpc.http.host", "localhost");
        // A non-numeric bpc.http.port makes parseInt throw NumberFormatException, which aborts
        // start.
        port = Integer.parseInt(coreBundleConfiguration.getSystemPropertyValueAsString("bpc.http.port", "8181"));
        String baseAddress = "http://" + host + ":" + port + "/cxf";
        // Both must exist before publish, which puts them into the provider list of every server;
        // stop closes them.
        accessFilter = new BpcAccessFilter(bundleContext);
        userSessionContextProvider = new UserSessionContextProvider(bundleContext);
        // First publish: servers is still empty, so this call also creates the Jetty engine on
        // port.
        servers.add(publish(host, baseAddress + "/bpc-core", endpoints, bundleContext));
        // The plugin manager receives a tracker over the registered OpenSearch service rather than
        // openSearchService itself, plus this server's UUID, host and port.
        openSearchBpcPluginManager = new OpenSearchBpcPluginManagerImpl(new BpcServicesTracker<>(bundleContext, OpenSearchService.class),
                new ServerStateInfoDTO(coreBundleConfiguration.getServerUUID(), host, port));
        register(bundleContext, OpenSearchBpcPluginManager.class, openSearchBpcPluginManager);
        openSearchBpcPluginManager.start(eventManager);
        // it has no class-level path, so it gets an address of its own; it is stopped with the others
        LogServiceEndpoint logServiceEndpoint = new LogServiceEndpoint(bundleContext);
        invoke(logServiceEndpoint, "onStartup");
        // Added after the onStartup loop, so it is not started a second time; being last in the
        // list, it is the first endpoint to get onShutdown in stop.
        endpoints.add(logServiceEndpoint);
        servers.add(publish(host, baseAddress + "/bpc-logservice", List.of(logServiceEndpoint), bundleContext));
        LOG.info("BPC core started at " + baseAddress + "/bpc-core");
    }

    /**
     * Loads the modules once OpenSearch answers; until then the configuration index cannot be read.
     */
    private void loadModules(BundleContext bundleContext) {
        // Retries moduleManager.start every two seconds until it returns without an exception. An
        // interrupt during the sleep ends the thread without migrating any index or registering
        // any module.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                moduleManager.start();
                break;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "OpenSearch is not available yet, the modules are loaded later: " + ex.getMessage());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
        // Entries logged before this point reach no logger.
        try {
            // The audit log index is migrated before the OpenSearch audit logger is installed
            // below; if the migration fails, the error is logged and the logger is installed
            // anyway.
            new BpcIndicesMigrator(openSearchService).migrateBpcAuditlogIndex();
        } catch (IndexMigrationException ex) {
            LOG.log(Level.SEVERE, "The audit log index could not be migrated", ex);
        }
        auditLogService.setAuditLogger(new OpenSearchAuditLogger(openSearchService));
        try {
            // Each migration has its own try block, so a failure in one does not stop the next
            // migration or the module registration.
            new BpcIndicesMigrator(openSearchService).migrateBpcNotificationIndex();
        } catch (IndexMigrationException ex) {
            LOG.log(Level.SEVERE, "The notification index could not be migrated", ex);
        }
        try {
            new BpcIndicesMigrator(openSearchService).migrateBpcDatalockIndex();
        } catch (IndexMigrationException ex) {
            LOG.log(Level.SEVERE, "The data lock index could not be created", ex);
        }
        // "_core" comes last: once it is there (GET status/maintenance, status/health), all modules are.
        moduleManager.registerModule(new BackendConnectionsModule(moduleManager), bundleContext.getBundle());
        moduleManager.registerModule(new MonitorModule(moduleManager), bundleContext.getBundle());
        moduleManager.registerModule(new APIKeysModule(moduleManager), bundleContext.getBundle());
        moduleManager.registerModule(new LogServiceModule(moduleManager, openSearchService, percolatorsManager), bundleContext.getBundle());
        moduleManager.registerModule(new CoreModule(moduleManager), bundleContext.getBundle());
        // after "_core": when it is loaded, it starts its jobs as the core's maintenance and master state allow
        moduleManager.registerModule(new ReplicationModule(moduleManager), bundleContext.getBundle());
        // Reached only after all six modules are registered; when the loader returns early on
        // interrupt, this call is never made.
        moduleManager.setModulesLoaded();
    }

    /**
     * Keeps every registration so that stop can unregister it; the properties are null, so each
     * service is registered with no extra service properties.
     */
    private <T> void register(BundleContext bundleContext, Class<T> type, T service) {
        registrations.add(bundleContext.registerService(type, service, null));
    }

    /**
     * Publishes the endpoints at the address with the JSON provider and the access filter. CXF and
     * its providers are loaded from the host's class path, so they are created with its class loader.
     */
    private Server publish(String host, String address, List<Object> serviceBeans, BundleContext bundleContext) {
        // The thread's context class loader is swapped for CXF's while the server is created and
        // restored in finally, even when create throws.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(JAXRSServerFactoryBean.class.getClassLoader());
        try {
            JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
            // Only the first call opens the Jetty engine on host and port and installs the
            // /bpc-websocket and /metrics handlers; later calls publish on that same engine.
            if (servers.isEmpty()) {
                factory.getBus().getExtension(JettyHTTPServerEngineFactory.class).createJettyHTTPServerEngine(host, port, "http")
                        .setHandlers(List.of(websocketContext(bundleContext), metricsContext()));
            }
            factory.setAddress(address);
            factory.setServiceBeans(serviceBeans);
            // Each server gets its own ObjectMapper with the UserSessionJson mix-in, so every
            // UserSession serialized by it leaves out getSensitiveCustomData.
            ObjectMapper mapper = new ObjectMapper().addMixIn(UserSession.class, UserSessionJson.class);
            factory.setProviders(List.of(new JacksonJsonProvider(mapper), accessFilter, userSessionContextProvider));
            return factory.create();
        } catch (Exception ex) {
            // Any failure, checked or unchecked, becomes an IllegalStateException naming the
            // address, which propagates out of start.
            throw new IllegalStateException("Failed to publish " + address, ex);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * A session's sensitive data never leaves the program.
     */
    abstract static class UserSessionJson {
        /**
         * Jackson applies this annotation to UserSession's method with the same signature, because
         * the class is registered as a mix-in in publish.
         */
        @JsonIgnore
        abstract Map<String, Object> getSensitiveCustomData();
    }

    /**
     * The websocket of the browsers at /bpc-websocket on the program's HTTP server.
     */
    private Handler websocketContext(BundleContext bundleContext) {
        // One tracker is shared by every BpcWebsocket this context creates; each socket reaches
        // the ClientSessionManager through it rather than holding the instance.
        BpcServicesTracker<ClientSessionManager> tracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/bpc-websocket");
        // Lets a request for /bpc-websocket without a trailing slash match this context instead of
        // being redirected.
        context.setAllowNullPathInfo(true);
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // A new BpcWebsocket is created for each upgrade request.
                factory.setCreator((request, response) -> new BpcWebsocket(tracker));
            }
        }), "/*");
        return context;
    }

    /**
     * The Prometheus metrics in text format at /metrics on the program's HTTP server.
     */
    private Handler metricsContext() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/metrics");
        context.setAllowNullPathInfo(true);
        // MetricsServlet built without a registry argument serves Prometheus' default
        // CollectorRegistry, where collectors registered elsewhere in the program appear.
        context.addServlet(new ServletHolder(new MetricsServlet()), "/*");
        return context;
    }

    /**
     * start may have thrown after creating only some of the fields, so most of them are checked
     * for null before use.
     */
    @Override
    public void stop(BundleContext bundleContext) {
        LOG.info("stop");
        // Servers are destroyed first so that no request reaches a service being shut down;
        // destroyForPort then releases the shared Jetty engine together with its websocket and
        // metrics handlers.
        for (Server server : servers) {
            server.destroy();
        }
        servers.clear();
        JettyHTTPServerEngineFactory.destroyForPort(port);
        if (metricsCollector != null) {
            metricsCollector.unregister();
        }
        // httpProxyService is created before notificationManager in start, so a non-null
        // notificationManager means httpProxyService is set too.
        if (notificationManager != null) {
            notificationManager.shutdown();
            httpProxyService.shutdown();
        }
        if (clientSessionManager != null) {
            clientSessionManager.shutdownService();
        }
        if (openSearchBpcPluginManager != null) {
            openSearchBpcPluginManager.shutdownService();
        }
        // databaseManager is created just before replicationManager in start, so checking
        // replicationManager covers both.
        if (replicationManager != null) {
            replicationManager.shutdownService();
            databaseManager.shutdownService();
        }
        if (accessFilter != null) {
            accessFilter.close();
            userSessionContextProvider.close();
        }
        // Reverse of the start order, so the log service endpoint, added last, is shut down first.
        List<Object> reversed = new ArrayList<>(endpoints);
        Collections.reverse(reversed);
        for (Object endpoint : reversed) {
            invoke(endpoint, "onShutdown");
        }
        endpoints.clear();
        if (backupManager != null) {
            backupManager.shutdownService();
        }
        // The loader is interrupted but not joined before moduleManager.shutdown below.
        if (moduleLoader != null) {
            moduleLoader.interrupt();
        }
        if (moduleManager != null) {
            moduleManager.shutdown();
        }
        // Unregistering a registration that is already gone throws IllegalStateException; it is
        // logged at FINE so the remaining registrations are still removed.
        for (ServiceRegistration<?> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException ex) {
                LOG.log(Level.FINE, "Already unregistered", ex);
            }
        }
        registrations.clear();
        if (licenseService != null) {
            licenseService.shutdownService();
            // Set to null so that a repeated stop skips this shutdown.
            licenseService = null;
        }
        if (auditLogService != null) {
            auditLogService.shutdownService();
        }
        if (dataLockService != null) {
            dataLockService.shutdownService();
        }
        if (openSearchService != null) {
            openSearchService.close();
        }
        if (eventManager != null) {
            eventManager.shutdownService();
            // Cleared for the same reason as licenseService: a second stop does not shut it down
            // again.
            eventManager = null;
        }
    }

    /**
     * Calls the endpoint's lifecycle method, which not every endpoint has.
     */
    private static void invoke(Object endpoint, String methodName) {
        // getMethod finds only public methods with no arguments, inherited ones included; a
        // missing method is logged at FINE. Any other failure, including an exception thrown
        // inside the method, is logged as SEVERE and swallowed, so one endpoint cannot stop the
        // others from starting or shutting down.
        try {
            Method method = endpoint.getClass().getMethod(methodName);
            method.invoke(endpoint);
        } catch (NoSuchMethodException ex) {
            LOG.fine(endpoint.getClass().getName() + " has no " + methodName);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, methodName + " of " + endpoint.getClass().getName() + " failed", ex);
        }
    }
}

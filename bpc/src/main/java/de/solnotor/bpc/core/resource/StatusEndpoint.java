/*
 * Serves REST status and health checks for this server and, for admins, relays the status of a
 * connected peer server. Every request handler reads its collaborators through the service
 * trackers that onStartup creates, so onStartup must run before any request is handled, and
 * onShutdown releases the trackers afterwards. getHealth runs the bundle, maintenance and
 * OpenSearch checks in that order and stops at the first one that does not return 200. Most
 * failures are logged and turned into a localized ErrorResponse; the OpenSearch check instead
 * answers any failure with a plain 503.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.resource.response.ActiveSessions;
import de.solnotor.bpc.core.resource.response.BpcStatusAdminImpl;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRightRequired;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.karaf.log.core.LogService;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.client.Node;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

/**
 * The sub-paths declared on the methods below (/health, /bpc, /maintenance, and so on) are
 * resolved relative to this "status" root.
 */
@Path("status")
public class StatusEndpoint {

    private final static Logger LOG = Logger.getLogger(StatusEndpoint.class.getName());

    /**
     * Used to build every tracker and passed on to the status views and the bundle check, so it is
     * fixed for the endpoint's lifetime.
     */
    private final BundleContext bundleContext;

    /**
     * The trackers stay null until onStartup runs; a request that arrives earlier throws a
     * NullPointerException inside its try block and gets that method's failure response.
     */
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<LogService> karafLogServiceTracker;

    /**
     * Only stores the context; building the trackers is left to onStartup.
     */
    public StatusEndpoint(BundleContext bundleContext) {
        LOG.info("StatusEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        karafLogServiceTracker = new BpcServicesTracker<>(bundleContext, LogService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        // The endpoint itself is passed in, so that BpcServicesTracker.stopAll can reach the
        // trackers it holds; after this the request methods should no longer be called.
        BpcServicesTracker.stopAll(this);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    public Response getLocalStatus(@Context HttpHeaders httpHeaders, @Context HttpServletRequest servletRequest) {
        LOG.info("getLocalStatus");
        try {
            // All services are fetched before the role check because the admin branch needs nearly
            // all of them, even though the other branches use fewer.
            ModuleManager moduleManager = moduleManagerTracker.getService();
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            LicenseService licenseService = licenseServiceTracker.getService();
            LogService karafLogService = karafLogServiceTracker.getService();

            UserSession userSession = clientSessionManager.getUserSession(servletRequest);
            // Because && binds tighter than ||, this reads as (admin session) OR (request from
            // another BPC server), so a peer request gets the full admin view even without any
            // user session.
            if (userSession != null && userSession.hasRole("bpcadmin") || CoreModule.isRequestFromOtherBpcServer(httpHeaders, coreBundleConfiguration, openSearchBpcPluginManager)) {
                return Response.ok(new BpcStatusAdminImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService, clientSessionManager, replicationManager, databaseManager, oss, openSearchBpcPluginManager, karafLogService)).build();
            } else if (userSession != null) {
                // A logged-in user without the bpcadmin role gets the reduced view, built from
                // just the bundle context, module manager, configuration and license service.
                return Response.ok(new BpcStatusUserImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService)).build();
            } else {
                // With no session the answer is still 200, only with an empty body, so callers
                // cannot detect a missing login from the status code.
                return Response.ok().build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE,"Exception while getting the local server status", ex);
            // Any exception from a tracker or a status view lands here, and the error text is
            // localized according to the request's headers.
            return ErrorResponse.forException(ex).languageFrom(httpHeaders).usingTracker(errorResponseServiceTracker).build();
        }

    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @Path("/server/{serverUUID}")
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    public Response getRemoteStatus(@PathParam("serverUUID") String serverUUID, @Context UriInfo uriInfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest servletRequest) {
        LOG.info("getRemoteStatus serverUUID=" + serverUUID);
        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            UserSession userSession = clientSessionManager.getUserSession(servletRequest);
            // Non-admins get an empty 200 rather than a rejection, which matches how
            // getLocalStatus treats anonymous callers.
            if (userSession == null || !userSession.hasRole("bpcadmin")) {
                return Response.ok().build();
            }
            Client client = null;
            try {
                // The client is created inside the inner try so the finally block can close it; if
                // newClient itself throws, client is still null and the close is skipped.
                client = RestWebServiceClientFactory.newClient(false);

                ConnectedServerDTO connectedServer = openSearchBpcPluginManager.getConnectedServers().getConnectedServerByUUID(serverUUID);
                String remoteServerUrl = uriInfo.getRequestUri().getScheme() + "://" + connectedServer.getServerStateInfo().getServerAddress() + ":" + connectedServer.getServerStateInfo().getServerHttpPort() + "/cxf/bpc-core/status";
                String remoteServerResponse = client.target(new URI(remoteServerUrl))
                            .request("application/json")
                            .header("X-Active-Active", coreBundleConfiguration.getServerUUID())
                            .get(String.class);
                // The peer's JSON body is passed through unchanged as a string, without being
                // parsed or re-serialized here.
                return Response.ok(remoteServerResponse).build();
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        } catch (Exception ex) {
            // Failures in the lookup, the URL build or the remote call (after the client is
            // closed) all end up here as an ErrorResponse.
            LOG.log(Level.SEVERE,"Exception while getting the remote server status", ex);
            return ErrorResponse.forException(ex).languageFrom(httpHeaders).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/health")
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "When all 3 health status are fine"),
            @ApiResponse(responseCode = "503", description = "When not all 3 health status are fine")
    })
    public Response getHealth(@Context HttpHeaders hh) {
        LOG.info("getHealth");
        try {
            // Each check returns its own response, and the first one that is not 200 is returned
            // as it is. For example, if the bundles are fine but maintenance mode is on, the
            // maintenance 503 is returned and OpenSearch is never queried.
            Response bpcStatusResponse = getBpcStatus(hh);
            if (bpcStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                // A check that fails with an exception returns an ErrorResponse rather than
                // throwing, and that response is passed through here too, because its status is
                // not 200.
                return bpcStatusResponse;
            }
            Response maintenanceStatus = getMaintenanceStatus(hh);
            if (maintenanceStatus.getStatus() != Response.Status.OK.getStatusCode()) {
                return maintenanceStatus;
            }
            Response openSearchStatusResponse = getOpenSearchStatus();
            if (openSearchStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                return openSearchStatusResponse;
            }
            // Reached only when all three checks return exactly 200.
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE,"Exception while getting the health state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/bpc")
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Karaf is running and all BPC modules are not in state 'Resolved' and not in state 'Failure`"),
            @ApiResponse(responseCode = "503", description = "At least one BPC module is in state 'Resolved' or 'Failure'")
    })
    public Response getBpcStatus(@Context HttpHeaders hh) {
        LOG.info("getBpcStatus");
        try {
            // The decision whether each BPC bundle counts as working is made entirely by
            // BpcBundleUtil, using this endpoint's bundle context.
            if (BpcBundleUtil.areAllBpcBundlesInWorkingState(bundleContext)) {
                return Response.ok().build();
            } else {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE,"Exception while getting the bpc state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/maintenance")
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "BPC is not in maintenance mode"),
            @ApiResponse(responseCode = "503", description = "BPC is in maintenance mode")
    })
    public Response getMaintenanceStatus(@Context HttpHeaders hh) {
        LOG.info("getMaintenanceStatus");
        try {
            // The module registered as "_core" is cast to CoreModule; if it is missing or of
            // another type, the resulting exception is turned into an ErrorResponse instead of a
            // 503.
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            // Maintenance mode is reported only through the status code: 503 while it is enabled,
            // 200 otherwise, and there is no body in either case.
            if (coreModule.isMaintenanceModeEnabled()) {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE,"Exception while getting the maintenance mode state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/opensearch")
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "503", description = "No connection to OpenSearch"),
            @ApiResponse(responseCode = "503", description = "No nodes available"),
            @ApiResponse(responseCode = "503", description = "Cluster health status is 'red'")
    })
    public Response getOpenSearchStatus() {
        LOG.info("getOpenSearchStatus");
        try {
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();
            // A missing client means OpenSearch is not connected, which is the first of the three
            // 503 cases listed above.
            if (osClient == null) {
                LOG.warning("No OpenSearch client available");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            // The low-level client's node list is checked before the cluster call, so an empty or
            // null list gives a 503 without any network request.
            List<Node> nodes = osClient.getLowLevelClient().getNodes();
            if (nodes == null || nodes.isEmpty()) {
                LOG.warning("No OpenSearch nodes found.");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            ClusterHealthRequest request = new ClusterHealthRequest();
            // The cluster-side wait for the health request is capped at 30 seconds.
            request.timeout(TimeValue.timeValueSeconds(30));
            ClusterHealthResponse healthResponse = osClient.cluster().health(request, RequestOptions.DEFAULT);
            ClusterHealthStatus clusterStatus = healthResponse.getStatus();
            LOG.info("Cluster state: " + clusterStatus);
            // Only RED counts as unhealthy here; GREEN and YELLOW both fall through to 200.
            if (clusterStatus == ClusterHealthStatus.RED) {
                LOG.warning("OpenSearch cluster in state RED");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            return Response.ok().build();
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE,"Exception while querying the OpenSearch state", ex);
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
    }

    @GET
    @Path("/sessions")
    @BpcRightRequired(right = "getSessionStatus")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    public Response getSessionStatus(@Context HttpHeaders hh) {
        LOG.info("getSessionStatus");
        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            // Every session known to the session manager is wrapped in one ActiveSessions object
            // and serialized as the JSON body.
            ActiveSessions sessions = new ActiveSessions(clientSessionManager.getAllSessions());
            return Response.ok(sessions).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE,"Exception while getting the session status", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/clustermaster")
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "BPC is the master server"),
            @ApiResponse(responseCode = "503", description = "BPC is not the master server")
    })
    public Response getMasterServerStatus(@Context HttpHeaders hh) {
        LOG.info("getMasterServerStatus");
        try {
            // The same "_core" lookup and cast as in getMaintenanceStatus, so a missing core
            // module again yields an ErrorResponse.
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
            // The answer is carried only by the status code: 200 on the master server and 503 on
            // every other server, with no body.
            if (coreModule.isMasterServer()) {
                return Response.ok().build();
            } else {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE,"Exception while getting the master server status", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

}

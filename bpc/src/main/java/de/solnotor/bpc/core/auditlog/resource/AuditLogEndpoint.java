/*
 * Exposes two REST operations under "auditlog". POST /log turns a JSON body into an AuditLogData,
 * merges its external reference with reference values read from the request headers, and passes
 * everything to the AuditLogService. GET /open/monitor answers with a 302 redirect to a monitor
 * deeplink built from the core module's frontend URL, the monitor instances using the
 * "bpc-auditlog" OpenSearch index, and the request's query parameters. Both operations refuse to
 * run while maintenance mode is enabled. Both look up their OSGi services through trackers that
 * onStartup creates, so onStartup must run before any request is served.
 */
package de.solnotor.bpc.core.auditlog.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auditlog.AuditLogException;
import de.solnotor.bpc.core.deeplink.Deeplink;
import de.solnotor.bpc.core.deeplink.monitor.MonitorInstanceInvestigator;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.flow.IguasuHelper;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * Provides the auditlog api endpoints: the public REST API methods of the audit log service.
 *
 * @see AuditLogService
 * @see BpcRoleOrRightRequired
 */
@Path("auditlog")
public class AuditLogEndpoint
{
    private static final Logger LOG = Logger.getLogger(AuditLogEndpoint.class.getName());

    private final BundleContext bundleContext;

    /**
     * These trackers stay null until onStartup runs. A request arriving earlier fails with a
     * NullPointerException, which the endpoint's catch block turns into an error response.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<AuditLogService> auditLogServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public AuditLogEndpoint(BundleContext bundleContext)
    {
        LOG.info("AuditLogEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker per service type on the shared bundle context. Each call replaces the
     * existing tracker references.
     */
    public void onStartup()
    {
        LOG.info("onStartup");

        moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
        auditLogServiceTracker = new BpcServicesTracker<>(this.bundleContext, AuditLogService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(this.bundleContext, CoreBundleConfiguration.class);
    }

    /**
     * Stops the trackers through BpcServicesTracker.stopAll with this endpoint as the argument.
     * The fields keep their references afterwards.
     */
    public void onShutdown()
    {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Looks up the module with id "_core" and casts it to CoreModule. A module of another type
     * causes a ClassCastException, which the callers' catch blocks handle like any other failure.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException
    {
        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * Both operations call this check before doing any work. It throws AUDITLOG_MAINTENANCE, so no
     * entry is written and no redirect is built while the core is in maintenance.
     */
    private void doGlobalMaintenanceModeEnabledCheck() throws ServiceNotFoundException, AuditLogException
    {
        if (coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled())
        {
            throw new AuditLogException(CoreErrorCode.AUDITLOG_MAINTENANCE, "The core is currently in maintenance.");
        }
    }

    @POST
    @Path("/log")
    @BpcRoleOrRightRequired(role = "AUDIT_LOG_USER", right = "AUDIT_LOG_CREATE_ENTRY")
    @ApiResponses(value =
    {
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "400", description = "The transferred data is not valid"),
        @ApiResponse(responseCode = "401", description = "Authentication could not be performed"),})
    public Response log(@Context HttpHeaders hh, String json)
    {
        LOG.info("log");

        try
        {
            // This runs before the maintenance check, so an empty body is reported as missing
            // input even while maintenance mode is on.
            if (StringUtil.isNullOrEmpty(json))
            {
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No audit log data given");
            }

            doGlobalMaintenanceModeEnabledCheck();

            AuditLogData auditLogData;
            try
            {
                // Only an IOException is mapped to VALIDATION_INVALID_INPUT here. Any other
                // exception from the conversion reaches the outer catch unchanged.
                auditLogData = JsonUtil.getInstance().convertJsonStringToPojo(json, AuditLogData.class);
            }
            catch (IOException ex)
            {
                throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a AuditLogData object. Invalid JSON structure?", ex);
            }

            // Reference values are read from the request headers even when the body carries no
            // external reference. createExternalReference merges the two sources.
            ExternalReferenceData externalReferenceData = IguasuHelper.extractIguasuSpecificHeaderValues(hh);

            AuditLogService auditLogService = auditLogServiceTracker.getService();
            // The level string is parsed here. If the parse fails or a getter returns an
            // unexpected value, the outer catch handles it, and no entry has been written.
            auditLogService.log(
                AuditLogLevel.parse(auditLogData.getLevel()),
                auditLogData.getOriginator(),
                auditLogData.getAction(),
                auditLogData.getDescription(),
                auditLogData.getOldValues(),
                auditLogData.getNewValues(),
                createExternalReference(auditLogData, externalReferenceData)
            );
            return Response.ok().build();
        }
        catch (Exception ex)
        {
            // Every failure lands here, including validation and maintenance errors. ErrorResponse
            // chooses the HTTP status from the exception, with the error response service's help.
            LOG.log(Level.SEVERE, "Failed to create the audit log entry", ex);

            return ErrorResponse.forException(ex)
                .usingTracker(errorResponseServiceTracker)
                .build();
        }
    }

    /**
     * Creates external reference data object holding the auditLogData's externalReference and the
     * Iguasu related reference data taken from the request headers.
     *
     * If no object would be containing any data then null is returned.
     */
    private Map<String, Object> createExternalReference(AuditLogData auditLogData, ExternalReferenceData externalReferenceData)
    {
        // Header values are put after the body's values, so on a duplicate key the header wins.
        // For example, body {"ref":"a"} with a header value ref="b" stores ref="b". The keys of
        // the two sources are merged into a new map, so the body's map is not changed.
        Map<String, Object> result = new HashMap<>();

        if (auditLogData != null && auditLogData.getExternalReference() != null)
        {
            result.putAll(auditLogData.getExternalReference());
        }

        if (externalReferenceData != null && !externalReferenceData.isEmpty())
        {
            result.putAll(externalReferenceData.asMap());
        }

        // When neither source contributes a key, null is passed instead of an empty map.
        return result.isEmpty() ? null : result;
    }

    @GET
    @Path("/open/monitor")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcEndpoint
    @ApiResponses(value =
    {
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
        @ApiResponse(responseCode = "404", description = "Module instance was not found"),
        @ApiResponse(responseCode = "500", description = "BPC deeplink could not be created"),
        @ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode"),
    })
    public Response openMonitorPage(@Context HttpServletRequest req)
    {
        LOG.info("openMonitorPage");

        try
        {
            doGlobalMaintenanceModeEnabledCheck();

            // The module manager serves two purposes: MonitorInstanceInvestigator uses it to find
            // the monitor instances, and getCoreModule calls its tracker again to resolve the
            // frontend URL.
            ModuleManager moduleManager = moduleManagerTracker.getService();
            CoreModule coreModule = getCoreModule();

            // get the monitor ID that references the auditlog OpenSearch index
            Set<String> monitorInstanceIDs = new MonitorInstanceInvestigator(moduleManager).getIDsOfMonitorInstancesUsingThisOpenSearchIndex("bpc-auditlog");

            // The raw query string is passed on so the caller's parameters are carried into the
            // deeplink.
            Map<String, String> queryParams = UriQueryUtil.getQueryParams(req.getQueryString());

            // create a deeplink to open the monitor for audit log usage
            String redirectUrl = new Deeplink(coreModule.getBpcFrontendUrl()).createMonitorRedirectUrl(monitorInstanceIDs, queryParams);

            // status(FOUND) overrides the 200 set by ok(), so the client receives a 302 with the
            // deeplink in the Location header.
            return Response.ok().status(Response.Status.FOUND).header("Location", redirectUrl).build();
        }
        catch (Exception ex)
        {
            // Failures from the maintenance check, the module lookup and the deeplink building all
            // end here. They share one log message and one error response path.
            LOG.log(Level.SEVERE, "Creating the BPC deeplink and redirecting the user failed.", ex);

            return ErrorResponse.forException(ex)
                .usingTracker(errorResponseServiceTracker)
                .build();
        }
    }

}

/*
 * Serves a log service over HTTP. It lists and inspects module instances, writes, reads and
 * deletes log entries per instance, drops an instance's search indices, and redirects browsers
 * into the frontend's admin and monitor views. Most handlers run the same steps in order: a global
 * maintenance check, a lookup of the "logservice" module through the ModuleManager tracker, the
 * optional client certificate check, then resolving the instance by id or name, instance-level
 * checks, and one delegating call on LogServiceModule. The three service trackers are shared by
 * all handlers and are created in onStartup, so onStartup must run before any request is served.
 * Each handler catches every exception, logs it, and returns the Response that ErrorResponse
 * builds from it instead of throwing.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.deeplink.Deeplink;
import de.solnotor.bpc.core.deeplink.monitor.MonitorInstanceInvestigator;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.response.SimpleModuleConfigImpl;
import de.solnotor.bpc.flow.IguasuHelper;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.TimeZoneUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * Endpoint to for console actions, e.g getInstances, getInstance
 */
public class LogServiceEndpoint {

    private static final Logger LOG = Logger.getLogger(LogServiceEndpoint.class.getName());

    /**
     * Kept only so that onStartup can open the service trackers against this bundle's service
     * registry.
     */
    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup runs. It is used to reach both the "logservice" and the "_core"
     * modules, so a request handled before onStartup fails inside its try block and ends in an
     * error response.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Handed to ErrorResponse in every catch block, so error bodies are produced through the
     * tracked ErrorResponseService.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    /**
     * Supplies the global maintenance flag that doGlobalMaintenanceModeEnabledCheck reads before
     * any other work in a request.
     */
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    /**
     * Only stores the context. The trackers are created later in onStartup, so the endpoint cannot
     * serve requests right after construction.
     */
    public LogServiceEndpoint(BundleContext bundleContext) {
        LOG.info("LogServiceEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Must run before the first request, because every handler dereferences at least one of these
     * trackers.
     */
    public void onStartup() {
        LOG.info("onStartup");
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    /**
     * Hands this endpoint to BpcServicesTracker.stopAll, as the counterpart of the tracker
     * creation in onStartup.
     */
    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Asks the ModuleManager for the module on every call and does not cache it. getService may
     * throw ServiceNotFoundException, and the cast throws ClassCastException if the module
     * registered as "logservice" has another type; the callers' catch blocks report both.
     */
    private LogServiceModule getLogServiceModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return ((LogServiceModule) moduleManagerTracker.getService().getModuleById("logservice"));
    }

    /**
     * Same lookup for the "_core" module. Only the two redirect endpoints use it, to read the
     * frontend URL.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return ((CoreModule) moduleManagerTracker.getService().getModuleById("_core"));
    }


    /**
     * JAX-RS ranks templates with more literal characters higher, so GET /log/instances matches
     * here and never reaches getData with an instance named "instances".
     */
    @GET
    @Path("/log/instances")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_CONFIG_GET_INSTANCES")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "503", description = "BPC is currently in maintenance mode")})
    public Response getInstances(@Context HttpServletRequest req) {
        LOG.info("getInstances");

        try {
            // The maintenance check comes first, so during maintenance the maintenance error wins
            // over lookup or authentication errors.
            doGlobalMaintenanceModeEnabledCheck();

            LogServiceModule logServiceModule = getLogServiceModule();
            // Whether a client certificate is required is a module-wide setting, so the check
            // needs the module but no instance.
            doClientCertificateAuthCheck(logServiceModule, req);

            List<Map<String, Object>> instances = new ArrayList<>();
            // Each value of the module's instance map becomes one summary entry. An empty map
            // yields a body of {"instances": []}.
            for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
                // The cast assumes the module holds only LogServiceModuleInstance objects. Any
                // other type raises ClassCastException, which the catch below turns into an error
                // response.
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                // Map.of rejects null values, so a null module id fails the whole request. Its key
                // order is unspecified, so the JSON field order may vary. Name and description
                // fall back to the default "" passed to asString.
                instances.add(Map.of(
                        "id", logServiceModuleInstance.getModuleId(),
                        "name", logServiceModuleInstance.getConfiguration().getSettingValue("module_name").asString(""),
                        "description", logServiceModuleInstance.getConfiguration().getSettingValue("moduleHeader_description").asString(""),
                        "maintenanceEnabled", logServiceModuleInstance.isMaintenanceEnabled()
                ));
            }

            // Wrapping the list in a one-key map gives the body the shape {"instances": [...]},
            // printed indented because of INDENT_OUTPUT.
            return Response.ok(Map.of("instances", instances)).build();

        } catch (Exception ex) {
            // Catching Exception covers the declared lookup and check exceptions and also runtime
            // failures such as bad casts. ErrorResponse derives the status and body from the
            // exception itself.
            LOG.log(Level.SEVERE, "Get list of log service instances failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * The literal "instances" segment outranks the {instanceIdOrName}/{parentId} template of
     * getData, so this path never turns into a parent lookup.
     */
    @GET
    @Path("/log/instances/{instanceIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_CONFIG_GET_INSTANCE")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "503", description = "BPC is currently in maintenance mode")})
    public Response getInstanceConfig(@PathParam("instanceIdOrName") String instanceIdOrName, @Context HttpServletRequest req) {
        LOG.info("getInstanceConfig instanceIdOrName=" + instanceIdOrName);

        try {
            doGlobalMaintenanceModeEnabledCheck();

            LogServiceModule logServiceModule = getLogServiceModule();
            doClientCertificateAuthCheck(logServiceModule, req);

            // getModuleInstanceByIdOrName accepts either identifier. No instance maintenance check
            // follows, so the configuration stays readable while the instance is in maintenance.
            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
            // SimpleModuleConfigImpl wraps the resolved instance and becomes the serialized
            // response body.
            return Response.ok(new SimpleModuleConfigImpl(logServiceModuleInstance)).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Get log service instance config failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Lists parent entries of one instance. start and limit are Integer, so an omitted parameter
     * arrives as null and is passed on as null. addChilds defaults to true when the parameter is
     * absent.
     */
    @GET
    @Path("/log/{instanceIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_READ_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")})
    public Response getData(@PathParam("instanceIdOrName") String instanceIdOrName,
                            @QueryParam("timezoneOffset") String timezoneOffset,
                            @QueryParam("timezoneName") String timezoneName,
                            @QueryParam("start") Integer start,
                            @QueryParam("limit") Integer limit,
                            @QueryParam("parentQuery") String parentQuery,
                            @QueryParam("parentFilter") String parentFilter,
                            @QueryParam("parentSort") String parentSort,
                            @QueryParam("childSort") String childSort,
                            @QueryParam("addChilds") @DefaultValue("true") boolean addChilds,
                            @Context HttpServletRequest req) {
        LOG.info("getData instanceIdOrName=" + instanceIdOrName);

        try {
            doGlobalMaintenanceModeEnabledCheck();

            LogServiceModule logServiceModule = getLogServiceModule();
            doClientCertificateAuthCheck(logServiceModule, req);

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
            // Refuses the read when the instance is flagged for maintenance or has neither search
            // nor database logging switched on.
            doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

            // Both time zone parameters are optional. TimeZoneUtil reduces them to one zone id,
            // which goes to the module with the paging, query, filter and sort arguments.
            String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
            // All parameters go to LogServiceModule in one call, and the returned LogDataEntries
            // is serialized unchanged as the response body.
            LogDataEntries logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);
            return Response.ok(logDataEntries).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Get config or data failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Fetches one parent entry by id, optionally narrowed by a child query or filter.
     */
    @GET
    @Path("/log/{instanceIdOrName}/{parentId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_READ_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")})
    public Response getData(@PathParam("instanceIdOrName") String instanceIdOrName,
                            @PathParam("parentId") String parentId,
                            @QueryParam("timezoneOffset") String timezoneOffset,
                            @QueryParam("timezoneName") String timezoneName,
                            @QueryParam("childQuery") String childQuery,
                            @QueryParam("childFilter") String childFilter,
                            @Context HttpServletRequest req) {
        LOG.info("getData instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId);

        try {
            doGlobalMaintenanceModeEnabledCheck();

            LogServiceModule logServiceModule = getLogServiceModule();
            doClientCertificateAuthCheck(logServiceModule, req);

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
            doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

            LogDataEntries logDataEntries;
            // Only null counts as absent here, so childQuery="" takes the second branch. Without
            // either parameter the time zone parameters are ignored, because the plain lookup by
            // parentId takes no zone.
            if (childQuery == null && childFilter == null) {
                logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId);
            } else {
                String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
                logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
            }
            return Response.ok(logDataEntries).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Getting the requested log data by parentId failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Reads one child under one parent. Both ids are passed on exactly as given, with no
     * splitting.
     */
    @GET
    @Path("/log/{instanceIdOrName}/{parentId}/{childId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_READ_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")})
    public Response getData(@PathParam("instanceIdOrName") String instanceIdOrName,
                            @PathParam("parentId") String parentId,
                            @PathParam("childId") String childId,
                            @Context HttpServletRequest req) {
        LOG.info("getData instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId + ", childId=" + childId);

        try {
            doGlobalMaintenanceModeEnabledCheck();

            LogServiceModule logServiceModule = getLogServiceModule();
            doClientCertificateAuthCheck(logServiceModule, req);

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
            doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

            LogDataEntries logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId, childId);
            return Response.ok(logDataEntries).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Getting the requested log data by parentId and childId failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Writes one log entry. async defaults to false and is handed to LogServiceModule.log together
     * with the parsed data and the header-derived reference data.
     */
    @POST
    @Path("/log/{instanceIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_WRITE_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Data has been written"), @ApiResponse(responseCode = "400", description = "None or invalid data to log given"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "500", description = "Failed to write the data"), @ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")})
    public Response log(@PathParam("instanceIdOrName") String instanceIdOrName,
                        @QueryParam("async") @DefaultValue("false") boolean async,
                        @Context HttpServletRequest req,
                        @Context HttpHeaders hh,
                        String json) {
        LOG.info("log (" + (async ? "asynchron" : "synchron") + ")");

        try {
            // All gatekeeping, including the index-availability check, runs before the body is
            // examined. A request during maintenance therefore gets a maintenance error even if
            // its body is empty or invalid.
            LogServicePair pair = getLogServicePair(req, instanceIdOrName);
            LogServiceModule logServiceModule = pair.logServiceModule;
            LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

            // A null or empty body is rejected before parsing, with the missing-input code rather
            // than the invalid-input code.
            if (StringUtil.isNullOrEmpty(json)) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No data to log given");
            }

            final LogData logData;
            // Only IOException from the conversion becomes VALIDATION_INVALID_INPUT. Any other
            // exception thrown by the converter goes unchanged to the outer catch.
            try {
                logData = JsonUtil.getInstance().convertJsonStringToPojo(json, LogData.class);
            } catch (IOException ex) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a LogData object. Invalid JSON structure?", ex);
            }
            // A body that converts to null, or to a LogData that reports itself empty, counts as
            // missing input, like an empty string.
            if (logData == null || logData.isEmpty()) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No JSON data to log given");
            }

            // Values from the request headers are collected into ExternalReferenceData and passed
            // to the module together with the entry.
            ExternalReferenceData externalReferenceData = IguasuHelper.extractIguasuSpecificHeaderValues(hh);

            logServiceModule.log(async, logServiceModuleInstance, logData, externalReferenceData);
            // Success returns 200 with an empty body. With async=true the response carries nothing
            // from the write itself.
            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Logging failed", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * JAX-RS prefers the literal "children" template, so DELETE /log/x/children goes to the bulk
     * child delete instead of deleting a parent called "children".
     */
    @DELETE
    @Path("/log/{instanceIdOrName}/{parentId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_DELETE_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Data has been deleted"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "500", description = "Delete failed"), @ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")})
    public Response deleteEntry(@PathParam("instanceIdOrName") String instanceIdOrName,
                                @PathParam("parentId") String parentId,
                                @QueryParam("timezoneOffset") String timezoneOffset,
                                @QueryParam("timezoneName") String timezoneName,
                                @QueryParam("childQuery") String childQuery,
                                @QueryParam("childFilter") String childFilter,
                                @Context HttpServletRequest req) {
        LOG.info("deleteEntry instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId);

        try {
            LogServicePair pair = getLogServicePair(req, instanceIdOrName);
            LogServiceModule logServiceModule = pair.logServiceModule;
            LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

            // As in the GET by parentId, only null counts as absent. Without query or filter, the
            // parentId segment is split at "," into a list of parents to delete; for example,
            // "p1,p2" names two parents. With either parameter present, the segment names one
            // parent whose matching children are deleted.
            if (childQuery == null && childFilter == null) {
                List<String> parentIDs = StringUtil.explode(parentId, ",");
                logServiceModule.deleteEntries(logServiceModuleInstance, parentIDs);

            } else {
                String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
                logServiceModule.deleteChildEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
            }

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Delete failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * The childId segment is split at ","; for example, "c1,c2" names two children, both under the
     * single parentId.
     */
    @DELETE
    @Path("/log/{instanceIdOrName}/{parentId}/{childId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_DELETE_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Data has been deleted"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "500", description = "Delete failed"), @ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")})
    public Response deleteChildEntries(@PathParam("instanceIdOrName") String instanceIdOrName,
                                       @PathParam("parentId") String parentId,
                                       @PathParam("childId") String childId,
                                       @Context HttpServletRequest req) {
        LOG.info("deleteChildEntries instanceIdOrName=" + instanceIdOrName + ", parentId=" + parentId + ", childId=" + childId);

        try {
            LogServicePair pair = getLogServicePair(req, instanceIdOrName);
            LogServiceModule logServiceModule = pair.logServiceModule;
            LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

            // For a segment without a comma, the list holds that one id.
            List<String> childIDs = StringUtil.explode(childId, ",");
            logServiceModule.deleteChildEntries(logServiceModuleInstance, parentId, childIDs);

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Delete child entries failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Deletes parent entries that match a query or filter across the whole instance, with no id in
     * the path.
     */
    @DELETE
    @Path("/log/{instanceIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_DELETE_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Data has been deleted"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "500", description = "Delete failed"), @ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")})
    public Response deleteEntries(@PathParam("instanceIdOrName") String instanceIdOrName,
                                  @QueryParam("timezoneOffset") String timezoneOffset,
                                  @QueryParam("timezoneName") String timezoneName,
                                  @QueryParam("parentQuery") String parentQuery,
                                  @QueryParam("parentFilter") String parentFilter,
                                  @Context HttpServletRequest req) {
        LOG.info("deleteEntries instanceIdOrName=" + instanceIdOrName);

        try {
            // This check runs before getLogServicePair, so a missing query and filter is reported
            // even during maintenance. Empty strings count as missing here, unlike the null-only
            // tests in deleteEntry.
            if (StringUtil.isNullOrEmpty(parentQuery) && StringUtil.isNullOrEmpty(parentFilter)) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No query and no filter given.");
            }

            LogServicePair pair = getLogServicePair(req, instanceIdOrName);
            LogServiceModule logServiceModule = pair.logServiceModule;
            LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

            // Both criteria are forwarded as given. One of them may be null or empty as long as
            // the other is not.
            String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
            logServiceModule.deleteEntries(logServiceModuleInstance, timeZoneId, parentQuery, parentFilter);

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Delete failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * The literal segment "children" outranks {parentId} in DELETE
     * /log/{instanceIdOrName}/{parentId}, which would otherwise match the same path.
     */
    @DELETE
    @Path("/log/{instanceIdOrName}/children")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_DELETE_DATA")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Data has been deleted"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "500", description = "Delete failed"), @ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")})
    public Response deleteChildEntries(@PathParam("instanceIdOrName") String instanceIdOrName,
                                       @QueryParam("timezoneOffset") String timezoneOffset,
                                       @QueryParam("timezoneName") String timezoneName,
                                       @QueryParam("childQuery") String childQuery,
                                       @QueryParam("childFilter") String childFilter,
                                       @Context HttpServletRequest req) {
        LOG.info("deleteChildEntries instanceIdOrName=" + instanceIdOrName);

        try {
            // Same rule as deleteEntries: at least one of childQuery and childFilter must be
            // non-empty.
            if (StringUtil.isNullOrEmpty(childQuery) && StringUtil.isNullOrEmpty(childFilter)) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No query and no filter given.");
            }

            LogServicePair pair = getLogServicePair(req, instanceIdOrName);
            LogServiceModule logServiceModule = pair.logServiceModule;
            LogServiceModuleInstance logServiceModuleInstance = pair.logServiceModuleInstance;

            String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
            // Unlike the parentId variant, no parent limits this delete. The module gets only the
            // instance, the zone and the criteria.
            logServiceModule.deleteChildEntries(logServiceModuleInstance, timeZoneId, childQuery, childFilter);

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Delete child entries failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * The literal "drop/indices" segments let this path outrank the three-variable DELETE by
     * childId, which would also match a four-segment path under /log.
     */
    @DELETE
    @Path("/log/drop/indices/{instanceIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(
            role = "LOG_SERVICE_USER",
            right = "LOG_SERVICE_DROP_INDICES")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Indices deleted"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "500", description = "Delete failed"), @ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")})
    public Response dropIndices(@PathParam("instanceIdOrName") String instanceIdOrName, @Context HttpServletRequest req) {
        LOG.info("dropIndices instanceIdOrName=" + instanceIdOrName);

        try {
            // The checks run inline rather than through getLogServicePair, so the helper's
            // index-availability check is not part of this request.
            doGlobalMaintenanceModeEnabledCheck();

            LogServiceModule logServiceModule = getLogServiceModule();
            doClientCertificateAuthCheck(logServiceModule, req);

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
            // Instance maintenance and a disabled search and database logging stop the drop before
            // LogServiceModule is called.
            doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);

            logServiceModule.dropIndices(logServiceModuleInstance);

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Drop of parent and child indices failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Simple helper to return log service module and an instance at once
     */
    private record LogServicePair(LogServiceModule logServiceModule,
                                  LogServiceModuleInstance logServiceModuleInstance) {
    }


    /**
     * Get the logservice module and an instance at once.
     * Do checks and throw exceptions if needed.
     */
    private LogServicePair getLogServicePair(HttpServletRequest req, String instanceIdOrName) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, LogServiceException {
        // The order decides which error the caller sees: global maintenance, then the module
        // lookup, then the client certificate, then resolving the instance and its checks. Each
        // step throws, so the first condition that fails ends the request.
        doGlobalMaintenanceModeEnabledCheck();

        LogServiceModule logServiceModule = getLogServiceModule();
        doClientCertificateAuthCheck(logServiceModule, req);

        // An unknown id or name raises ModuleInstanceNotFoundException, which the throws clause
        // passes up to the handler.
        LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
        doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);
        // Among the handlers, only those that use this helper apply the index-availability check.
        // These are the write and the four delete endpoints, which refuse work while an index used
        // by the instance is temporarily unavailable.
        doAreUsedOpenSearchIndicesAvailableCheck(logServiceModule, logServiceModuleInstance);

        return new LogServicePair(logServiceModule, logServiceModuleInstance);
    }


    private void doGlobalMaintenanceModeEnabledCheck() throws ServiceNotFoundException, LogServiceException {
        // getService throws ServiceNotFoundException when no CoreBundleConfiguration is available,
        // so a missing configuration service stops every handler instead of counting as "not in
        // maintenance".
        if (coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled()) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The core is currently in maintenance.");
        }
    }


    private void doClientCertificateAuthCheck(LogServiceModule logServiceModule, HttpServletRequest req) throws LogServiceException {
        // The setting defaults to false when it is not present. In that case no certificate is
        // required and the request is not inspected at all.
        boolean isClientCertificateAuthMandatory = logServiceModule.getConfiguration().getSettingValue("clientCertificateAuthMandatory").asBoolean(false);
        if (isClientCertificateAuthMandatory) {
            // A null request cannot present a certificate, so it is refused at once with the
            // unauthorized code.
            if (req == null) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized");
            }
            // Servlet containers expose the client certificate chain under this standard request
            // attribute as an X509Certificate array. Without mutual TLS the attribute is null.
            X509Certificate certs[] = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate");
            // The check passes as soon as at least one certificate is present. Each subject name
            // is only written to the log.
            if (certs == null || certs.length == 0) {
                LOG.info("No mutual client certificate given");
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized (cca)");
            }
            for (X509Certificate cert : certs) {
                LOG.info("Mutual client certificate given: " + cert.getSubjectX500Principal().getName());
            }
        }
    }


    /**
     * Two conditions lead to the same maintenance error code: the instance's explicit maintenance
     * flag, and an instance with both search and database logging switched off.
     */
    private void doModuleInstanceMaintenanceModeEnabledCheck(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {
        if (logServiceModuleInstance.isMaintenanceEnabled()) {
            // The ${instanceId} and ${moduleId} placeholders in the message are named by keys of
            // the map passed with it, and moduleId is always the fixed "logservice".
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance.", MapUtil.mapOf(
                    "moduleId", "logservice",
                    "instanceId", logServiceModuleInstance.getModuleId()));
        }
        if (!logServiceModuleInstance.isOpenSearchLoggingEnabled() && !logServiceModuleInstance.isDatabaseLoggingEnabled()) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance (OpenSearch and RDMS logging disabled).", MapUtil.mapOf(
                    "moduleId", "logservice",
                    "instanceId", logServiceModuleInstance.getModuleId()));
        }
    }


    /**
     * Only openMonitorPage uses this check, because it looks up monitor instances by the
     * instance's search indices. An instance that logs only to the database is rejected there with
     * a maintenance error.
     */
    private void doOpenSearchLoggingEnabledCheck(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {
        if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance (OpenSearch logging disabled).", MapUtil.mapOf(
                    "moduleId", "logservice",
                    "instanceId", logServiceModuleInstance.getModuleId()));
        }
    }


    /**
     * Instances without search logging skip the index probe entirely. For the others,
     * LogServiceModule reports whether any index they use is temporarily unavailable.
     */
    private void doAreUsedOpenSearchIndicesAvailableCheck(LogServiceModule logServiceModule, LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {
        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            if (logServiceModule.areUsedIndicesTemporaryUnavailable(logServiceModuleInstance)) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' uses an index that is temporary unavailable.", MapUtil.mapOf(
                        "moduleId", "logservice",
                        "instanceId", logServiceModuleInstance.getModuleId()));
            }
        }
    }


    /**
     * Redirects to the admin view of one instance. Besides the global maintenance check it only
     * resolves the instance, so an instance in maintenance still gets its redirect.
     */
    @GET
    @Path("/{instanceIdOrName}/open/logservice")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcEndpoint
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")})
    public Response openLogServiceAdminPage(@PathParam("instanceIdOrName") String instanceIdOrName, @Context HttpServletRequest req) {
        LOG.info("openLogServiceAdminPage instanceIdOrName=" + instanceIdOrName);

        try {
            doGlobalMaintenanceModeEnabledCheck();

            LogServiceModule logServiceModule = getLogServiceModule();

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);

            // The resolved module id, not the requested name, goes into the link, so a request by
            // name and a request by id give the same URL.
            String redirectUrl = createLogServiceAdminDeeplinkUrl(logServiceModuleInstance.getModuleId());
            // ok() starts at 200 and status(FOUND) turns it into a 302. new URI throws
            // URISyntaxException when the built string does not parse, and the catch below reports
            // it.
            return Response.ok().status(Response.Status.FOUND).location(new URI(redirectUrl)).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Creating the BPC deeplink and redirecting the user failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Plain concatenation with no encoding of the id. For a frontend URL F and an id "abc", the
     * result is F followed by
     * "?#/module/_core/_core///logservice/instanceManager/[/instance/[%22abc%22]]".
     */
    private String createLogServiceAdminDeeplinkUrl(String logServiceInstanceId) throws ModuleNotFoundException, ServiceNotFoundException {
        LOG.fine("createLogServiceAdminDeeplinkUrl logServiceInstanceId=" + logServiceInstanceId);
        return getCoreModule().getBpcFrontendUrl()
                + "?#/module/_core/_core///logservice/instanceManager/[/instance/[%22" + logServiceInstanceId + "%22]]";
    }


    /**
     * Redirects to the monitor views that use this instance's search indices. title and promptText
     * are never read by name; they reach the redirect through the raw query string forwarded
     * below.
     */
    @GET
    @Path("/{instanceIdOrName}/open/monitor")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcEndpoint
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK"), @ApiResponse(responseCode = "401", description = "Authentication could not be performed"), @ApiResponse(responseCode = "404", description = "Module instance was not found"), @ApiResponse(responseCode = "500", description = "BPC deeplink could not be created"), @ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")})
    public Response openMonitorPage(@PathParam("instanceIdOrName") String instanceIdOrName,
                                    @QueryParam("title") String title,
                                    @QueryParam("promptText") String promptText,
                                    @Context HttpServletRequest req) {
        LOG.info("openMonitorPage instanceIdOrName=" + instanceIdOrName);

        try {
            doGlobalMaintenanceModeEnabledCheck();

            // The ModuleManager itself is needed by MonitorInstanceInvestigator, in addition to
            // the two module lookups made through it.
            ModuleManager moduleManager = moduleManagerTracker.getService();

            LogServiceModule logServiceModule = getLogServiceModule();
            CoreModule coreModule = getCoreModule();

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
            // Both instance checks run before any index lookup. A database-only instance or one in
            // maintenance therefore ends in a maintenance error instead of a redirect.
            doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);
            doOpenSearchLoggingEnabledCheck(logServiceModuleInstance);

            // For example, parent index "a" and child index "b" give {"a", "b"}. If both sides use
            // "a", the set holds only "a".
            Set<String> indicesUsedByLogServiceInstance = getIndicesUsedByLogServiceInstance(logServiceModuleInstance);

            // The investigator matches monitor instances against these index names. The resulting
            // set may be empty, and it is passed to Deeplink either way.
            Set<String> monitorInstanceIDs = new MonitorInstanceInvestigator(moduleManager).getIDsOfMonitorInstancesUsingThisOpenSearchIndices(indicesUsedByLogServiceInstance);

            // Every query parameter of this request, including title and promptText, is parsed
            // into a map and passed to Deeplink together with the monitor ids.
            Map<String, String> queryParams = UriQueryUtil.getQueryParams(req.getQueryString());
            String redirectUrl = new Deeplink(coreModule.getBpcFrontendUrl()).createMonitorRedirectUrl(monitorInstanceIDs, queryParams);

            // Location is set as a raw header string rather than through location(URI), so the
            // redirect URL is not parsed as a URI here.
            return Response.ok().status(Response.Status.FOUND).header(HttpHeaders.LOCATION, redirectUrl).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Creating the BPC deeplink and redirecting the user failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Returns an empty set for a null instance or one without search logging. getOpenSearchConfig
     * may throw LogServiceSettingsException, which passes up to openMonitorPage's catch.
     */
    private Set<String> getIndicesUsedByLogServiceInstance(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceSettingsException {
        LOG.fine("getIndicesUsedByLogServiceInstance logServiceModuleInstance=...");
        // A HashSet removes duplicates, so an index shared by parent and child appears only once.
        Set<String> indicesUsedByLogServiceInstance = new HashSet<>();
        if (logServiceModuleInstance != null && logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
            // The parent or child side may be missing from the configuration. A null side adds
            // nothing, so the set can hold zero, one or two names.
            if (openSearchConfig.parent != null) {
                indicesUsedByLogServiceInstance.add(openSearchConfig.parent.index);
            }
            if (openSearchConfig.child != null) {
                indicesUsedByLogServiceInstance.add(openSearchConfig.child.index);
            }
        }
        return indicesUsedByLogServiceInstance;
    }
}

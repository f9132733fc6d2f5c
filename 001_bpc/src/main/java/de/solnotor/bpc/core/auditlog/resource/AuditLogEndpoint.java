package de.solnotor.bpc.core.auditlog.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.flow.IguasuHelper;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * Endpoint that provides the public REST API methods of the audit log service.
 *
 * @see AuditLogService
 * @see BpcRoleOrRightRequired
 */
@Path("auditlog")
public class AuditLogEndpoint {

    private static final Logger LOG = Logger.getLogger(AuditLogEndpoint.class.getName());

    private final BundleContext bundleContext;
    /**
     * Both trackers are created in onStartup. A request arriving earlier fails and is answered
     * through the error response path.
     */
    private BpcServicesTracker<AuditLogService> auditLogServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public AuditLogEndpoint(BundleContext bundleContext) {
        LOG.info("AuditLogEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");
        auditLogServiceTracker = new BpcServicesTracker<>(bundleContext, AuditLogService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    @POST
    @Path("/log")
    @BpcRoleOrRightRequired(
        role = "AUDIT_LOG_USER",
        right = "AUDIT_LOG_CREATE_ENTRY"
    )
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "400", description = "The transferred data is not valid"),
        @ApiResponse(responseCode = "401", description = "Authentication could not be performed")
    })
    public Response log(@Context HttpHeaders hh, String json) {
        LOG.info("log");
        try {
            // An empty body is rejected before parsing so the caller gets a missing-input error
            // rather than a JSON error.
            if (StringUtil.isNullOrEmpty(json)) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No audit log data given");
            }

            AuditLogData auditLogData;
            try {
                auditLogData = JsonUtil.getInstance().convertJsonStringToPojo(json, AuditLogData.class);
            } catch (IOException ex) {
                // Malformed JSON is reported as invalid input, keeping the parse failure as the
                // cause.
                throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a AuditLogData object. Invalid JSON structure?", ex);
            }

            // Header values from the request are merged into the entry's external reference.
            ExternalReferenceData externalReferenceData = IguasuHelper.extractIguasuSpecificHeaderValues(hh);

            AuditLogService auditLogService = auditLogServiceTracker.getService();

            auditLogService.log(AuditLogLevel.parse(auditLogData.getLevel()),
                auditLogData.getOriginator(),
                auditLogData.getAction(),
                auditLogData.getDescription(),
                auditLogData.getOldValues(),
                auditLogData.getNewValues(),
                createExternalReference(auditLogData, externalReferenceData));

            // http status OK
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to create the audit log entry", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Merges the external reference from the body with the header data. Header values are added
     * second and win on equal keys: body {x: 1} and header x = 2 give x = 2.
     */
    private Map<String, Object> createExternalReference(final AuditLogData auditLogData,
        final ExternalReferenceData externalReferenceData) {

        final Map<String, Object> result = new HashMap<String, Object>();

        if (auditLogData != null && auditLogData.getExternalReference() != null) {
            result.putAll(auditLogData.getExternalReference());
        }

        if (externalReferenceData != null && !externalReferenceData.isEmpty()) {
            result.putAll(externalReferenceData.asMap());
        }

        // Null when both sources are empty, so the service leaves out the externalReference field.
        return result.isEmpty() ? null : result;
    }

}

/*
 * Exposes the bill-of-materials data of a BomCollectorService under the JAX-RS path bom: a forced
 * reload, the full list, the bundle names that have a BOM, one bundle's BOM and a file download of
 * it. onStartup creates the service trackers and onShutdown stops them, so the endpoint methods
 * work only between those two calls. Each endpoint looks the collector up through its tracker on
 * every request. It turns any exception into an error response built by ErrorResponse, with the
 * message language taken from the request headers and the ErrorResponseService tracker.
 */
package de.solnotor.bpc.core.bom;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.osgi.framework.BundleContext;

import static javax.ws.rs.core.Response.ok;

@Path("bom")
public class BomEndpoints {

    private static final Logger LOG = Logger.getLogger(BomEndpoints.class.getName());

    private final BundleContext bundleContext;
    /**
     * Both tracker fields stay null until onStartup runs; they are not final because they are
     * created there rather than in the constructor.
     */
    private BpcServicesTracker<BomCollectorService> bomCollectorServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public BomEndpoints(BundleContext bundleContext) {
        LOG.info("BomEndpoints bundleContext=...");
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");
        bomCollectorServiceTracker = new BpcServicesTracker<>(bundleContext, BomCollectorService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        // Passes this instance to stopAll, which receives the object that holds the trackers
        // rather than each tracker on its own.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Reloading is guarded by the role-or-right annotation naming BOMS_ADMIN and BOMS_RELOAD,
     * while the read endpoints below only require a user session; on success the body is empty
     * with status 200.
     */
    @DELETE
    @Path("/")
    @BpcRoleOrRightRequired(role = "BOMS_ADMIN", right = "BOMS_RELOAD", message = "You are not allowed to force a BOMs re-load.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    public Response forceBomsReload(@Context HttpHeaders hh) {
        LOG.info("forceBomsReload");
        try {
            bomCollectorServiceTracker.getService().forceReload();
            return ok().build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    public Response getAll(@Context HttpHeaders hh) {
        LOG.info("getAll");
        try {
            // The media type is given here as well as in @Produces, so the collector's result is
            // written as JSON.
            return ok(bomCollectorServiceTracker.getService().getAllBoms(), MediaType.APPLICATION_JSON).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/bundles")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    public Response getSymbolicNamesOfBundlesWithBoms(@Context HttpHeaders hh) {
        LOG.info("getSymbolicNamesOfBundlesWithBoms");
        try {
            return ok(bomCollectorServiceTracker.getService().getSymbolicNamesOfBundles()).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/bundle/{symbolicNameOfBundle}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Requested BOM not found")
    })
    public Response getBom(@PathParam("symbolicNameOfBundle") String symbolicNameOfBundle, @Context HttpHeaders hh) {
        LOG.info("getBom symbolicNameOfBundle=" + symbolicNameOfBundle);
        try {
            // Any failure, including a bundle without a BOM, reaches the client only through the
            // catch block, so the 404 listed above depends on how ErrorResponse maps the thrown
            // exception.
            return ok(bomCollectorServiceTracker.getService().getBom(symbolicNameOfBundle)).build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/bundle/download/{symbolicNameOfBundle}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Requested BOM not found")
    })
    public Response downloadBom(@PathParam("symbolicNameOfBundle") String symbolicNameOfBundle, @Context HttpHeaders hh) {
        LOG.info("downloadBom symbolicNameOfBundle=" + symbolicNameOfBundle);
        try {
            // The JAX-RS runtime writes this StreamingOutput after the method returns, so errors
            // raised while streaming are not caught here.
            StreamingOutput stream = bomCollectorServiceTracker.getService().downloadBom(symbolicNameOfBundle);
            // The attachment name is the bundle name plus .json, so a request for my.bundle makes
            // the browser save my.bundle.json.
            return ok(stream, MediaType.APPLICATION_JSON)
                    .header("Content-Disposition", "attachment; filename=\"" + symbolicNameOfBundle + ".json\"")
                    .build();
        }
        catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

}

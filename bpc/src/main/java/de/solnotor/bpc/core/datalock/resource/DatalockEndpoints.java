/*
 * Publishes the lock items of DataLockService as REST resources under datalock. GET lists them in
 * pages or returns one, POST creates an item, PUT overwrites it and DELETE removes it, with the
 * item named by the path. onStartup creates the DataLockService and ErrorResponseService trackers
 * and onShutdown stops them, so requests are served only in between. Each method fetches the
 * service on every request, logs any exception at SEVERE and returns the response that
 * ErrorResponse builds for it, without reading request headers.
 */
package de.solnotor.bpc.core.datalock.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.datalock.DataLockService;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.opensearch.action.get.GetResponse;
import org.opensearch.action.search.SearchResponse;
import org.osgi.framework.BundleContext;

@Path("datalock")
public class DatalockEndpoints {

    private static final Logger LOG = Logger.getLogger(DatalockEndpoints.class.getName());

    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup runs; every endpoint reaches the service only through this
     * tracker.
     */
    private BpcServicesTracker<DataLockService> dataLockServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public DatalockEndpoints(BundleContext bundleContext) {
        LOG.info("DatalockEndpoints bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");
        dataLockServiceTracker = new BpcServicesTracker<>(bundleContext, DataLockService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "OK")})
    public Response getAllItems(
            @QueryParam("start") @DefaultValue("0") Integer start,
            @QueryParam("limit") @DefaultValue("1000") Integer limit) {
        LOG.info("getAllItems start=" + start + ", limit=" + limit);
        try {
            DataLockService dataLockService = dataLockServiceTracker.getService();
            SearchResponse searchResponse = dataLockService.getAllItems(start, limit);
            // SearchResponse.toString renders the whole search response as JSON, including hit
            // metadata such as ids and scores, so clients get more than the stored item bodies.
            String jsonString = searchResponse.toString();
            return Response.ok(jsonString, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "get all items failed", e);
            // The exception is logged before it is mapped, so the full stack trace stays in the
            // server log while the client receives the response that ErrorResponse builds.
            return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{itemId}")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "OK")})
    public Response getItem(@PathParam("itemId") String itemId) {
        LOG.info("getItem itemId=" + itemId);
        try {
            DataLockService dataLockService = dataLockServiceTracker.getService();
            GetResponse response = dataLockService.getItem(itemId);
            // Only the stored JSON source is returned, without the OpenSearch id or version; an
            // unknown id never gets here because the service throws DataLockItemNotFoundException.
            String jsonString = response.getSourceAsString();
            return Response.ok(jsonString, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "get item failed", e);
            return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    @Path("/{itemId}")
    @BpcUserSessionRequired
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "OK")})
    public Response createItem(@PathParam("itemId") String itemId, String jsonData) {
        LOG.info("createItem itemId=" + itemId);
        try {
            DataLockService dataLockService = dataLockServiceTracker.getService();
            dataLockService.createItem(itemId, jsonData);
            // Success returns status 200 with no body.
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "create item failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    @Path("/{itemId}")
    @BpcUserSessionRequired
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "OK")})
    public Response updateItem(@PathParam("itemId") String itemId, String jsonData) {
        LOG.info("updateItem itemId=" + itemId);
        try {
            DataLockService dataLockService = dataLockServiceTracker.getService();
            dataLockService.updateItem(itemId, jsonData);
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "update item failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @DELETE
    @Path("/{itemId}")
    @BpcUserSessionRequired
    @ApiResponses(value = {@ApiResponse(responseCode = "200", description = "OK")})
    public Response deleteItem(@PathParam("itemId") String itemId) {
        LOG.info("deleteItem itemId=" + itemId);
        try {
            DataLockService dataLockService = dataLockServiceTracker.getService();
            // Deleting an unknown id throws DataLockItemNotFoundException in the service, which
            // ends in the catch block below like every other failure.
            dataLockService.deleteItem(itemId);
            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "delete item failed", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

}

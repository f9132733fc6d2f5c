/*
 * Serves REST requests that list, read, create, update and delete items of a named store, each
 * handled by the StorageService that a tracker finds in the OSGi registry. Every request method
 * takes the injected user session, hands it to the service with the path and query values, and
 * wraps the result in a JSON response. Each catches every exception, logs it and builds the error
 * response through ErrorResponse, which gets the request headers and the error-service tracker.
 * The container must call the constructor, then onStartup, before any request, and onShutdown at
 * the end; the two tracker fields are the only state the request methods share.
 */
package de.solnotor.bpc.core.storage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.storage.StoreItemFactory;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.util.TimeZoneUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.Map;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * JAX-RS resource for store items under "storage". Both trackers stay null until onStartup runs,
 * so requests before that fail inside each method's try block.
 */
@Path("storage")
public class StorageEndpoints {
    /**
     * One logger for the class; each request logs its inputs at INFO and each failure at SEVERE
     * with the stack trace.
     */
    private static final Logger LOG = Logger.getLogger(StorageEndpoints.class.getName());
    
    
    /**
     * Final because onStartup builds both trackers from it; the constructor is the only place it
     * is set.
     */
    private final BundleContext bundleContext;
    
    /**
     * Looked up again on every request through getService, so each call uses whatever
     * StorageService the tracker holds at that moment.
     */
    private BpcServicesTracker<StorageService> storageServiceTracker;
    /**
     * Used only on the error path, where ErrorResponse receives it to build the error body.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    

    
    /**
     * Only keeps the context. Services are not looked up until onStartup.
     */
    public StorageEndpoints(BundleContext bundleContext){
        // The context is logged as soon as the endpoint is created, before any service lookup.
        LOG.info("StorageEndpoint bundleContext=" + bundleContext);

        this.bundleContext = bundleContext;
    }

    
    /**
     * Must run before the first request, because every request method dereferences the trackers it
     * creates.
     */
    public void onStartup(){
        LOG.info("onStartup");
        
        
        // The tracker is only created here; no service is fetched until a request calls
        // getService.
        storageServiceTracker = new BpcServicesTracker<>(bundleContext, StorageService.class);
        
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }
    
    
    /**
     * Ends the service tracking that onStartup started.
     */
    public void onShutdown(){
        LOG.info("onShutdown");
        
        
        // Takes the endpoint instance rather than the two tracker fields, and the fields keep
        // their references after this call.
        BpcServicesTracker.stopAll(this);
    }
    
    
    /**
     * start defaults to 0 and limit to 1000 when they are absent from the query. Both values are
     * passed straight to the storage service.
     */
    @GET
    @Path("/store/{storeId}")
    @Produces("application/json")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "404", description = "OpenSearch service not found"),
        @ApiResponse(responseCode = "500", description = "Given JSON could not be parsed"),
        @ApiResponse(responseCode = "500", description = "Something went wrong while accessing OpenSearch")
    })
    public Response getItems(
            @PathParam("storeId") final String storeId,
            @QueryParam("timezoneOffset") final String timezoneOffset,
            @QueryParam("timezoneName") final String timezoneName,
            @QueryParam("start") @DefaultValue("0") final Integer start,
            @QueryParam("limit") @DefaultValue("1000") final Integer limit,
            @QueryParam("query") final String query,
            @QueryParam("filter") final String filter,
            @QueryParam("sort") final String sort,
            @Context final UserSession userSession,
            @Context final HttpHeaders hh
    ){
        // The full query, filter and sort strings reach the INFO log on every call.
        LOG.info("getItems storeId=" + storeId + ", timezoneOffset=" + timezoneOffset + ", timezoneName=" + timezoneName + ", start=" + start + ", limit=" + limit + ", query=" + query + ", filter=" + filter + ", sort=" + sort);
        
        
        // The time zone lookup is inside the try as well, so a failure there also ends in the
        // generic error response.
        try {
            // Turns the optional offset and name parameters into one zone id, which is handed to
            // the storage service with the query.
            String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
            
            
            // Paging, query, filter and sort are passed through as received, together with the
            // derived zone id and the caller's session.
            StoreItems storeItems = storageServiceTracker.getService().getItems(storeId, start, limit, query, filter, sort, timeZoneId, userSession);
            
            
            // The StoreItems object is the body as is, and the class-level INDENT_OUTPUT feature
            // makes it pretty-printed JSON.
            return Response.ok(storeItems, "application/json").build();
        }
        catch(StoreNotFoundException ex){
            // A missing store is expected while no views exist yet, so it is logged at INFO and
            // answered with 200 instead of going through the error handler.
            LOG.info("Returning empty store items, because the store with the id '" + storeId + "' does not exist at the moment (no views created from the frontend).");
            
            // The empty result carries the requested store id and paging, so a call with no start
            // or limit gets start 0 and limit 1000 back with no items.
            StoreItems storeItems = new StoreItems(storeId, start, limit);
            
            
            return Response.ok(storeItems, "application/json").build();
        }
        catch(Exception e){
            // Any other failure, including a null tracker before onStartup, ends up here.
            LOG.log(Level.SEVERE, "get store items failed", e);
            
            
            // The headers let the error body follow the request's language, and the tracker
            // supplies the ErrorResponseService for building it.
            return ErrorResponse.forException(e)
                                .languageFrom(hh)
                                .usingTracker(errorResponseServiceTracker)
                                .build();
        }
    }

    
    /**
     * Unlike getItems, a missing store is not special-cased here. It goes through the generic
     * error handler.
     */
    @Produces("application/json")
    @GET
    @Path("/store/{storeId}/{itemId}")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "403", description = "No access rights"),
        @ApiResponse(responseCode = "404", description = "OpenSearch service not found"),
        @ApiResponse(responseCode = "404", description = "Store not found"),
        @ApiResponse(responseCode = "404", description = "Store item not found"),
        @ApiResponse(responseCode = "500", description = "Something went wrong while accessing OpenSearch")
    })
    public Response getItem(
            @PathParam("storeId") final String storeId,
            @PathParam("itemId") final String itemId,
            @Context final UserSession userSession,
            @Context final HttpHeaders hh
    ){
        LOG.info("getItem storeId=" + storeId + ", itemId=" + itemId);
        
        
        try {
            // The user session goes to the service with both ids; this method does no access check
            // of its own.
            StoreItem storeItem = storageServiceTracker.getService().getItem(storeId, itemId, userSession);
            
            
            // The found item is returned as the JSON body with status 200.
            return Response.ok(storeItem, "application/json").build();
        }
        catch(Exception e){
            // A missing store or item, or missing rights, all come here as exceptions.
            LOG.log(Level.SEVERE, "get store item failed", e);
            
            
            return ErrorResponse.forException(e)
                                .languageFrom(hh)
                                .usingTracker(errorResponseServiceTracker)
                                .build();
        }
    }

    
    /**
     * Creates an item under a server-generated id. The response body is only that id, not the
     * stored item.
     */
    @POST
    @Path("/store/{storeId}")
    @Consumes("application/json")
    @Produces("application/json")
    @BpcUserSessionRequired
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "403", description = "Store item exists already"),
        @ApiResponse(responseCode = "404", description = "OpenSearch service not found"),
        @ApiResponse(responseCode = "404", description = "Store not found"),
        @ApiResponse(responseCode = "406", description = "Mandatory fields missing"),
        @ApiResponse(responseCode = "500", description = "Store could not be created"),
        @ApiResponse(responseCode = "500", description = "Problem with the given JSON"),
        @ApiResponse(responseCode = "500", description = "Something went wrong while accessing OpenSearch")
    })
    public Response createItem(
            @PathParam("storeId") final String storeId,
            Map<String, Object> jsonObject,
            @Context final UserSession userSession,
            @Context final HttpHeaders hh
    ) {
        // Only the store id is logged, because the body and the new item id are not known yet.
        LOG.info("createItem storeId=" + storeId);
        
        
        // Id creation, item building and the service call share one try, so a failure in any of
        // them gives the same error response.
        try {
            // A fresh random id on every call, so posting the same body twice creates two separate
            // items.
            String itemId = UUIDGenerator.randomUUID();
            
            
            // The item is built from the new id and the parsed JSON body before the service is
            // told which store it belongs to.
            StoreItem storeItem = StoreItemFactory.create(itemId, jsonObject);
            
            
            // The store id and session go to the service with the item, and nothing is returned;
            // success is inferred from the absence of an exception.
            storageServiceTracker.getService().createItem(storeId, storeItem, userSession);
            
            
            // The bare id string is the entity, which a caller must keep in order to read, update
            // or delete the item later.
            return Response.ok(itemId).build();
        }
        catch(Exception ex) {
            // A failure after the service call has started may still have left the item stored
            // under the generated id, which is not returned here.
            LOG.log(Level.SEVERE, "Creating store item failed", ex);
            
            
            return ErrorResponse.forException(ex)
                                .languageFrom(hh)
                                .usingTracker(errorResponseServiceTracker)
                                .build();
        }
    }
    
    
    /**
     * Same path and body as the PUT method below, for clients that send POST; it only delegates,
     * so logging, service call and error mapping all happen in updateOrCreateItem.
     */
    @POST
    @Path("/store/{storeId}/{itemId}")
    @Consumes("application/json")
    @Produces("application/json")
    @BpcUserSessionRequired
    public Response postUpdateOrCreateItem(@PathParam("storeId") final String storeId, @PathParam("itemId") final String itemId,
            Map<String, Object> jsonObject, @Context final UserSession userSession, @Context final HttpHeaders hh) {
        // The same headers object is passed on, so error responses for POST and PUT are built the
        // same way.
        return updateOrCreateItem(storeId, itemId, jsonObject, userSession, hh);
    }

    /**
     * PUT here, POST above. The id comes from the path, so repeating the call targets the
     * same item. POST to /store/{storeId} without an item id still reaches createItem.
     */
    @PUT
    @Path("/store/{storeId}/{itemId}")
    @Consumes("application/json")
    @Produces("application/json")
    @BpcUserSessionRequired
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "403", description = "Access rights not sufficient to update the store item"),
        @ApiResponse(responseCode = "404", description = "OpenSearch service not found"),
        @ApiResponse(responseCode = "404", description = "Store not found"),
        @ApiResponse(responseCode = "406", description = "Mandatory fields missing"),
        @ApiResponse(responseCode = "500", description = "Store could not be created"),
        @ApiResponse(responseCode = "500", description = "Problem with the given JSON"),
        @ApiResponse(responseCode = "500", description = "Something went wrong while accessing OpenSearch")
    })
    public Response updateOrCreateItem(
            @PathParam("storeId") final String storeId,
            @PathParam("itemId") final String itemId,
            Map<String, Object> jsonObject,
            @Context final UserSession userSession,
            @Context final HttpHeaders hh
    ) {
        // The body is not logged, only the two ids from the path.
        LOG.info("updateOrCreateItem storeId=" + storeId + ", itemId=" + itemId);
        
        
        try {
            // The item id comes from the path, not from a generator, which is what lets a repeated
            // call replace the same item.
            StoreItem storeItem = StoreItemFactory.create(itemId, jsonObject);
            
            
            // The service decides whether the item is updated or created; this method cannot tell
            // which happened.
            storageServiceTracker.getService().updateOrCreateItem(storeId, storeItem, userSession);
            
            
            // Success carries no body, whether the item was updated or created.
            return Response.ok().build();
        }
        catch(Exception ex) {
            // Update and create failures share this log message because the method cannot tell
            // them apart.
            LOG.log(Level.SEVERE, "updating or creating store item failed", ex);
            
            
            return ErrorResponse.forException(ex)
                                .languageFrom(hh)
                                .usingTracker(errorResponseServiceTracker)
                                .build();
        }
    }
    
    
    /**
     * Deletes by store and item id. Success returns an empty 200.
     */
    @DELETE
    @Path("/store/{storeId}/{itemId}")
    @Produces("application/json")
    @BpcUserSessionRequired
    @ApiResponses({
        // Deletion needs no body, so the method consumes nothing.
        @ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "403", description = "Access rights not sufficient to delete the store item"),
        @ApiResponse(responseCode = "404", description = "OpenSearch service not found"),
        @ApiResponse(responseCode = "404", description = "Store not found"),
        @ApiResponse(responseCode = "404", description = "Store item not found"),
        @ApiResponse(responseCode = "500", description = "Something went wrong while accessing OpenSearch")
    })
    public Response deleteItem(
            @PathParam("storeId") final String storeId,
            @PathParam("itemId") final String itemId,
            @Context final UserSession userSession,
            @Context final HttpHeaders hh
    ){
        // Both ids are logged before the service is called, so a failing delete still leaves a log
        // entry with them.
        LOG.info("deleteItem storeId=" + storeId + ", itemId=" + itemId);
        
        
        try {
            // Whether the store and item exist is checked by the service, which signals a miss by
            // throwing.
            storageServiceTracker.getService().deleteItem(storeId, itemId, userSession);
            
            
            // An empty 200 is returned only after the service call returned without an exception.
            return Response.ok().build();
        }
        catch(Exception ex) {
            LOG.log(Level.SEVERE, "delete store item failed", ex);
            
            
            // Errors from deletion go through the same builder chain as every other endpoint, with
            // the request headers and the error-service tracker.
            return ErrorResponse.forException(ex)
                                .languageFrom(hh)
                                .usingTracker(errorResponseServiceTracker)
                                .build();
        }
    }

}

/*
 * Exposes POST on "event": it takes a JSON EventData and passes its topic and data map to the
 * EventManager service. Service trackers for the EventManager and the ErrorResponseService are
 * created in onStartup and released in onShutdown, so onStartup must run before requests arrive.
 * Any failure while processing is logged and turned into an error response. The language of that
 * response comes from the request headers.
 */
package de.solnotor.bpc.core.event.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.osgi.framework.BundleContext;

@Path("event")
public class EventEndpoint {
	
	private static final Logger LOG = Logger.getLogger(EventEndpoint.class.getName());
	
	private final BundleContext bundleContext;

	/**
	 * Both trackers stay null until onStartup has run.
	 */
	private BpcServicesTracker<EventManager> eventManagerTracker;	
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
	
	public EventEndpoint(BundleContext bundleContext) {
		LOG.info("EventEndpoint bundleContext=" + bundleContext);	
		this.bundleContext = bundleContext;
	}
	
	public void onStartup() {
		LOG.info("onStartup");
		this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
		this.eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
	}
	
	public void onShutdown() {
		LOG.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}
	
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	@Path("/")
	@BpcUserSessionRequired
	@BpcRoleOrRightRequired(role="EVENT_API_ADMIN", right="EVENT_API_SEND", message="Not allowed to send event")
	@ApiResponses({
	    @ApiResponse(	        	
	        responseCode = "201", description = "Created"	        	
	    ), 
	    @ApiResponse(	        	
	        responseCode = "401", description = "Authentication could not be performed"	        	
	    ),
	    @ApiResponse(	        	
	        responseCode = "403", description = "No access rights"	        	
	    ),
	    @ApiResponse(	        	
	        responseCode = "500", description = "Internal server error"	        	
	    )
	})
	public Response processEvent(EventData eventData, @Context HttpHeaders hh) {
		LOG.info("processEvent");
		try {
			String topic = eventData.getTopic();
			// Hashtable rejects null keys and values, which is why optional entries are added only
			// after a null check.
			Dictionary<String,Object> eventDataDictionary = new Hashtable<>();
			Map<String, Object> data = eventData.getData();
			// Missing or empty data is rejected. The IllegalArgumentException is caught below and
			// turned into an error response instead of a 201.
			if (data == null || data.isEmpty()) {
				throw new IllegalArgumentException("data empty");
			}
			eventDataDictionary.put("data", data);
			// Recipients are forwarded under this key only when given; putting a null into the
			// Hashtable would throw.
			if (eventData.getRecipients() != null) {
				eventDataDictionary.put("_websocketRecipients", eventData.getRecipients());
			}
			EventManager eventManager = eventManagerTracker.getService();
			eventManager.fireEvent(topic, eventDataDictionary);
			// Success returns 201 with no body.
			return Response.status(Status.CREATED).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to fire the event", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

}

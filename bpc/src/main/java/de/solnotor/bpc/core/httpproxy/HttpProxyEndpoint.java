/*
 * Exposes a JAX-RS pass-through under "httpProxy" that sends GET, POST, PUT and DELETE requests on
 * to a configured backend instance through the tracked HttpProxyService. onStartup must run before
 * any request, because it creates the three service trackers that every handler and the CSRF check
 * read. Each handler follows the same path: it runs checkCsrfToken for the instance, then hands
 * the path, query, headers, session and body to the matching proxy method. Any exception is logged
 * and turned into an error Response through the ErrorResponseService tracker, so callers always
 * get a Response rather than a thrown exception.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.auth.CsrfTokenException;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

@Path("httpProxy")
public class HttpProxyEndpoint {

   private final static Logger LOG = Logger.getLogger(HttpProxyEndpoint.class.getName());
   /**
    * Kept from construction so that onStartup can build the trackers later. The trackers below
    * stay null until then.
    */
   private final BundleContext bundleContext;
   /**
    * Serves two roles: the proxy calls, and reading each instance's configuration in
    * checkCsrfToken.
    */
   private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;
   private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
   private BpcServicesTracker<CsrfTokenService> csrfTokenServiceTracker;

   public HttpProxyEndpoint(BundleContext bundleContext) {
      LOG.info("HttpProxyEndpoint bundleContext=" + bundleContext);
      this.bundleContext = bundleContext;
   }

   public void onStartup() {
      LOG.info("onStartup");
      this.httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
      this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
      this.csrfTokenServiceTracker = new BpcServicesTracker<>(bundleContext, CsrfTokenService.class);
   }

   /**
    * Hands this endpoint to BpcServicesTracker.stopAll, which takes it as the owner of the
    * trackers created in onStartup.
    */
   public void onShutdown() {
      LOG.info("onShutdown");
      BpcServicesTracker.stopAll(this);
   }

   /**
    * The CSRF check is made here, per instance, because every handler's BpcUserSessionRequired
    * annotation sets skipCsrfCheck. An instance whose "checkCsrfToken" setting is false is never
    * checked. Otherwise the request must pass CsrfTokenService.isValidRequest for this session, or
    * CsrfTokenException is thrown. An unknown instance or a missing service surfaces as the
    * declared module or service exceptions.
    */
   private void checkCsrfToken(HttpServletRequest req, UserSession userSession, String instanceId)
           throws CsrfTokenException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
      LOG.log(Level.FINEST, "checkCsrfToken req=..., instanceId=" + instanceId);
      // asBoolean is passed true, so the check stays on unless the instance configuration turns it
      // off.
      if (httpProxyServiceTracker.getService().getConfig(instanceId).getSettingValue("checkCsrfToken").asBoolean(true)) {
         if (!csrfTokenServiceTracker.getService().isValidRequest(req, userSession)) {
            throw new CsrfTokenException();
         }
      }
   }

   @GET
   @Path("/{instanceId}{targetPath: (/.*)?}")
   @BpcUserSessionRequired(skipCsrfCheck = "true")
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK"),
           @ApiResponse(responseCode = "404", description = "One of the used services is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module instance is not available"),
           @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
           @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
           @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
   })
   public Response proxyGet(@PathParam("instanceId") String instanceId,
                            @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                            @QueryParam("targetUrl") @DefaultValue("") String targetUrl,
                            @QueryParam("forceJson") @DefaultValue("false") boolean forceJson,
                            @Context HttpServletRequest req,
                            @Context UriInfo uriInfo, @Context UserSession userSession, @Context HttpHeaders headers) {
      // The array lists uriInfo first, so the placeholder {0} is uriInfo and {1} is instanceId,
      // which matches the message text.
      LOG.log(Level.FINEST, "proxyGet : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});
      try {
         // Placed inside the try so that a CSRF rejection or an unknown instance becomes an error
         // Response, the same as a backend failure.
         checkCsrfToken(req, userSession, instanceId);
         return httpProxyServiceTracker.getService().doGet(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
      } catch (Exception ex) {
         LOG.log(Level.WARNING, "Exception backend connection: ", ex);
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }

   @POST
   @Path("/{instanceId}{targetPath: (/.*)?}")
   @BpcUserSessionRequired(skipCsrfCheck = "true")
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK"),
           @ApiResponse(responseCode = "404", description = "One of the used services is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module instance is not available"),
           @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
           @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
           @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
   })
   public Response proxyPost(@PathParam("instanceId") String instanceId,
                             @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                             @QueryParam("targetUrl") String targetUrl,
                             @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
                             @Context HttpServletRequest req,
                             @Context HttpHeaders headers,
                             @Context UriInfo uriInfo, @Context UserSession userSession, byte[] body) {
      LOG.log(Level.FINEST, "proxyPost : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});
      try {
         checkCsrfToken(req, userSession, instanceId);
         return httpProxyServiceTracker.getService().doPost(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
      } catch (Exception ex) {
         LOG.log(Level.WARNING, "Exception backend connection: ", ex);
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }

   @PUT
   @Path("/{instanceId}{targetPath: (/.*)?}")
   @BpcUserSessionRequired(skipCsrfCheck = "true")
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK"),
           @ApiResponse(responseCode = "404", description = "One of the used services is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module instance is not available"),
           @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
           @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
           @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
   })
   public Response proxyPut(@PathParam("instanceId") String instanceId,
                            @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                            @QueryParam("targetUrl") String targetUrl,
                            @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
                            @Context HttpServletRequest req,
                            @Context HttpHeaders headers,
                            @Context UriInfo uriInfo, @Context UserSession userSession, byte[] body) {
      LOG.log(Level.FINEST, "proxyPut : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});
      try {
         checkCsrfToken(req, userSession, instanceId);
         return httpProxyServiceTracker.getService().doPut(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
      } catch (Exception ex) {
         LOG.log(Level.WARNING, "Exception backend connection: ", ex);
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }

   @DELETE
   @Path("/{instanceId}{targetPath: (/.*)?}")
   @BpcUserSessionRequired(skipCsrfCheck = "true")
   @ApiResponses({
           @ApiResponse(responseCode = "200", description = "OK"),
           @ApiResponse(responseCode = "404", description = "One of the used services is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module is not available"),
           @ApiResponse(responseCode = "404", description = "The backend connections module instance is not available"),
           @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
           @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
           @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
   })
   public Response proxyDelete(@PathParam("instanceId") String instanceId,
                               @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                               @QueryParam("targetUrl") String targetUrl,
                               @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
                               @Context HttpServletRequest req,
                               @Context HttpHeaders headers,
                               @Context UriInfo uriInfo, @Context UserSession userSession) {
      LOG.log(Level.FINEST, "proxyDelete : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, instanceId});
      try {
         checkCsrfToken(req, userSession, instanceId);
         return httpProxyServiceTracker.getService().doDelete(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
      } catch (Exception ex) {
         LOG.log(Level.WARNING, "Exception backend connection: ", ex);
         return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
      }
   }
}

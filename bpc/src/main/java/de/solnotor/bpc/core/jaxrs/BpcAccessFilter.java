package de.solnotor.bpc.core.jaxrs;

import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRightRequired;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Enforces the BPC guard annotations of the resource methods: a method with {@link BpcEndpoint}
 * is open; one that needs a session ({@link BpcUserSessionRequired}, {@link BpcRightRequired},
 * {@link BpcRoleOrRightRequired}) is refused without one; a method with none of them is refused.
 */
@Provider
public class BpcAccessFilter implements ContainerRequestFilter {

   private static final Logger LOG = Logger.getLogger(BpcAccessFilter.class.getName());

   @Context
   private ResourceInfo resourceInfo;

   @Override
   public void filter(ContainerRequestContext requestContext) {
      Method method = resourceInfo.getResourceMethod();
      if (method == null || method.isAnnotationPresent(BpcEndpoint.class)) {
         return;
      }
      if (method.isAnnotationPresent(BpcUserSessionRequired.class) || method.isAnnotationPresent(BpcRightRequired.class)
              || method.isAnnotationPresent(BpcRoleOrRightRequired.class)) {
         abort(requestContext, Response.Status.UNAUTHORIZED, "A user session is required.");
         return;
      }
      LOG.warning("Refused the resource method without a BPC guard annotation: " + method);
      abort(requestContext, Response.Status.FORBIDDEN, "The resource is not accessible.");
   }

   private static void abort(ContainerRequestContext requestContext, Response.Status status, String message) {
      requestContext.abortWith(Response.status(status).type(MediaType.APPLICATION_JSON)
              .entity(Map.of("errorCode", status.name(), "message", message)).build());
   }
}

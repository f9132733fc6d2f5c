/*
 * Runs before each resource method. It reads the method's guard annotations and looks up the
 * session through the tracked ClientSessionManager, storing any session found under
 * USER_SESSION_PROPERTY. The checks then run in a fixed order: address pinning, the open-endpoint
 * exit, session presence, CSRF, the right, and the role or right. The first failing check aborts
 * the request. The services are reached through trackers opened in the constructor and released by
 * close. Refusals carry a JSON body with errorCode and message, except session lookup failures,
 * which go through ErrorResponse.
 */
package de.solnotor.bpc.core.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.core.auth.UserIdentification;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRightRequired;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.osgi.framework.BundleContext;

/**
 * Enforces the BPC guard annotations of the resource methods:
 * <ul>
 * <li>{@link BpcEndpoint}: open to all; a session the request carries must come from the address
 * it was made from (IP pinning), unless the method skips that check;</li>
 * <li>{@link BpcUserSessionRequired}: a session (cookie, API key or bearer token), pinned to its
 * address, and for a state-changing call from a browser session the CSRF header of the session,
 * unless skipCsrfCheck is "true";</li>
 * <li>{@link BpcRightRequired}, {@link BpcRoleOrRightRequired}: as above, and the right or one of
 * the role and right;</li>
 * <li>a method with none of them is refused.</li>
 * </ul>
 * The session found is kept in the request for {@link UserSessionContextProvider}.
 */
@Provider
public class BpcAccessFilter implements ContainerRequestFilter {

    private static final Logger LOG = Logger.getLogger(BpcAccessFilter.class.getName());
    /**
     * Request property under which the found session is set, even when a later check aborts.
     */
    public static final String USER_SESSION_PROPERTY = "bpc.userSession";
    /**
     * Methods exempt from the CSRF check.
     */
    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS");

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<CsrfTokenService> csrfTokenServiceTracker;
    private final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Both context fields are injected by the JAX-RS runtime and describe the current request.
     */
    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest httpServletRequest;

    public BpcAccessFilter(BundleContext bundleContext) {
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        csrfTokenServiceTracker = new BpcServicesTracker<>(bundleContext, CsrfTokenService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        Method method = resourceInfo.getResourceMethod();
        // With no resource method known, nothing is checked and the request goes on.
        if (method == null) {
            return;
        }
        BpcEndpoint endpoint = method.getAnnotation(BpcEndpoint.class);
        BpcUserSessionRequired sessionRequired = method.getAnnotation(BpcUserSessionRequired.class);
        BpcRightRequired rightRequired = method.getAnnotation(BpcRightRequired.class);
        BpcRoleOrRightRequired roleOrRightRequired = method.getAnnotation(BpcRoleOrRightRequired.class);
        // Deny by default: a method needs at least one guard annotation to be reached.
        if (endpoint == null && sessionRequired == null && rightRequired == null && roleOrRightRequired == null) {
            LOG.warning("Refused the resource method without a BPC guard annotation: " + method);
            abort(requestContext, Response.Status.FORBIDDEN, "The resource is not accessible.");
            return;
        }
        UserSession userSession;
        try {
            userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);
        } catch (SystemException ex) {
            // On an open endpoint, a failed session lookup is ignored and the request continues
            // without a session.
            if (endpoint != null) {
                return;
            }
            requestContext.abortWith(ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build());
            return;
        }
        if (userSession != null) {
            requestContext.setProperty(USER_SESSION_PROPERTY, userSession);
            // skipIpPinningCheck is honoured only on BpcEndpoint; every other guard always checks
            // the address.
            if ((endpoint == null || !endpoint.skipIpPinningCheck()) && !isPinnedAddress(userSession)) {
                abort(requestContext, Response.Status.UNAUTHORIZED, "The session belongs to another client address.");
                return;
            }
        }
        // Open endpoints need nothing more, with or without a session.
        if (endpoint != null) {
            return;
        }
        if (userSession == null) {
            abort(requestContext, Response.Status.UNAUTHORIZED, "A user session is required.");
            return;
        }
        // A request is treated as a browser session when it carries neither X-APIKey nor
        // Authorization; only such requests face the CSRF check.
        boolean browserSession = httpServletRequest.getHeader("X-APIKey") == null && httpServletRequest.getHeader("Authorization") == null;
        // Only a BpcUserSessionRequired whose skipCsrfCheck is "true" (any case) skips the check.
        // For example, a cookie POST to a method with only BpcRightRequired is checked.
        boolean skipCsrfCheck = sessionRequired != null && "true".equalsIgnoreCase(sessionRequired.skipCsrfCheck());
        if (browserSession && !skipCsrfCheck && !SAFE_METHODS.contains(requestContext.getMethod()) && !isValidCsrfToken(userSession)) {
            abort(requestContext, Response.Status.FORBIDDEN, "The CSRF token is missing or invalid.");
            return;
        }
        // A method may carry both right annotations; each present one must pass.
        if (rightRequired != null && !userSession.hasRight(rightRequired.right())) {
            abort(requestContext, Response.Status.FORBIDDEN, message(rightRequired.message(), "The right '" + rightRequired.right() + "' is required."));
            return;
        }
        // Either the role or the right is enough here.
        if (roleOrRightRequired != null && !userSession.hasRole(roleOrRightRequired.role()) && !userSession.hasRight(roleOrRightRequired.right())) {
            abort(requestContext, Response.Status.FORBIDDEN, message(roleOrRightRequired.message(),
                    "The role '" + roleOrRightRequired.role() + "' or the right '" + roleOrRightRequired.right() + "' is required."));
        }
    }

    /**
     * A session that recorded the address it was made from must be used from that address.
     */
    private boolean isPinnedAddress(UserSession userSession) {
        Object pinned = userSession.getSensitiveCustomData().get("userIdentificationObject");
        if (!(pinned instanceof UserIdentification)) {
            // A session that recorded no UserIdentification is not pinned and passes.
            return true;
        }
        try {
            // The current address is taken from the request, using the header name configured for
            // the pinning check.
            UserIdentification current = new UserIdentification(httpServletRequest, coreBundleConfigurationTracker.getService().getIpPinningCheckHttpHeaderName());
            // The check passes when no current address can be found, and otherwise requires an
            // equal address.
            return current.getIpAddress() == null || current.getIpAddress().equals(((UserIdentification) pinned).getIpAddress());
        } catch (Exception ex) {
            // Any failure while checking, such as a missing service, counts as a mismatch.
            return false;
        }
    }

    private boolean isValidCsrfToken(UserSession userSession) {
        try {
            return csrfTokenServiceTracker.getService().isValidRequest(httpServletRequest, userSession);
        } catch (Exception ex) {
            // Any failure while validating counts as an invalid token.
            return false;
        }
    }

    private static String message(String given, String fallback) {
        // An annotation message that is null or empty falls back to the generated text.
        return given == null || given.isEmpty() ? fallback : given;
    }

    private static void abort(ContainerRequestContext requestContext, Response.Status status, String message) {
        // errorCode is the status constant's name, for example "FORBIDDEN" or "UNAUTHORIZED".
        requestContext.abortWith(Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(Map.of("errorCode", status.name(), "message", message)).build());
    }
}

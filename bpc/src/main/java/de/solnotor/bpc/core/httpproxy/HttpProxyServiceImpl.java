/*
 * The four verb methods all lead into forward, which resolves the backend connection and checks
 * the session's right to use it. It then builds the target URL and query, sends the request with a
 * fresh JAX-RS client that is closed afterwards, and copies the answer into a new Response. The
 * ModuleManager is reached through a tracker opened on the bundle context and released by
 * shutdown. Transport failures become SystemExceptions with separate error codes for a refused
 * connection, a timeout and anything else.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.util.MapUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

/**
 * Forwards a request to the backend connection (module "backendconnection", instance type http)
 * whose setting "url" is the target base: the target path is appended to it, or the given target
 * URL is used when it starts with the base. The query parameters go along (but targetUrl and
 * forceJson); of the headers, those the setting "forwardHeaders" names; the connection's user
 * name and password as basic authentication. A connection that the session may not use is not
 * found. The answer's status, headers (but those of the connection and those the server sets) and
 * body come back; with forceJson its type is JSON. A refused connection answers 503, a timeout 504.
 */
public class HttpProxyServiceImpl implements HttpProxyService {

    private static final Logger LOG = Logger.getLogger(HttpProxyServiceImpl.class.getName());
    /**
     * These parameters steer the proxy itself, so they are never forwarded to the backend.
     */
    private static final Set<String> OWN_QUERY_PARAMS = Set.of("targetUrl", "forceJson");
    /**
     * Hop-by-hop headers, plus those the rebuilt Response sets on its own (length, type, date,
     * server); names are compared in lower case.
     */
    private static final Set<String> NOT_PASSED_ANSWER_HEADERS = Set.of("connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
            "te", "trailer", "transfer-encoding", "upgrade", "content-length", "content-type", "date", "server");

    /**
     * forward and getConfig ask this tracker for the ModuleManager on every call.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    public HttpProxyServiceImpl(BundleContext bundleContext) {
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    public void shutdown() {
        moduleManagerTracker.close();
    }

    @Override
    public ModuleConfiguration getConfig(String instanceId) throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        try {
            return BackendConnections.getModuleConfiguration(moduleManagerTracker.getService(), instanceId);
        } catch (SystemException ex) {
            // Every other SystemException is reported as the backend connection module being
            // missing.
            if (ex instanceof ModuleInstanceNotFoundException) {
                throw (ModuleInstanceNotFoundException) ex;
            }
            throw new ModuleNotFoundException("backendconnection");
        }
    }

    @Override
    public Response doGet(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean forceJson) throws Exception {
        // GET and DELETE pass a null body, so forward sends them without an entity.
        return forward("GET", instanceId, targetPath, targetUrl, uriInfo, headers, userSession, null, forceJson);
    }

    @Override
    public Response doPost(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body, boolean forceJson) throws Exception {
        return forward("POST", instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
    }

    @Override
    public Response doPut(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body, boolean forceJson) throws Exception {
        return forward("PUT", instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
    }

    @Override
    public Response doDelete(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean forceJson) throws Exception {
        return forward("DELETE", instanceId, targetPath, targetUrl, uriInfo, headers, userSession, null, forceJson);
    }

    private Response forward(String method, String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers,
                                UserSession userSession, byte[] body, boolean forceJson) throws Exception {
        // The instance may be named by its id or by its name; the module is cast to
        // BackendConnectionsModule.
        ModuleInstance instance = ((BackendConnectionsModule) moduleManagerTracker.getService().getModuleById(BackendConnectionsModule.MODULE_ID))
                .getModuleInstanceByIdOrName(instanceId);
        // as in the configuration API, a connection that the session may not use is not found
        if (!userSession.hasUseModuleInstanceRight(instance)) {
            throw new ModuleInstanceNotFoundException(BackendConnectionsModule.MODULE_ID, instanceId);
        }
        ModuleConfiguration config = instance.getConfiguration();
        // A missing setting yields the empty default, which is refused just below.
        String base = config.getSettingValue("url").asString("");
        if (base.isEmpty()) {
            throw new SystemException(CoreErrorCode.HTTP_PROXY_FAILURE, "The backend connection '${instanceId}' has no URL.", MapUtil.mapOf("instanceId", instanceId));
        }
        // A targetUrl is used only if it begins with the configured base; otherwise the path is
        // joined to the base with exactly one slash. For example, a base ending in "/v1/" and the
        // path "//items" give ".../v1/items", and a null or empty path gives the base without its
        // trailing slashes.
        String url = targetUrl != null && !targetUrl.isEmpty() && targetUrl.startsWith(base) ? targetUrl
                : base.replaceAll("/+$", "") + (targetPath == null || targetPath.isEmpty() ? "" : "/" + targetPath.replaceAll("^/+", ""));
        StringBuilder query = new StringBuilder();
        // Each value of a repeated parameter is sent on its own, with key and value URL-encoded as
        // UTF-8. For example, "a=1&a=2&forceJson=true" becomes "a=1&a=2".
        for (Map.Entry<String, List<String>> param : uriInfo.getQueryParameters().entrySet()) {
            if (!OWN_QUERY_PARAMS.contains(param.getKey())) {
                for (String value : param.getValue()) {
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
            }
        }
        if (query.length() > 0) {
            // Uses "&" when the URL already carries a query, as a given targetUrl may.
            url += (url.contains("?") ? "&" : "?") + query;
        }
        LOG.fine(method + " " + url);
        // A new client is made for each request, so the certificate setting (default false) and
        // the timeouts apply to this call only.
        Client client = RestWebServiceClientFactory.newClient(config.getSettingValue("trustAllCertificates").asBoolean(false));
        try {
            // The timeouts are in milliseconds and passed as Long values: 10,000 for connecting
            // and 60,000 for receiving unless configured.
            client.property("http.connection.timeout", (long) config.getSettingValue("connectTimeoutMillis").asInt(10000));
            client.property("http.receive.timeout", (long) config.getSettingValue("receiveTimeoutMillis").asInt(60000));
            Invocation.Builder request = client.target(url).request();
            // forwardHeaders must hold a list of names; a missing setting or any other value
            // forwards no request headers at all.
            Object forwardHeaders = config.getSetting("forwardHeaders") == null ? null : config.getSetting("forwardHeaders").getValue();
            for (Object name : forwardHeaders instanceof List ? (List<?>) forwardHeaders : List.of()) {
                // Every value of each named header is copied; a name the request lacks gives null
                // and is skipped.
                List<String> values = headers.getRequestHeader(String.valueOf(name));
                if (values != null) {
                    values.forEach(value -> request.header(String.valueOf(name), value));
                }
            }
            String user = config.getSettingValue("username").asString("");
            // Basic authentication is sent only when a user name is set. The header holds the
            // Base64 of "user:password" in UTF-8, with the password defaulting to empty.
            if (!user.isEmpty()) {
                request.header(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(
                        (user + ":" + config.getSettingValue("password").asString("")).getBytes(StandardCharsets.UTF_8)));
            }
            // With forceJson the backend is asked for JSON; otherwise the caller's Accept header
            // is passed on as it is, even if it is null.
            request.header(HttpHeaders.ACCEPT, forceJson ? MediaType.APPLICATION_JSON : headers.getHeaderString(HttpHeaders.ACCEPT));
            // A body is sent with the caller's content type, or as application/octet-stream when
            // the caller gave none.
            MediaType type = headers.getMediaType() == null ? MediaType.APPLICATION_OCTET_STREAM_TYPE : headers.getMediaType();
            Response answer = body == null ? request.method(method) : request.method(method, Entity.entity(body, type));
            // The whole answer body is read into memory; it stays null when the answer has no
            // entity.
            byte[] content = answer.hasEntity() ? answer.readEntity(byte[].class) : null;
            // The status is copied as it is; the type is JSON under forceJson, otherwise the
            // backend's. This is why content-type is in the excluded headers.
            Response.ResponseBuilder passed = Response.status(answer.getStatus()).entity(content)
                    .type(forceJson ? MediaType.APPLICATION_JSON_TYPE : answer.getMediaType());
            // Header names are lower-cased only for the lookup; the passed headers keep their
            // original case.
            answer.getStringHeaders().forEach((name, values) -> {
                if (name != null && !NOT_PASSED_ANSWER_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                    values.forEach(value -> passed.header(name, value));
                }
            });
            return passed.build();
        } catch (ProcessingException ex) {
            // Only the direct cause is examined; a refusal nested deeper ends as the generic
            // failure.
            if (ex.getCause() instanceof ConnectException) {
                throw new SystemException(CoreErrorCode.HTTP_PROXY_CONNECTION_REFUSED, "The connection to '${url}' was refused.", MapUtil.mapOf("url", url), ex);
            }
            if (ex.getCause() instanceof SocketTimeoutException) {
                throw new SystemException(CoreErrorCode.HTTP_PROXY_TIMEOUT, "The connection to '${url}' timed out.", MapUtil.mapOf("url", url), ex);
            }
            // Any other transport failure gets the generic proxy error code, with the URL in its
            // parameters.
            throw new SystemException(CoreErrorCode.HTTP_PROXY_FAILURE, "The request to '${url}' failed.", MapUtil.mapOf("url", url), ex);
        } finally {
            // Runs on success and on failure alike, since each call owns its client.
            client.close();
        }
    }
}

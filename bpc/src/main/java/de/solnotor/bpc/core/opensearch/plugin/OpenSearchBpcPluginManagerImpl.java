package de.solnotor.bpc.core.opensearch.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.ResponseException;

/**
 * Talks to the BPC OpenSearch plugin through the HTTP port of the OpenSearch node (the low-level
 * REST client of the OpenSearch service), under <code>/_plugins/bpc</code>; filters and replication
 * jobs are this server's. Once started, it announces this server as a connected server every
 * {@value #ANNOUNCE_SECONDS} s (the plugin forgets its servers when its node restarts) and withdraws
 * it on shutdown. After each announcement it reads the connected servers: the first of them (the one
 * connected longest) is the master, a lone server too; while the plugin cannot be read, this server
 * keeps its mode.
 * <p>
 * The plugin state follows the last exchange: ACCESSIBLE when the plugin answered (also "not found"),
 * NOT_ACCESSIBLE when the node did not answer, ERRORS when the request failed there (also when the
 * node has no such plugin); the errors are those since the plugin last answered. The int results
 * are the HTTP status of the plugin's answer, -1 without one; the DTO results are null then.
 */
public class OpenSearchBpcPluginManagerImpl implements OpenSearchBpcPluginManager {

    private static final Logger LOG = Logger.getLogger(OpenSearchBpcPluginManagerImpl.class.getName());

    private static final String BASE = "/_plugins/bpc";
    private static final int ANNOUNCE_SECONDS = 10;
    private static final int MAX_ERRORS = 20;

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final ServerStateInfoDTO serverStateInfo;
    private final String serverPath;
    private final List<OpenSearchBpcPluginError> errors = new ArrayList<>();
    private volatile PluginState pluginState = PluginState.UNKNOWN;
    private volatile WebsocketState websocketState = WebsocketState.DISCONNECTED;
    private ScheduledExecutorService announcer;
    private volatile Boolean masterServer;

    public OpenSearchBpcPluginManagerImpl(BpcServicesTracker<OpenSearchService> openSearchServiceTracker, ServerStateInfoDTO serverStateInfo) {
        this.openSearchServiceTracker = openSearchServiceTracker;
        this.serverStateInfo = serverStateInfo;
        this.serverPath = "/servers/" + encode(serverStateInfo.getServerUUID());
    }

    /**
     * Announces this server now and then every {@value #ANNOUNCE_SECONDS} s, and fires
     * {@link EventManager#TOPIC_SERVER_MODE_CHANGED} when its mode is first known and when it changes.
     */
    public synchronized void start(EventManager eventManager) {
        announcer = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-plugin-announcer"));
        announcer.scheduleWithFixedDelay(() -> {
            try {
                OpenSearchService openSearchService = openSearchServiceTracker.getService();
                send(openSearchService, "PUT", serverPath, JsonUtil.convertPojoToJsonString(serverStateInfo, null));
                ConnectedServersDTO connectedServers = getConnectedServers(openSearchService);
                if (connectedServers != null) {
                    List<ConnectedServerDTO> servers = connectedServers.getConnectedServers();
                    String thisServerUUID = serverStateInfo.getServerUUID();
                    String masterServerUUID = servers.isEmpty() ? thisServerUUID : servers.get(0).getServerStateInfo().getServerUUID();
                    boolean master = thisServerUUID.equals(masterServerUUID);
                    if (masterServer == null || masterServer != master) {
                        masterServer = master;
                        LOG.info("This server is " + (master ? "the master" : "a slave of " + masterServerUUID));
                        eventManager.fireEvent(EventManager.TOPIC_SERVER_MODE_CHANGED, Map.of("serverMode", master ? "master" : "slave",
                                "thisServerUUID", thisServerUUID, "masterServerUUID", masterServerUUID));
                    }
                }
            } catch (ServiceNotFoundException ex) {
                LOG.fine("No OpenSearch service to announce this server: " + ex.getMessage());
            }
        }, 0, ANNOUNCE_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Stops announcing, withdraws this server from the plugin and closes the tracker.
     */
    public synchronized void shutdownService() {
        if (announcer == null) {
            return;
        }
        announcer.shutdownNow();
        announcer = null;
        try {
            send(openSearchServiceTracker.getService(), "DELETE", serverPath, null);
        } catch (ServiceNotFoundException ex) {
            LOG.fine("No OpenSearch service to withdraw this server: " + ex.getMessage());
        }
        openSearchServiceTracker.close();
    }

    /**
     * Whether this server is the master; true until its mode is known.
     */
    public boolean isMasterServer() {
        return masterServer == null || masterServer;
    }

    @Override
    public PluginState getPluginState() {
        return pluginState;
    }

    @Override
    public WebsocketState getWebsocketState() {
        return websocketState;
    }

    @Override
    public void setWebsocketState(WebsocketState state) {
        this.websocketState = state;
    }

    @Override
    public List<OpenSearchBpcPluginError> getErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    @Override
    public void addError(String message, Throwable cause) {
        LOG.log(Level.WARNING, "OpenSearch BPC plugin: " + message, cause);
        keepError(message, cause);
    }

    private void keepError(String message, Throwable cause) {
        synchronized (errors) {
            errors.add(new OpenSearchBpcPluginError(message, cause));
            if (errors.size() > MAX_ERRORS) {
                errors.remove(0);
            }
        }
    }

    /**
     * The websocket address of the plugin on the first OpenSearch node (the plugin stand-in serves none).
     */
    @Override
    public String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException {
        HttpHost node = openSearchServiceTracker.getService().getClient().getLowLevelClient().getNodes().get(0).getHost();
        return ("https".equals(node.getSchemeName()) ? "wss" : "ws") + "://" + node.getHostName() + ":" + node.getPort() + BASE + "/websocket";
    }

    @Override
    public ConfigDTO getOpenSearchBpcPluginConfig() throws ServiceNotFoundException {
        return getOpenSearchBpcPluginConfig(openSearchServiceTracker.getService());
    }

    @Override
    public ConfigDTO getOpenSearchBpcPluginConfig(OpenSearchService openSearchService) {
        return read(send(openSearchService, "GET", "/config", null), ConfigDTO.class);
    }

    @Override
    public FiltersDTO getRegisteredFilters() throws ServiceNotFoundException {
        return getRegisteredFilters(openSearchServiceTracker.getService());
    }

    @Override
    public FiltersDTO getRegisteredFilters(OpenSearchService openSearchService) {
        return read(send(openSearchService, "GET", serverPath + "/filters", null), FiltersDTO.class);
    }

    @Override
    public int registerFilter(FilterDTO filter) throws ServiceNotFoundException {
        return registerFilter(openSearchServiceTracker.getService(), filter);
    }

    @Override
    public int registerFilter(OpenSearchService openSearchService, FilterDTO filter) {
        return status(send(openSearchService, "POST", serverPath + "/filters",
                JsonUtil.convertPojoToJsonString(new FiltersDTO(List.of(filter)), null)));
    }

    @Override
    public int unregisterFilter(FilterDTO filter) throws ServiceNotFoundException {
        return unregisterFilter(openSearchServiceTracker.getService(), filter);
    }

    @Override
    public int unregisterFilter(OpenSearchService openSearchService, FilterDTO filter) {
        return status(send(openSearchService, "DELETE", serverPath + "/filters/" + encode(filter.getId()), null));
    }

    @Override
    public int unregisterAllFilters() throws ServiceNotFoundException {
        return unregisterAllFilters(openSearchServiceTracker.getService());
    }

    @Override
    public int unregisterAllFilters(OpenSearchService openSearchService) {
        return status(send(openSearchService, "DELETE", serverPath + "/filters", null));
    }

    @Override
    public void registerFilters(FiltersDTO filters) throws ServiceNotFoundException {
        registerFilters(openSearchServiceTracker.getService(), filters);
    }

    @Override
    public void registerFilters(OpenSearchService openSearchService, FiltersDTO filters) {
        send(openSearchService, "POST", serverPath + "/filters", JsonUtil.convertPojoToJsonString(filters, null));
    }

    @Override
    public ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException {
        return getConnectedServers(openSearchServiceTracker.getService());
    }

    @Override
    public ConnectedServersDTO getConnectedServers(OpenSearchService openSearchService) {
        return read(send(openSearchService, "GET", "/servers", null), ConnectedServersDTO.class);
    }

    @Override
    public int orchestrateReplicationJobs(ReplicationJobsDTO replicationJobs) throws ServiceNotFoundException, JsonGenerationException {
        return orchestrateReplicationJobs(openSearchServiceTracker.getService(), replicationJobs);
    }

    @Override
    public int orchestrateReplicationJobs(OpenSearchService openSearchService, ReplicationJobsDTO replicationJobs) throws JsonGenerationException {
        String json;
        try {
            json = JsonUtil.getInstance().convertPojoToJsonString(replicationJobs);
        } catch (JsonProcessingException ex) {
            throw new JsonGenerationException("The replication jobs cannot be written as JSON", ex);
        }
        return status(send(openSearchService, "PUT", serverPath + "/replicationjobs", json));
    }

    /**
     * The plugin's answer (also an error answer), or null when the node did not answer; sets the
     * plugin state and keeps the errors.
     */
    private Response send(OpenSearchService openSearchService, String method, String path, String json) {
        Request request = new Request(method, BASE + path);
        if (json != null) {
            request.setJsonEntity(json);
        }
        String failure = method + " " + request.getEndpoint() + " failed: ";
        try {
            Response response = openSearchService.getClient().getLowLevelClient().performRequest(request);
            answered();
            return response;
        } catch (ResponseException ex) {
            if (ex.getResponse().getStatusLine().getStatusCode() == 404) {
                answered();
            } else {
                failed(PluginState.ERRORS, failure + ex.getResponse().getStatusLine() + " " + body(ex.getResponse()), ex);
            }
            return ex.getResponse();
        } catch (IOException | RuntimeException ex) {
            failed(PluginState.NOT_ACCESSIBLE, failure + ex, ex);
            return null;
        }
    }

    private void answered() {
        if (pluginState != PluginState.ACCESSIBLE) {
            LOG.info("The OpenSearch BPC plugin is accessible");
        }
        pluginState = PluginState.ACCESSIBLE;
        synchronized (errors) {
            errors.clear();
        }
    }

    /**
     * Keeps the error; it is logged when the state changes (the announcements repeat it).
     */
    private void failed(PluginState state, String message, Throwable cause) {
        if (pluginState != state) {
            LOG.warning("The OpenSearch BPC plugin is " + state + ": " + message);
        }
        pluginState = state;
        keepError(message, cause);
    }

    private static int status(Response response) {
        return response == null ? -1 : response.getStatusLine().getStatusCode();
    }

    /**
     * The answer's body as the type when the request succeeded, else null.
     */
    private <T> T read(Response response, Class<T> type) {
        if (response == null || response.getStatusLine().getStatusCode() >= 300) {
            return null;
        }
        try {
            return JsonUtil.getInstance().convertJsonStringToPojo(body(response), type);
        } catch (IOException ex) {
            failed(PluginState.ERRORS, "The answer of the plugin is no " + type.getSimpleName() + ": " + ex.getMessage(), ex);
            return null;
        }
    }

    private static String body(Response response) {
        try {
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "(unreadable: " + ex.getMessage() + ")";
        }
    }

    private static String encode(String pathSegment) {
        return URLEncoder.encode(pathSegment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

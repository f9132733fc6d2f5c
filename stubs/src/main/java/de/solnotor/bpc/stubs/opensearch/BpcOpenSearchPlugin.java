/*
 * Stand-in for the separate BPC OpenSearch plugin (an outside system that is not available here):
 * its REST handlers under /_plugins/bpc, loaded into the OpenSearch stand-in node. The plugin's
 * config, the connected BPC servers, their filters and their replication jobs are kept in memory
 * and are gone when the node stops. It has no websocket.
 */
package de.solnotor.bpc.stubs.opensearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.opensearch.client.node.NodeClient;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsFilter;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.plugins.ActionPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestController;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestRequest.Method;

/**
 * The REST API of the plugin (JSON bodies are the DTOs of <code>de.solnotor.bpc.opensearch.plugin.dto</code>):
 * <ul>
 * <li>GET, PUT <code>/_plugins/bpc/config</code>: the plugin's config</li>
 * <li>GET <code>/_plugins/bpc/servers</code>: the connected servers in the order they arrived; a server that
 * has not announced itself for {@value #SILENT_MILLIS} ms (a killed process that did not leave) is dropped</li>
 * <li>PUT, DELETE <code>/_plugins/bpc/servers/{serverUUID}</code>: a server announces itself (its state
 * info) or leaves, with its filters and jobs</li>
 * <li>GET, POST (adds), DELETE (all) <code>/_plugins/bpc/servers/{serverUUID}/filters</code>, DELETE
 * <code>…/filters/{filterId}</code>: the server's filters</li>
 * <li>GET, PUT <code>/_plugins/bpc/servers/{serverUUID}/replicationjobs</code>: the server's jobs to orchestrate</li>
 * </ul>
 * Unknown servers and filters are 404, bodies that are no such DTO 400.
 */
public class BpcOpenSearchPlugin extends Plugin implements ActionPlugin {

    private static final String BASE = "/_plugins/bpc";
    private static final String SERVER = BASE + "/servers/{serverUUID}";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, Object> ACKNOWLEDGED = Map.of("acknowledged", true);
    private static final long SILENT_MILLIS = 30_000;

    private ConfigDTO config = new ConfigDTO();
    private final Map<String, ServerStateInfoDTO> servers = new LinkedHashMap<>();
    private final Map<String, Long> announced = new HashMap<>();
    private final Map<String, Map<String, FilterDTO>> filters = new HashMap<>();
    private final Map<String, ReplicationJobsDTO> replicationJobs = new HashMap<>();

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
                                                        IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                                        IndexNameExpressionResolver indexNameExpressionResolver,
                                                        Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of(new Handler());
    }

    private final class Handler extends BaseRestHandler {

        @Override
        public String getName() {
            return "bpc_plugin_stand_in";
        }

        @Override
        public List<Route> routes() {
            return List.of(new Route(Method.GET, BASE + "/config"), new Route(Method.PUT, BASE + "/config"),
                    new Route(Method.GET, BASE + "/servers"), new Route(Method.PUT, SERVER), new Route(Method.DELETE, SERVER),
                    new Route(Method.GET, SERVER + "/filters"), new Route(Method.POST, SERVER + "/filters"),
                    new Route(Method.DELETE, SERVER + "/filters"), new Route(Method.DELETE, SERVER + "/filters/{filterId}"),
                    new Route(Method.GET, SERVER + "/replicationjobs"), new Route(Method.PUT, SERVER + "/replicationjobs"));
        }

        @Override
        protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
            String serverUUID = request.param("serverUUID");
            String filterId = request.param("filterId");
            String body = request.hasContent() ? request.content().utf8ToString() : "";
            String resource = filterId != null ? "filter" : serverUUID != null && request.path().endsWith("/servers/" + serverUUID) ? "server"
                    : request.path().substring(request.path().lastIndexOf('/') + 1);
            RestStatus status = RestStatus.OK;
            Object answer;
            try {
                synchronized (BpcOpenSearchPlugin.this) {
                    answer = answer(request.method() + " " + resource, serverUUID, filterId, body);
                }
            } catch (JsonProcessingException | IllegalArgumentException ex) {
                answer = Map.of("error", "invalid body: " + ex.getMessage());
                status = RestStatus.BAD_REQUEST;
            }
            if (answer == null) {
                answer = Map.of("error", "unknown server or filter");
                status = RestStatus.NOT_FOUND;
            }
            String json;
            try {
                json = JSON.writeValueAsString(answer);
            } catch (JsonProcessingException ex) {
                throw new IllegalStateException(ex);
            }
            RestStatus answerStatus = status;
            return channel -> channel.sendResponse(new BytesRestResponse(answerStatus, "application/json", json));
        }
    }

    /**
     * The answer to the method on the resource ("config", "servers", "server", "filters", "filter",
     * "replicationjobs"); null for an unknown server or filter.
     */
    private Object answer(String request, String serverUUID, String filterId, String body) throws JsonProcessingException {
        switch (request) {
            case "GET config":
                return config;
            case "PUT config":
                config = JSON.readValue(body, ConfigDTO.class);
                return ACKNOWLEDGED;
            case "GET servers":
                servers.keySet().removeIf(uuid -> announced.getOrDefault(uuid, 0L) < System.currentTimeMillis() - SILENT_MILLIS);
                List<ConnectedServerDTO> connected = new ArrayList<>();
                servers.values().forEach(server -> connected.add(new ConnectedServerDTO(server)));
                return new ConnectedServersDTO(connected);
            case "PUT server":
                ServerStateInfoDTO server = JSON.readValue(body, ServerStateInfoDTO.class);
                if (!serverUUID.equals(server.getServerUUID())) {
                    throw new IllegalArgumentException("the serverUUID differs from the path");
                }
                servers.put(serverUUID, server);
                announced.put(serverUUID, System.currentTimeMillis());
                return ACKNOWLEDGED;
            case "DELETE server":
                filters.remove(serverUUID);
                replicationJobs.remove(serverUUID);
                return servers.remove(serverUUID) == null ? null : ACKNOWLEDGED;
            case "GET filters":
                return new FiltersDTO(new ArrayList<>(filters.getOrDefault(serverUUID, Map.of()).values()));
            case "POST filters":
                for (FilterDTO filter : JSON.readValue(body, FiltersDTO.class).getFilters()) {
                    filters.computeIfAbsent(serverUUID, uuid -> new LinkedHashMap<>()).put(filter.getId(), filter);
                }
                return ACKNOWLEDGED;
            case "DELETE filters":
                filters.remove(serverUUID);
                return ACKNOWLEDGED;
            case "DELETE filter":
                return filters.getOrDefault(serverUUID, new HashMap<>()).remove(filterId) == null ? null : ACKNOWLEDGED;
            case "GET replicationjobs":
                return replicationJobs.getOrDefault(serverUUID, new ReplicationJobsDTO());
            case "PUT replicationjobs":
                replicationJobs.put(serverUUID, JSON.readValue(body, ReplicationJobsDTO.class));
                return ACKNOWLEDGED;
            default:
                throw new IllegalStateException("no route " + request);
        }
    }
}

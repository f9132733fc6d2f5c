/*
 * Adds administrator fields to the user's status view. Each getter queries its service at the
 * moment it is called and caches nothing, so two reads can differ. Results are plain maps and
 * lists, mostly LinkedHashMap, so serialized keys follow the order of the put calls. A failing
 * OpenSearch cluster call is reported as the string NOT_ACCESSIBLE instead of an exception, while
 * the plugin and replication getters pass on whatever their managers return.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.log.core.LogService;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

/**
 * The status of this server as an administrator, or another BPC server, sees it (GET status): the
 * user's view and this server's UUID and log level, its sessions, licence, modules, the state of
 * OpenSearch and of the BPC OpenSearch plugin with the connected servers.
 */
public class BpcStatusAdminImpl extends BpcStatusUserImpl {

    protected final ClientSessionManager clientSessionManager;
    protected final ReplicationManager replicationManager;
    protected final DatabaseManager databaseManager;
    protected final OpenSearchService openSearchService;
    protected final OpenSearchBpcPluginManager openSearchBpcPluginManager;
    protected final LogService karafLogService;

    public BpcStatusAdminImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration,
                                    LicenseService licenseService, ClientSessionManager clientSessionManager, ReplicationManager replicationManager,
                                    DatabaseManager databaseManager, OpenSearchService openSearchService,
                                    OpenSearchBpcPluginManager openSearchBpcPluginManager, LogService karafLogService) {
        // moduleManager, coreBundleConfiguration and licenseService are used below but are not
        // declared here; they are inherited from the parent, which receives them through this
        // call.
        super(bundleContext, moduleManager, coreBundleConfiguration, licenseService);
        this.clientSessionManager = clientSessionManager;
        this.replicationManager = replicationManager;
        this.databaseManager = databaseManager;
        this.openSearchService = openSearchService;
        this.openSearchBpcPluginManager = openSearchBpcPluginManager;
        this.karafLogService = karafLogService;
    }

    public String getServerUUID() {
        return coreBundleConfiguration.getServerUUID();
    }

    public String getLogLevel() {
        return karafLogService.getLevel();
    }

    public Map<String, Object> getSessions() {
        Map<String, Object> sessions = new LinkedHashMap<>();
        // The three session counts come from separate calls, so they are not one consistent
        // snapshot if sessions open or close between calls.
        sessions.put("count", clientSessionManager.getSessionCount());
        sessions.put("users", clientSessionManager.getUserDistinctSessionCount());
        sessions.put("websocketConnections", clientSessionManager.getOpenWebsocketConnectionsCount());
        // The licence limit is placed in the same map, next to the live counts.
        sessions.put("concurrentUserLimit", licenseService.getConcurrentUserLimit());
        return sessions;
    }

    public Map<String, Object> getLicense() {
        return licenseService.getLicenseDetails();
    }

    /**
     * Every module with its id, name and whether its settings are loaded.
     */
    public List<Map<String, Object>> getModules() {
        List<Map<String, Object>> modules = new ArrayList<>();
        // Loaded modules are fetched once, before the loop, as a map keyed by module id; a module
        // from getAllModules counts as loaded only if its id is a key there, so a module that is
        // known but not loaded gets loaded false.
        Map<String, Module> loaded = moduleManager.getLoadedModules();
        for (Module module : moduleManager.getAllModules().values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", module.getModuleId());
            entry.put("name", module.getModuleName());
            entry.put("loaded", loaded.containsKey(module.getModuleId()));
            modules.add(entry);
        }
        return modules;
    }

    /**
     * The started replication jobs: the state of their replication, of their tail sync and their
     * last consistency check.
     */
    public List<Map<String, Object>> getReplicationJobs() {
        List<Map<String, Object>> jobs = new ArrayList<>();
        // Only started jobs are listed; tailSync and consistencyCheck hold the job's objects as
        // they are, so their fields come from how the serializer renders those types.
        for (ReplicationJob job : replicationManager.getStartedReplicationJobs()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", job.getId());
            entry.put("enabled", job.isEnabled());
            entry.put("replicatingLatestRecords", job.isReplicatingLatestRecords());
            entry.put("lastUpdate", job.getLastUpdateTimestamp());
            entry.put("lastError", job.getLastError());
            entry.put("tailSync", job.getTailSync());
            entry.put("consistencyCheck", job.getConsistencyCheckResult());
            jobs.add(entry);
        }
        return jobs;
    }

    /**
     * The cluster health (GREEN, YELLOW, RED), or NOT_ACCESSIBLE.
     */
    public String getOpenSearchState() {
        try {
            // The 10-second timeout is set on the health request itself; the status enum's name
            // gives strings such as GREEN, YELLOW or RED.
            return openSearchService.getClient().cluster()
                    .health(new ClusterHealthRequest().timeout(TimeValue.timeValueSeconds(10)), RequestOptions.DEFAULT).getStatus().name();
        } catch (IOException | RuntimeException ex) {
            return "NOT_ACCESSIBLE";
        }
    }

    /**
     * The connected servers as the plugin lists them now, and then the plugin state, the websocket
     * state and the errors met.
     */
    public Map<String, Object> getOpenSearchBpcPlugin() {
        Map<String, Object> plugin = new LinkedHashMap<>();
        // Fetched before the plugin state and errors are read, and held in a local, because it
        // goes into the map last and key order follows the put calls.
        ConnectedServersDTO connectedServers = openSearchBpcPluginManager.getConnectedServers(openSearchService);
        plugin.put("state", openSearchBpcPluginManager.getPluginState());
        plugin.put("websocketState", openSearchBpcPluginManager.getWebsocketState());
        List<String> errors = new ArrayList<>();
        // Only each error's message is kept, in the order the manager returns the errors.
        for (OpenSearchBpcPluginError error : openSearchBpcPluginManager.getErrors()) {
            errors.add(error.getMessage());
        }
        plugin.put("errors", errors);
        // The DTO is converted to a map and only its connectedServers entry is kept, so the
        // response holds that value itself and not the wrapping object; a null DTO gives null.
        plugin.put("connectedServers", connectedServers == null ? null : JsonUtil.getInstance().convertPojoToMap(connectedServers).get("connectedServers"));
        return plugin;
    }
}

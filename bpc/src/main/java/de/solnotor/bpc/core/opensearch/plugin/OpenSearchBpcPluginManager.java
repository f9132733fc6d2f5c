/*
 * Declares the contract for managing an OpenSearch plugin: reporting plugin and websocket state,
 * collecting errors, reading its config, registering and unregistering filters, listing connected
 * servers and orchestrating replication jobs. Each config, filter, server and replication
 * operation comes in two forms, one that takes an OpenSearchService explicitly and one without it
 * that also declares ServiceNotFoundException. Callers can set the websocket state through the
 * interface but can only read the plugin state.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;

import java.util.List;

public interface OpenSearchBpcPluginManager {

  PluginState getPluginState();

  WebsocketState getWebsocketState();

  void setWebsocketState(WebsocketState state);

  List<OpenSearchBpcPluginError> getErrors();

  /**
   * Takes a message together with the throwable cause, so a failure is recorded with its origin
   * rather than as text alone.
   */
  void addError(String message, Throwable cause);

  /**
   * Declares both ServiceNotFoundException and SettingException, so resolving the URL can fail on
   * a missing service as well as on a setting.
   */
  String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException;

  ConfigDTO getOpenSearchBpcPluginConfig() throws ServiceNotFoundException;

  ConfigDTO getOpenSearchBpcPluginConfig(OpenSearchService openSearchService);

  FiltersDTO getRegisteredFilters() throws ServiceNotFoundException;

  FiltersDTO getRegisteredFilters(OpenSearchService openSearchService);

  int registerFilter(FilterDTO filter) throws ServiceNotFoundException;

  int registerFilter(OpenSearchService openSearchService, FilterDTO filter);

  int unregisterFilter(FilterDTO filter) throws ServiceNotFoundException;

  int unregisterFilter(OpenSearchService openSearchService, FilterDTO filter);

  int unregisterAllFilters() throws ServiceNotFoundException;

  int unregisterAllFilters(OpenSearchService openSearchService);

  void registerFilters(FiltersDTO filters) throws ServiceNotFoundException;

  void registerFilters(OpenSearchService openSearchService, FiltersDTO filters);

  ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException;

  ConnectedServersDTO getConnectedServers(OpenSearchService openSearchService);

  /**
   * Only the replication operation also declares JsonGenerationException, and it does so in both
   * forms, so passing the service explicitly does not avoid that failure.
   */
  int orchestrateReplicationJobs(ReplicationJobsDTO replicationJobs) throws ServiceNotFoundException, JsonGenerationException;

  int orchestrateReplicationJobs(OpenSearchService openSearchService, ReplicationJobsDTO replicationJobs) throws JsonGenerationException;

  enum PluginState {
    UNKNOWN,
    ACCESSIBLE,
    NOT_ACCESSIBLE,
    ERRORS
  }

  /**
   * This is the one state the interface lets callers write, through setWebsocketState.
   */
  enum WebsocketState {
    CONNECTED,
    DISCONNECTED,
    ERROR
  }

}

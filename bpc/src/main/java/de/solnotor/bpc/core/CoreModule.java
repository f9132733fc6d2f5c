package de.solnotor.bpc.core;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

/**
 * The module "_core": the settings of the program itself (login page, theme, maintenance mode,
 * identity provider, backups, …), with its defaults in <code>defaults/core/default_module_settings.json</code>.
 */
public class CoreModule extends AbstractModule {

   public static final String MODULE_ID = "_core";

   /**
    * The header with which a BPC server calls another one: its own server UUID.
    */
   public static final String ACTIVE_ACTIVE_HEADER = "X-Active-Active";

   private static final Logger LOG = Logger.getLogger(CoreModule.class.getName());

   public CoreModule(ModuleManager moduleManager) {
      super(moduleManager);
   }

   @Override
   public String getModuleId() {
      return MODULE_ID;
   }

   @Override
   public String getModuleName() {
      return "Core";
   }

   @Override
   public ModuleConfiguration getDefaultConfiguration() {
      return ModuleConfigurationBuilder.newInstance()
              .withModuleId(MODULE_ID)
              .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/core/default_module_settings.json")
              .build();
   }

   public boolean isMaintenanceModeEnabled() {
      return getConfiguration().getSettingValue("maintenanceMode_enabled").asBoolean(false);
   }

   public String getMaintenanceModeMessage() {
      return getConfiguration().getSettingValue("maintenanceMode_message").asString("");
   }

   /**
    * The address of the frontend: the base URL followed by the client path.
    */
   public String getBpcFrontendUrl() {
      String baseUrl = getConfiguration().getSettingValue("bpcBaseUrl").asString("");
      String clientPath = getConfiguration().getSettingValue("clientPath").asString("");
      if (baseUrl.endsWith("/") && clientPath.startsWith("/")) {
         clientPath = clientPath.substring(1);
      } else if (!baseUrl.isEmpty() && !baseUrl.endsWith("/") && !clientPath.isEmpty() && !clientPath.startsWith("/")) {
         clientPath = "/" + clientPath;
      }
      return baseUrl + clientPath;
   }

   /**
    * Whether this server runs the jobs that only one server of a cluster may run; a single server
    * always does.
    */
   public boolean isMasterServer() {
      return true;
   }

   /**
    * Whether the request comes from another BPC server: its header {@value #ACTIVE_ACTIVE_HEADER}
    * holds the UUID of a server that the OpenSearch plugin knows as connected, and not this
    * server's own UUID. False without the header, without a plugin manager, or when the plugin is
    * not accessible or cannot be asked.
    */
   public static boolean isRequestFromOtherBpcServer(HttpHeaders httpHeaders, CoreBundleConfiguration coreBundleConfiguration,
                                                     OpenSearchBpcPluginManager openSearchBpcPluginManager) {
      String serverUUID = httpHeaders == null ? null : httpHeaders.getHeaderString(ACTIVE_ACTIVE_HEADER);
      if (serverUUID == null || serverUUID.isBlank() || openSearchBpcPluginManager == null
              || (coreBundleConfiguration != null && serverUUID.trim().equals(coreBundleConfiguration.getServerUUID()))) {
         return false;
      }
      try {
         if (openSearchBpcPluginManager.getPluginState() == OpenSearchBpcPluginManager.PluginState.NOT_ACCESSIBLE) {
            return false;
         }
         ConnectedServersDTO connectedServers = openSearchBpcPluginManager.getConnectedServers();
         return connectedServers != null && connectedServers.getConnectedServerByUUID(serverUUID.trim()) != null;
      } catch (Exception ex) {
         LOG.log(Level.WARNING, "The connected servers are not available: " + ex.getMessage());
         return false;
      }
   }
}

package de.solnotor.bpc.core;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

/**
 * The module "_core": the settings of the program itself (login page, theme, maintenance mode,
 * identity provider, backups, …), with its defaults in <code>defaults/core/default_module_settings.json</code>.
 */
public class CoreModule extends AbstractModule {

   public static final String MODULE_ID = "_core";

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
}

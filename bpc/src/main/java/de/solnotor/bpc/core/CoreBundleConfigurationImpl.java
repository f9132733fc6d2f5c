package de.solnotor.bpc.core;

import de.solnotor.bpc.api.CoreBundleConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Reads the core bundle's settings from the framework properties (<code>conf/config.properties</code>
 * of the host). The server UUID, unless set there, is made once and kept in the bundle's data area.
 */
public class CoreBundleConfigurationImpl implements CoreBundleConfiguration {

   private static final Logger LOG = Logger.getLogger(CoreBundleConfigurationImpl.class.getName());

   private final BundleContext bundleContext;
   private String serverUUID;

   public CoreBundleConfigurationImpl(BundleContext bundleContext) {
      this.bundleContext = bundleContext;
   }

   @Override
   public String getSystemPropertyValueAsString(String name, String defaultValue) {
      String value = bundleContext == null ? null : bundleContext.getProperty(name);
      if (value == null) {
         value = System.getProperty(name);
      }
      return value == null || value.isBlank() ? defaultValue : value.trim();
   }

   @Override
   public String getBpcName() {
      return getSystemPropertyValueAsString("bpc.name", "BPC");
   }

   @Override
   public synchronized String getServerUUID() {
      if (serverUUID == null) {
         serverUUID = getSystemPropertyValueAsString("bpc.serverUUID", null);
      }
      if (serverUUID == null) {
         File file = bundleContext.getDataFile("server.uuid");
         try {
            if (file.isFile()) {
               serverUUID = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
            } else {
               serverUUID = UUID.randomUUID().toString();
               Files.writeString(file.toPath(), serverUUID, StandardCharsets.UTF_8);
            }
         } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to keep the server UUID in " + file, ex);
            serverUUID = UUID.randomUUID().toString();
         }
      }
      return serverUUID;
   }

   @Override
   public boolean isMaintenanceModeEnabled() {
      return Boolean.parseBoolean(getSystemPropertyValueAsString("bpc.maintenanceMode.enabled", "false"));
   }

   @Override
   public String getMaintenanceModeMessage() {
      return getSystemPropertyValueAsString("bpc.maintenanceMode.message", "");
   }

   @Override
   public String getCookieName() {
      return getSystemPropertyValueAsString("bpc.cookie.name", "BPC_SESSION");
   }

   @Override
   public String getIpPinningCheckHttpHeaderName() {
      return getSystemPropertyValueAsString("bpc.ipPinning.httpHeader", null);
   }

   @Override
   public boolean isSecureCookieFlagSet() {
      return Boolean.parseBoolean(getSystemPropertyValueAsString("bpc.cookie.secure", "false"));
   }
}

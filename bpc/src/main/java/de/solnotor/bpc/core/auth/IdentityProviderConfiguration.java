package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Map;

/**
 * The settings of the identity provider's backend connection (an instance of type
 * identity_provider of the module "backendconnection").
 */
public class IdentityProviderConfiguration {

   private final ModuleConfiguration configuration;

   public IdentityProviderConfiguration(ModuleConfiguration configuration) {
      this.configuration = configuration;
   }

   public ModuleConfiguration getConfiguration() {
      return configuration;
   }

   /**
    * The kind of provider, such as "oidc" or "keycloak".
    */
   public String getIdentityProviderName() {
      return configuration.getSettingValue("identityProvider_name").asString(null);
   }

   public boolean isFetchAdditionalInfoEnabled() {
      return configuration.getSettingValue("identityProvider_fetchAdditionalInfo").asBoolean(false);
   }

   /**
    * Where the additional information of a user is fetched from.
    */
   public String getAdditionalInfoUrl() {
      return configuration.getSettingValue("identityProvider_additionalInfoUrl").asString(null);
   }

   /**
    * The mappings, or null when none are configured.
    */
   @SuppressWarnings("unchecked")
   public IdentityProviderMappings getIdentityProviderMappings() {
      Map<String, Object> mappings = configuration.getSettingValue("identityProvider_mappings").asMap(null);
      return mappings == null || mappings.isEmpty() ? null : new IdentityProviderMappings(mappings);
   }

   public String getUserSelfServiceUrl() {
      return configuration.getSettingValue("identityProvider_ussUrl").asString(null);
   }

   public int getPasswordMinLength() {
      return configuration.getSettingValue("identityProvider_passwordMinLength").asInt(8);
   }
}

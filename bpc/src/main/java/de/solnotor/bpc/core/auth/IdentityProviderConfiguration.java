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

    /**
     * The address of the sign-in server, such as <code>https://sso.example.org</code> (setting
     * identityProvider_serverUrl).
     */
    public String getServerUrl() {
        return nonEmpty("identityProvider_serverUrl", null);
    }

    /**
     * The realm on the sign-in server (setting identityProvider_realm). With a realm, the issuer is
     * <code>&lt;serverUrl&gt;/realms/&lt;realm&gt;</code>; without one, the server URL is the issuer.
     */
    public String getRealm() {
        return nonEmpty("identityProvider_realm", null);
    }

    public String getClientId() {
        return nonEmpty("identityProvider_clientId", null);
    }

    public String getClientSecret() {
        return nonEmpty("identityProvider_clientSecret", null);
    }

    /**
     * Where the sign-in server sends the browser back to with the code, or null to derive it from
     * the request that asked for the login URL.
     */
    public String getRedirectUrl() {
        return nonEmpty("identityProvider_redirectUrl", null);
    }

    /**
     * Where the sign-in server sends the browser after logging out, or null for its own page.
     */
    public String getPostLogoutRedirectUrl() {
        return nonEmpty("identityProvider_postLogoutRedirectUrl", null);
    }

    /**
     * The scopes asked for, separated by blanks; "openid" is always among them.
     */
    public String getScopes() {
        return nonEmpty("identityProvider_scopes", "openid profile email");
    }

    /**
     * The claim holding the login name.
     */
    public String getUserNameClaim() {
        return nonEmpty("identityProvider_userNameClaim", "preferred_username");
    }

    /**
     * The path (dot-separated) of the claim listing the user's roles.
     */
    public String getRolesClaim() {
        return nonEmpty("identityProvider_rolesClaim", "realm_access.roles");
    }

    /**
     * The path of the claim listing the user's rights; "{clientId}" stands for the client id.
     */
    public String getRightsClaim() {
        return nonEmpty("identityProvider_rightsClaim", "resource_access.{clientId}.roles");
    }

    /**
     * The path of the claim listing the user's organisations (a list of names, or an object whose
     * keys are the names).
     */
    public String getOrganisationsClaim() {
        return nonEmpty("identityProvider_organisationsClaim", "organisations");
    }

    /**
     * Whether every TLS certificate of the sign-in server is accepted.
     */
    public boolean isTrustAllCertificates() {
        return configuration.getSettingValue("identityProvider_trustAllCertificates").asBoolean(false);
    }

    private String nonEmpty(String settingName, String defaultValue) {
        String value = configuration.getSettingValue(settingName).asString(null);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}

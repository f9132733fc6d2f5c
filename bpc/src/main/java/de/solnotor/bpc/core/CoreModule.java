package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.idp.FormIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManagerImpl;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.util.MapUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

import org.osgi.framework.BundleContext;

/**
 * The module "_core": the settings of the program itself (login page, theme, maintenance mode,
 * identity provider, backups, …), with its defaults in <code>defaults/core/default_module_settings.json</code>.
 */
public class CoreModule extends AbstractModule {

    private static final Logger LOG = Logger.getLogger(CoreModule.class.getName());

    public static final String MODULE_ID = "_core";

    /**
     * The header with which a BPC server calls another one: its own server UUID.
     */
    public static final String ACTIVE_ACTIVE_HEADER = "X-Active-Active";

    /**
     * The mandatory backup job of the configuration index (defaults/core/backup_jobs.json).
     */
    public static final String CONFIGURATION_BACKUP_JOB = BpcIndicesMigrator.BPC_CONFIGURATION_INDEX;

    private FormIdentityProvider formIdentityProvider;
    private IdentityProvider connectedIdentityProvider;
    private ModuleConfiguration connectedIdentityProviderConfiguration;
    private String connectedIdentityProviderName;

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
     * Whether a snapshot of the configuration index is taken before each change of the
     * configuration (setting backupOnChanges_enabled).
     */
    public boolean isBpcConfigurationIndexBackupOnChangesEnabled() {
        return getConfiguration().getSettingValue("backupOnChanges_enabled").asBoolean(false);
    }

    /**
     * Whether changing the settings needs a snapshot: unless each is one of those named in the
     * setting backupOnChanges_ignoredSettings.
     */
    public boolean isBpcConfigurationIndexBackupNecessary(Iterable<? extends Setting> settings) {
        Setting ignored = getConfiguration().getSetting("backupOnChanges_ignoredSettings");
        List<?> ignoredNames = ignored != null && ignored.getValue() instanceof List ? (List<?>) ignored.getValue() : List.of();
        for (Setting setting : settings) {
            if (!ignoredNames.contains(setting.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a snapshot of the configuration index as one of the job {@value #CONFIGURATION_BACKUP_JOB},
     * which prunes it with its own; none when no backup repository is configured (setting
     * backupRepository).
     *
     * @throws SettingException when the snapshot cannot be taken
     */
    public void createBpcConfigurationSnapshot(UserSession userSession) throws SettingException, ServiceNotFoundException {
        if (getConfiguration().getSettingValue("backupRepository").asMap(Map.of()).isEmpty()) {
            LOG.warning("No backup repository is configured (setting backupRepository), no snapshot is taken");
            return;
        }
        try (BpcServicesTracker<BackupManager> backupManagerTracker = new BpcServicesTracker<>(getModuleBundle().getBundleContext(), BackupManager.class)) {
            BackupSnapshotInfo snapshot = backupManagerTracker.getService().createBackupUsingBackupJob(CONFIGURATION_BACKUP_JOB);
            UserAuditLog.info(userSession, "BackupCreated", "Snapshot '" + snapshot.getSnapshotName() + "' of the configuration taken before a change");
        } catch (BackupException | ModuleNotFoundException | OpenSearchRelatedException ex) {
            throw new SettingException(CoreErrorCode.BACKUP_CREATION_FAILED, "The snapshot of the configuration could not be taken: ${reason}",
                    MapUtil.mapOf("reason", ex.getMessage()), ex);
        }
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
     * Whether this server runs the jobs that only one server of a cluster may run: the master that
     * the plugin manager found among the connected servers; a single server always does.
     */
    public boolean isMasterServer() {
        try (BpcServicesTracker<OpenSearchBpcPluginManager> pluginManagerTracker =
                new BpcServicesTracker<>(getModuleBundle().getBundleContext(), OpenSearchBpcPluginManager.class)) {
            OpenSearchBpcPluginManager pluginManager = pluginManagerTracker.getService();
            return !(pluginManager instanceof OpenSearchBpcPluginManagerImpl) || ((OpenSearchBpcPluginManagerImpl) pluginManager).isMasterServer();
        } catch (ServiceNotFoundException ex) {
            return true;
        }
    }

    /**
     * The configuration of the identity provider's backend connection named by the setting
     * identityProviderBackendConnection, or null when none is named.
     */
    public IdentityProviderConfiguration getCurrentIdentityProviderConfiguration() throws ModuleNotFoundException, ModuleInstanceNotFoundException {
        return BackendConnections.getIdentityProviderConfiguration(getModuleManager(),
                getConfiguration().getSettingValue("identityProviderBackendConnection").asString(null));
    }

    public static IdentityProviderConfiguration getCurrentIdentityProviderConfiguration(BundleContext bundleContext) throws ServiceNotFoundException, ModuleNotFoundException {
        try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
            return ((CoreModule) moduleManagerTracker.getService().getModuleById(MODULE_ID)).getCurrentIdentityProviderConfiguration();
        } catch (ModuleInstanceNotFoundException ex) {
            LOG.log(Level.WARNING, "The identity provider's backend connection does not exist", ex);
            return null;
        }
    }

    /**
     * The provider of the configured backend connection by its identityProvider_name ("oidc",
     * "keycloak"; any other name is the login form's provider); the form provider when no
     * connection is configured; null when the configured one cannot be read.
     */
    public synchronized IdentityProvider getIdentityProvider() {
        IdentityProviderConfiguration configuration;
        try {
            configuration = getCurrentIdentityProviderConfiguration();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "The identity provider's backend connection cannot be read", ex);
            return null;
        }
        String name = configuration == null ? null : configuration.getIdentityProviderName();
        if (!"keycloak".equalsIgnoreCase(name) && !"oidc".equalsIgnoreCase(name)) {
            return getFormIdentityProvider();
        }
        if (connectedIdentityProvider == null || connectedIdentityProviderConfiguration != configuration.getConfiguration()
                || !name.equalsIgnoreCase(connectedIdentityProviderName)) {
            connectedIdentityProviderConfiguration = configuration.getConfiguration();
            connectedIdentityProviderName = name;
            connectedIdentityProvider = "keycloak".equalsIgnoreCase(name) ? new KeycloakIdentityProvider(configuration)
                    : new OidcIdentityProvider(configuration);
        }
        return connectedIdentityProvider;
    }

    /**
     * The user administration of the current provider: the form provider's store when it is the
     * provider, else none.
     */
    public IdentityManager getIdentityManager() {
        IdentityProvider identityProvider = getIdentityProvider();
        return identityProvider instanceof IdentityManager ? (IdentityManager) identityProvider : null;
    }

    private FormIdentityProvider getFormIdentityProvider() {
        if (formIdentityProvider == null) {
            BundleContext bundleContext = getModuleBundle().getBundleContext();
            formIdentityProvider = new FormIdentityProvider(new BpcServicesTracker<>(bundleContext, OpenSearchService.class),
                    new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class));
        }
        return formIdentityProvider;
    }

    /**
     * A user may use the program when no mandatory role is set (setting login_mandatoryRole) or
     * the session holds it.
     */
    public boolean isUserAllowedToAccessBPC(UserSession userSession) {
        String mandatoryRole = getConfiguration().getSettingValue("login_mandatoryRole").asString("");
        return mandatoryRole.isEmpty() || userSession.hasRole(mandatoryRole);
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

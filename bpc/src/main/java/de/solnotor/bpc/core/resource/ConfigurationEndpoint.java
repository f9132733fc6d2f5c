/*
 * Serves the REST resource under "configuration". It reads, writes, deletes and connection-tests
 * the settings of modules and module instances, and it also hands out generated IDs, API keys,
 * JSON schemas and the values the login page needs. Each handler fetches its services per request
 * from an OSGi service tracker that onStartup creates, so onStartup must run before the first
 * request and onShutdown releases the trackers afterwards. Changing handlers follow one pattern:
 * resolve the module, check the session's rights in a fixed order, snapshot the configuration
 * index through the core module when needed, apply the change, write a user audit entry and
 * broadcast an event. Every handler catches any exception and turns it into an error response
 * localized from the request headers.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.auth.oidc.KeycloakIdentityProvider;
import de.solnotor.bpc.core.deployment.DeploymentInitiatorImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.SettingNotFoundException;
import de.solnotor.bpc.core.resource.response.MaskSensitiveData;
import de.solnotor.bpc.core.resource.response.UserSessionBasedGlobalConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleConfigImpl;
import de.solnotor.bpc.core.resource.response.UserSessionBasedModuleInstanceConfigImpl;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingSerializer;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * The path annotation places every handler below "configuration". The class receives its
 * BundleContext through the constructor, so whatever builds the instance must also call onStartup
 * and onShutdown.
 */
@Path("configuration")
@Tag(name = "Configuration API", description = "These endpoints allow to retrieve, delete and post configurations for BPC modules and module instances.\n")
public class ConfigurationEndpoint {
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationEndpoint.class);

    /**
     * Used only to build the trackers in onStartup; no handler reads it directly.
     */
    private final BundleContext bundleContext;
    /**
     * All tracker fields stay null until onStartup runs, and the handlers dereference them without
     * a null check, so onStartup is a precondition for every request handler in this class.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;

    /**
     * Only records the context. No tracker and no service lookup exists yet, so construction does
     * no OSGi work.
     */
    public ConfigurationEndpoint(final BundleContext bundleContext) {
        LOGGER.info("ConfigurationEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker per service type the handlers use. The handlers call getService on these
     * trackers for each request instead of keeping service objects in fields.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(this.bundleContext, CoreBundleConfiguration.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchService.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchBpcPluginManager.class);
        this.coreBundleServiceTracker = new BpcServicesTracker<>(this.bundleContext, CoreBundleService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Hands this endpoint to BpcServicesTracker.stopAll. The tracker fields keep their
        // references afterwards, so handlers are not meant to run after shutdown.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * The three typed wrappers limit the session-aware serialization to the three configuration
     * views built in this class. Apart from that typing, they add nothing to
     * _serializeWithSpecialMapper.
     */
    private String serializeGlobalConfig(GlobalConfig globalConfig, UserSession userSession, ModuleManager moduleManager) throws JsonProcessingException {
        return _serializeWithSpecialMapper(globalConfig, userSession, moduleManager);
    }

    private String serializeModuleConfig(UserSessionBasedModuleConfigImpl moduleConfig, UserSession userSession, ModuleManager moduleManager) throws JsonProcessingException {
        return _serializeWithSpecialMapper(moduleConfig, userSession, moduleManager);
    }

    private String serializeModuleInstanceConfig(UserSessionBasedModuleInstanceConfigImpl moduleInstanceConfig, UserSession userSession, ModuleManager moduleManager) throws JsonProcessingException {
        return _serializeWithSpecialMapper(moduleInstanceConfig, userSession, moduleManager);
    }

    private String _serializeWithSpecialMapper(Object objectToSerialize, UserSession userSession, ModuleManager moduleManager) throws JsonProcessingException {
        // A fresh mapper is created per call because the configuration set on it next is derived
        // from this request's session. A shared mapper would carry one user's masking rules into
        // another user's response.
        ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();
        //Setup mapper to mask values based on access rights
        mapper.setConfig(SimpleSettingSerializer.getSerializationConfig(mapper, userSession, moduleManager));
        // The result is returned as a ready JSON string, and the handlers pass that string as the
        // response entity, so the masking applied here is what the client receives.
        return mapper.writeValueAsString(objectToSerialize);
    }

    @OperationDescription(summary = "Get a complete version of the BPC configuration.", description =
    "Get a complete version of the BPC configuration.\n" +
    "\n" +
    "It will contain all modules, instances and their settings, but restricted to the rights the user has.\n" +
    "\n" +
    "Every module provides the default configuration of itself and for instances.\n" +
    "\n" +
    "Additionally, some metadata like the model version and infos about the used `bpc-configuration` index is provided.\n" +
    "\n" +
    "[source,json]\n" +
    "----\n" +
    "{\n" +
    "   \"metadata\": {\n" +
    "     \"modelVersion\": {current model version},\n" +
    "     \"fromIndex\": { settings and mappings of the bpc-configuration index }\n" +
    "   },\n" +
    "   \"modules\": [\n" +
    "     {\n" +
    "         \"moduleId\": \"{id of the module}\",\n" +
    "         \"moduleName\": \"{name of the module}\",\n" +
    "         \"settings\": [ ... ],\n" +
    "         \"instances\": [ ... ],\n" +
    "         \"defaultConfiguration\": [ ... ],\n" +
    "         \"instancesDefaultConfiguration\": [ ... ]\n" +
    "     },\n" +
    "     ...\n" +
    "   ]\n" +
    "}\n" +
    "----\n")
    @ReturnDescription("The requested data as JSON")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    public Response getConfiguration(final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("getConfiguration");
        try {
            ModuleManager moduleManager = moduleManagerTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();

            BpcIndexInfo fromIndex = oss.getBpcIndexInfoUsingIndexAlias("bpc-configuration");

            // Both flags come from the same expression, so metadata and default configurations are
            // always embedded together. A session with role "bpcadmin" gets both. A request
            // accepted by CoreModule.isRequestFromOtherBpcServer gets both even without that role.
            // A plain user calling directly gets neither.
            boolean embedMetadata = ((userSession != null && userSession.hasRole("bpcadmin")) ||
                    CoreModule.isRequestFromOtherBpcServer(hh, coreBundleConfiguration, openSearchBpcPluginManager));

            boolean embedDefaultConfigurations = ((userSession != null && userSession.hasRole("bpcadmin")) ||
                    CoreModule.isRequestFromOtherBpcServer(hh, coreBundleConfiguration, openSearchBpcPluginManager));

            // Storage service data needs a non-null session and a request that
            // DeploymentInitiatorImpl recognizes from its headers. The "bpcadmin" role alone does
            // not enable it.
            boolean embedStorageServiceData = (userSession != null && DeploymentInitiatorImpl.isRequestFromDeploymentInitiator(hh));

            // The booleans are positional. The fourth carries embedMetadata, the sixth
            // embedDefaultConfigurations and the seventh embedStorageServiceData; the others are
            // fixed. The third and fifth are set the opposite way in getCompactConfiguration, so
            // keep the order intact when editing either call.
            final GlobalConfig globalConfig = new UserSessionBasedGlobalConfigImpl(moduleManager, fromIndex, userSession,
                    true, false,
                    false, embedMetadata,
                    true, embedDefaultConfigurations, embedStorageServiceData);

            return Response.ok(serializeGlobalConfig(globalConfig, userSession, moduleManager)).build();
        } catch (Exception ex) {
            // Any failure, including a tracker that finds no service, is logged and mapped by
            // ErrorResponse. ErrorResponse takes its language from the request headers and reaches
            // the error response service through its tracker. Every other handler below ends the
            // same way.
            LOGGER.error("Get configuration failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Get a compact version of the BPC configuration.", description =
    "Get a compact version of the BPC configuration.\n" +
    "\n" +
    "It will contain all modules, instances and their settings, but restricted to the rights the user has.\n" +
    "And it will return only the settings were the `_mandatoryForFrontend` flag is set to `true`.\n" +
    "\n" +
    "Additionally, the metadata about the model version is provided.\n" +
    "\n" +
    "[source,json]\n" +
    "----\n" +
    "{\n" +
    "   \"metadata\": {\n" +
    "     \"modelVersion\": {current model version}\n" +
    "   },\n" +
    "   \"modules\": [\n" +
    "     {\n" +
    "         \"moduleId\": \"{id of the module}\",\n" +
    "         \"moduleName\": \"{name of the module}\",\n" +
    "         \"settings\": [ ... ],\n" +
    "         \"instances\": [ ... ]\n" +
    "     },\n" +
    "     ...\n" +
    "   ]\n" +
    "}\n" +
    "----\n")
    @ReturnDescription("The requested data as JSON")
    @GET
    @Path("/compact")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    public Response getCompactConfiguration(final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("getCompactConfiguration");
        try {
            ModuleManager moduleManager = moduleManagerTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService();

            BpcIndexInfo fromIndex = oss.getBpcIndexInfoUsingIndexAlias("bpc-configuration");

            // Compared with the full view, only the positional flags differ. The same session and
            // index info go in, and the result passes through the same masking mapper.
            final GlobalConfig globalConfig = new UserSessionBasedGlobalConfigImpl(moduleManager, fromIndex, userSession,
                    true, false,
                    true, true,
                    false, false, false);

            return Response.ok(serializeGlobalConfig(globalConfig, userSession, moduleManager)).build();
        } catch (Exception ex) {
            LOGGER.error("Get configuration failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/init")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcEndpoint
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Get the base BPC configuration to initialize the frontend.",
            description = "Get the base BPC configuration to initialize the frontend.")
    @ReturnDescription("The requested data as JSON.")
    public Response getInitConfiguration(final @Context HttpHeaders hh, final @Context HttpServletRequest req) {
        LOGGER.info("getInitConfiguration");
        try {
            // The core module is looked up by the fixed ID "_core" and cast to CoreModule. Both
            // the identity provider and the configuration used below come from it.
            final CoreModule coreModule = (CoreModule) this.moduleManagerTracker.getService().getModuleById("_core");
            final ModuleConfiguration coreModuleConfig = coreModule.getConfiguration();
            final CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            final CoreBundleService coreBundleService = coreBundleServiceTracker.getService();

            Map<String, Object> settingMap = new HashMap<>();
            settingMap.put("themes_available", coreBundleService.getThemeBundles());
            //Frontend settings
            settingMap.put("login_showTenant", coreModuleConfig.getSettingValue("login_showTenant").asBoolean(true));
            // The argument to asBoolean or asString is the fallback passed to the value accessor.
            // login_showTenant and login_showLanguageSelector fall back to true, login_showReset
            // and cookie_showBanner fall back to false, and the text values fall back to null.
            settingMap.put("login_tenantDefaultValue", coreModuleConfig.getSettingValue("login_tenantDefaultValue").asString(null));
            settingMap.put("theme_name", coreModuleConfig.getSettingValue("theme_name").asString(null));
            settingMap.put("login_welcomeMsg", coreModuleConfig.getSettingValue("login_welcomeMsg").asString(null));
            settingMap.put("welcomeNotification", coreModuleConfig.getSettingValue("welcomeNotification").asString(null));
            settingMap.put("login_title", coreModuleConfig.getSettingValue("login_title").asString(null));
            settingMap.put("login_showReset", coreModuleConfig.getSettingValue("login_showReset").asBoolean(false));
            settingMap.put("browser_title", coreModuleConfig.getSettingValue("browser_title").asString(null));
            // These four values come from CoreBundleConfiguration, not from the core module's
            // settings, so the settings update handlers in this class do not write them.
            settingMap.put("core_name", coreBundleConfiguration.getBpcName());
            settingMap.put("maintenanceMode_enabled", coreBundleConfiguration.isMaintenanceModeEnabled());
            settingMap.put("maintenanceMode_message", coreBundleConfiguration.getMaintenanceModeMessage());
            settingMap.put("bpc_cookie_name", coreBundleConfiguration.getCookieName());
            settingMap.put("login_defaultLanguage", coreModuleConfig.getSettingValue("login_defaultLanguage").asString(null));
            settingMap.put("login_showLanguageSelector", coreModuleConfig.getSettingValue("login_showLanguageSelector").asBoolean(true));
            settingMap.put("moduleUrl", coreModuleConfig.getSettingValue("moduleUrl").asString(null));
            settingMap.put("cookie_showBanner", coreModuleConfig.getSettingValue("cookie_showBanner").asBoolean(false));
            settingMap.put("cookie_bannerText", coreModuleConfig.getSettingValue("cookie_bannerText").asString(null));
            // The extra keys appear only for a UserFlowIdentityProvider, whose login_redirectUrl
            // is built from the full request URL. A KeycloakIdentityProvider adds three account
            // URLs built from the same URL. With any other provider these keys are absent from the
            // map rather than null.
            final IdentityProvider identityProvider = coreModule.getIdentityProvider();
            if(identityProvider instanceof UserFlowIdentityProvider userFlowIdentityProvider){
                settingMap.put("login_redirectUrl", userFlowIdentityProvider.createAuthenticationRequestContext(req.getRequestURL().toString()));

                if(identityProvider instanceof KeycloakIdentityProvider keycloakIdentityProvider){
                    settingMap.put("identityProvider_updateProfileUrl", keycloakIdentityProvider.getUpdateProfileUrl(req.getRequestURL().toString()));
                    settingMap.put("identityProvider_updatePasswordUrl", keycloakIdentityProvider.getUpdatePasswordUrl(req.getRequestURL().toString()));
                    settingMap.put("identityProvider_configureTotp", keycloakIdentityProvider.getConfigureTotpUrl(req.getRequestURL().toString()));
                }
            }
            settingMap.put("gui_favIcon", coreModuleConfig.getSettingValue("gui_favIcon").asString(null));
            // configuration of the backend connection instance used by the identity provider
            final ModuleConfiguration idpBackendConnectionConfig = ((InstantiableModule) this.moduleManagerTracker.getService()
                    .getModuleById("backendconnection"))
                    .getInstanceConfiguration(coreModuleConfig.getSettingValue("identityProviderBackendConnection").asString(null));
            settingMap.put("identityProvider_ussChangeOrganisationEnabled", idpBackendConnectionConfig.getSettingValue("identityProvider_ussChangeOrganisationEnabled").asBoolean(false));
            settingMap.put("identityProvider_ussChangePasswordEnabled", idpBackendConnectionConfig.getSettingValue("identityProvider_ussChangePasswordEnabled").asBoolean(false));

            // Response.ok with the map leaves serialization to the JAX-RS JSON provider, with
            // indentation requested by the JacksonFeatures annotation.
            return Response.ok(settingMap).build();
        } catch (Exception ex) {
            LOGGER.error("Get init configuration failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/uuid/generate")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Generates unique IDs using \"SHA-256\".",
            description = "Generates unique IDs using \"SHA-256\". The result is a 256bit long UUID as HEX String.")
    @ReturnDescription("The requested UUIDs as JSON array.")
    public Response generateUUIDs(@Parameter(description = "the number of UUIDs to generate. Must be in the range 1-1000.")
                                  final @QueryParam("count") @DefaultValue("1") int count,
                                  final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("generateUUIDs count={}", count);
        try {
            // Accepts 1 to 1000 inclusive. For count=0 or count=1001 a ValidationException is
            // thrown whose parameters carry min 1 and max 1000 for the message. The default of 1
            // yields a one-element array.
            if(count < 1 || count > 1000){
                throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_CONFIGURATION_GENERATE_UUIDS_COUNT_RANGE", MapUtil.mapOf("min", 1, "max", 1000));
            }
            List<String> uuids = new ArrayList<>();
            // Each entry comes from its own UUIDGenerator.randomUUID call, in insertion order; for
            // example, count=3 gives a JSON array of three strings. Entries are not compared with
            // each other.
            for(int i=0;i < count;i++){
                uuids.add(UUIDGenerator.randomUUID());
            }
            return Response.ok(uuids).build();
        } catch (Exception ex) {
            LOGGER.error("Generation of UUIDs failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Generates a unique API key.", description =
            "Generates a unique API key using \"SHA-256\" (256bit long UUID as HEX String) and the ID of the API key.\n" +
                    "\n" +
                    ".example response\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"apiKey\": \"039292fcbd98121709a4eb61768bad093a59e65ad723bf524c97270c642a1a19\",\n" +
                    "   \"id\": \"api-34c05ef\"\n" +
                    "}\n" +
                    "----\n")
    @ReturnDescription("The requested data as JSON object.")
    @GET
    @Path("/apikey/generate")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    public Response generateAPIKey(final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("generateAPIKey");
        try {
            String apiKey = UUIDGenerator.randomUUID();
            Map<String, Object> result = Map.of("apiKey", apiKey, "id", APIKey.generateId(apiKey));
            return Response.ok(result).build();
        } catch (Exception ex) {
            LOGGER.error("Generation of API key failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/{moduleId}/{instanceType}/newInstanceId")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Get a new instance ID for the provided module and module type.",
            description = "Get a new instance ID for the provided module and module type.")
    @ReturnDescription("The requested data as JSON.")
    public Response getNewModuleInstanceId(
            @Parameter(description = "the ID of the module to get a new instance ID for") final @PathParam("moduleId") String moduleId,
            @Parameter(description = "the instance type, provide 'none' in case the module does not support different types") final @PathParam("instanceType") String instanceType,
            final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("getNewModuleInstanceId moduleId={}", moduleId);
        try {
            final ModuleManager moduleManager = this.moduleManagerTracker.getService();
            // Here getModule is used and its result is checked for null; the other handlers use
            // getModuleById instead. An unknown ID leads to an error that lists the loaded
            // instantiable modules.
            Module module = moduleManager.getModule(moduleId);

            // Example: with loaded instantiable modules "a" and "b", an unknown ID yields
            // MODULE_NOT_FOUND with loadedInstantiableModules set to "a, b". Because the IDs are
            // collected in a HashSet, the order inside that text is not fixed.
            if (module == null) {
                // list of modules ID that have been loaded and are instantiable
                final Set<String> moduleIDsOfLoadedInstantiableModules = new HashSet<>();
                final Map<String, Module> loadedModules =  moduleManager.getLoadedModules();
                for (Module loadedModule: loadedModules.values()) {
                    if (loadedModule instanceof InstantiableModule) {
                        moduleIDsOfLoadedInstantiableModules.add(loadedModule.getModuleId());
                    }
                }

                throw new SystemException(BpcErrorCode.MODULE_NOT_FOUND, "CORE_ERROR_CONFIGURATION_USE_LOADED_INSTANTIABLE_MODULE",
                        MapUtil.mapOf("loadedInstantiableModules", StringUtil.implode(", ", moduleIDsOfLoadedInstantiableModules)));
            }

            // The instantiable check comes before the rights check. A missing load right is
            // reported as ModuleNotFoundException, so a module the user may not load looks absent.
            if(!(module instanceof InstantiableModule)){
                throw new ModuleNotInstantiableException(moduleId);
            }

            if(!userSession.hasLoadModuleRight(module)){
                throw new ModuleNotFoundException(moduleId);
            }

            InstantiableModule instantiableModule = (InstantiableModule) module;
            final String[] instanceTypes = instantiableModule.getSupportedInstanceTypes();
            // A module that declares types needs the path type to be one of them; for example,
            // declared {"x","y"} with path "z" fails and lists "x, y". A module returning null for
            // its types accepts only the literal "none".
            if (instanceTypes != null){
                Set<String> supportedInstanceTypes = SetUtil.setOf(instanceTypes);
                if(!supportedInstanceTypes.contains(instanceType)){
                    throw new SystemException(BpcErrorCode.MODULE_NOT_FOUND, "CORE_ERROR_CONFIGURATION_UNSUPPORTED_INSTANCE_TYPE", MapUtil.mapOf("moduleId", moduleId, "instanceTypes", StringUtil.implode(", ", instanceTypes)));
                }

            }else{
                if (!instanceType.equals("none")) {
                    throw new SystemException(BpcErrorCode.MODULE_NOT_FOUND, "CORE_ERROR_CONFIGURATION_USE_NONE_INSTANCE_TYPE");
                }
            }
            // The instance ID is the current time in milliseconds turned into a string, so
            // 1234567890123 becomes "1234567890123" and the client receives a string rather than a
            // number.
            final long instanceId = System.currentTimeMillis();
            final Map<String, Object> resp = new HashMap<>();
            resp.put("moduleId", moduleId);
            resp.put("instanceType", instanceType);
            resp.put("instanceId", "" + instanceId);

            return Response.ok(resp).build();
        } catch (Exception ex) {
            LOGGER.error("Get new module instance id failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Shared by both module-configuration GET routes. It resolves the module, hides it behind
     * ModuleNotFoundException when the session lacks the load right, and wraps it in a
     * session-restricted view. The five booleans are positional flags of
     * UserSessionBasedModuleConfigImpl.
     */
    private UserSessionBasedModuleConfigImpl _getModuleConfig(String moduleId, ModuleManager moduleManager, UserSession userSession) throws ModuleNotFoundException {
        LOGGER.info("_getModuleConfig moduleId={}, moduleManager=..., userSession=...", moduleId);
        final Module module = moduleManager.getModuleById(moduleId);
        if(!userSession.hasLoadModuleRight(module)){
            throw new ModuleNotFoundException(moduleId);
        }
        return new UserSessionBasedModuleConfigImpl(module, userSession,
                false, true,
                false, true,
                false);
    }

    /**
     * Resolves an instance for reading in three steps: the module must be instantiable, the
     * session needs its load right, and then the instance use right. Both right failures surface
     * as not-found exceptions, so callers cannot tell a hidden module or instance from an absent
     * one.
     */
    private UserSessionBasedModuleInstanceConfigImpl _getModuleInstanceConfig(String moduleId, String moduleInstanceId, ModuleManager moduleManager, UserSession userSession) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException {
        LOGGER.info("_getModuleInstanceConfig moduleId={}, moduleInstanceId={}, moduleManager=..., userSession=...", moduleId, moduleInstanceId);
        final Module module = moduleManager.getModuleById(moduleId);
        if(!(module instanceof InstantiableModule)){
            throw new ModuleNotInstantiableException(moduleId);
        }
        if(!userSession.hasLoadModuleRight(module)){
            throw new ModuleNotFoundException(moduleId);
        }
        ModuleInstance moduleInstance = ((InstantiableModule) module).getModuleInstanceById(moduleInstanceId);
        if(!userSession.hasUseModuleInstanceRight(moduleInstance)){
            throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
        }
        return new UserSessionBasedModuleInstanceConfigImpl(moduleInstance, userSession,
                false, false);
    }

    @OperationDescription(summary = "Get the configuration of a specific module.", description =
    "Get the configuration of a specific module.\n" +
    "\n" +
    "The result contains the settings of the module, but restricted to the rights the user has.\n" +
    "\n" +
    "Additionally, the default configuration of itself and for instances is provided.\n" +
    "\n" +
    "Contains a compact list of instances with the ID, type and name when it is an instantiable module.\n" +
    "\n" +
    "[source,json]\n" +
    "----\n" +
    "{\n" +
    "   \"moduleId\": \"{id of the module}\",\n" +
    "   \"moduleName\": \"{name of the related module}\",\n" +
    "   \"settings\": [ ... ],\n" +
    "   \"instancesCompact\": [ ... ],\n" +
    "   \"defaultConfiguration\": [ ... ],\n" +
    "   \"instancesDefaultConfiguration\": [ ... ]\n" +
    "}\n" +
    "----\n")
    @ReturnDescription("The requested data as JSON")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{moduleId}")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    public Response getModuleConfiguration(@Parameter(description = "the ID of the module") final @PathParam("moduleId") String moduleId,
                                           final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("getModuleConfiguration moduleId={}", moduleId);
        try{
            final ModuleManager moduleManager = moduleManagerTracker.getService();

            UserSessionBasedModuleConfigImpl moduleConfig = _getModuleConfig(moduleId, moduleManager, userSession);
            return Response.ok(serializeModuleConfig(moduleConfig, userSession, moduleManager)).build();
        } catch (Exception ex) {
            LOGGER.error("Get module configuration failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Get the configuration of a specific module instance.", description =
    "Get the configuration of a specific module instance.\n" +
    "\n" +
    "In case the configuration of an instance is requested, only the settings for which the user has access rights are returned.\n" +
    "\n" +
    "[source,json]\n" +
    "----\n" +
    "{\n" +
    "   \"moduleId\": \"{moduleInstanceId}\",\n" +
    "   \"moduleName\": \"{name of the related module}\",\n" +
    "   \"instanceType\": \"none\\|{instance type}\",\n" +
    "   \"settings\": [ ... ]\n" +
    "}\n" +
    "----\n" +
    "\n" +
    "In case the configuration of a module is requested, it returns the same as the endpoint without the `moduleInstanceId` path parameter.\n")
    @ReturnDescription("The requested data as JSON")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{moduleId}/{moduleInstanceId}")
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    public Response getModuleConfiguration(@Parameter(description = "the ID of the related module") final @PathParam("moduleId") String moduleId,
                                           @Parameter(description = "the ID of the module instance, can be set to 'noinstance' to get the module configuration instead") final @PathParam("moduleInstanceId") String moduleInstanceId,
                                           final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("getModuleConfiguration moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);
        try {
            final ModuleManager moduleManager = moduleManagerTracker.getService();

            // The sentinel "noinstance" is matched ignoring case here, so "NoInstance" also
            // returns the module view. setModuleInstanceConfiguration compares the sentinel
            // exactly.
            if ("noinstance".equalsIgnoreCase(moduleInstanceId)) {
                UserSessionBasedModuleConfigImpl moduleConfig = _getModuleConfig(moduleId, moduleManager, userSession);
                return Response.ok(serializeModuleConfig(moduleConfig, userSession, moduleManager)).build();
            }

            UserSessionBasedModuleInstanceConfigImpl moduleInstanceConfig = _getModuleInstanceConfig(moduleId, moduleInstanceId, moduleManager, userSession);
            return Response.ok(serializeModuleInstanceConfig(moduleInstanceConfig, userSession, moduleManager)).build();
        } catch (Exception ex) {
            LOGGER.error("Get module instance configuration failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Updates the settings of a module itself and is shared by both POST routes. Rights are
     * checked first. Passwords are restored and the old values captured before validation. The
     * snapshot is taken before the first updateSetting, so it holds the state before the change.
     */
    private Response _setModuleConfiguration(String moduleId, List<Setting> settingsList, boolean force,
                                             UserSession userSession, HttpHeaders hh, ModuleManager moduleManager, EventManager eventManager) throws ModuleNotFoundException, SettingException, ValidationException, ServiceNotFoundException {
        LOGGER.info("_setModuleConfiguration moduleId={}, settingsList=..., force={}, userSession=..., hh=..., moduleManager=..., eventManager=...", moduleId, force);

        // A null list fails validation before the module is even resolved. An empty list passes,
        // leading to a loop with nothing to update, an audit entry with no names and a
        // moduleUpdated broadcast.
        if(settingsList == null){
            throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "CORE_ERROR_CONFIGURATION_NO_SETTINGS_GIVEN");
        }

        final Module module = moduleManager.getModuleById(moduleId);
        Settings settings = new SettingsImpl(settingsList);
        if(!userSession.hasLoadModuleRight(module)){
            throw new ModuleNotFoundException(moduleId);
        }
        // checkWriteAccessToSettings returns the names the session may not write. Any entry aborts
        // the whole request before anything is written, and the names are joined with ", " into
        // the error parameters.
        List<String> missingWriteAccess = userSession.checkWriteAccessToSettings(module, settings);
        if(!missingWriteAccess.isEmpty()){
            throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "CORE_ERROR_CONFIGURATION_UPDATE_MODULE_SETTINGS_NOT_ALLOWED", MapUtil.mapOf("moduleId", moduleId, "settings", String.join(", ", missingWriteAccess)));
        }

        // Copy of the module's current settings. It serves both as the source for restoring
        // password values in the request and as the baseline passed to validation.
        Settings existingSettings = new SettingsImpl(module.getConfiguration().getSettings().values());

        // unmaskPasswords runs before oldSettings and newSettings are taken and before validation.
        // As a result, validation and the audit's new values both work on the settings after this
        // restoration step.
        settings.unmaskPasswords(existingSettings);
        //Extract settings before the update for audit logging
        Settings oldSettings = module.getConfiguration().getSettingsByName(settings.getNames());
        Settings newSettings = new SettingsImpl(settings);

        List<FrontendWarningException> frontendWarnings = null;
        // With force=true validation is skipped and frontendWarnings stays null. Without force, an
        // exception from validation aborts before any change, while returned warnings do not stop
        // the update and are sent back afterwards.
        if(!force){
            frontendWarnings = moduleManager.validateModuleSettings(moduleId, existingSettings, settings);
        }

        CoreModule coreModule = ((CoreModule)moduleManager.getModuleById("_core"));
        // A snapshot of the configuration index is taken only when backups on change are enabled
        // and the core module judges these settings to need one. The && keeps the necessity check
        // from running when backups are off.
        if(coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings)){
            coreModule.createBpcConfigurationSnapshot(userSession);
        }

        // Each incoming setting is stamped with this module's ID and the instance ID "noinstance"
        // before updateSetting, so the stored record belongs to the module itself whatever IDs the
        // request body carried.
        for (Setting setting: settings) {
            setting.setModuleId(moduleId);
            setting.setInstanceId("noinstance");
            module.getConfiguration().updateSetting(setting);
        }
        // The audit entry lists the changed names and carries the old and new values as JSON after
        // maskPasswords. The audit entry and the moduleUpdated broadcast happen only after every
        // updateSetting call has returned.
        UserAuditLog.info(userSession, "ModuleUpdated", "Settings of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") updated: " + StringUtil.implode(", ", settings.getNames()), JsonUtil.convertPojoToJsonString(oldSettings.maskPasswords(), null), JsonUtil.convertPojoToJsonString(newSettings.maskPasswords(), null));
        eventManager.broadcast().moduleUpdated(moduleId);

        // Warnings keep the 200 status but carry a JSON map built by
        // FrontendWarningException.asWarningsResponseMap and localized from the headers. Without
        // warnings the reply is an empty 200.
        if(frontendWarnings != null && !frontendWarnings.isEmpty()){
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).entity(FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh)).build();
        }

        return Response.ok().build();
    }

    /**
     * Creates the instance when getModuleInstance finds none; otherwise it updates the instance's
     * settings. The checks run in a fixed sequence: load right, instantiable module, then ID
     * collisions and the create right for a new instance, or the use and write rights for an
     * existing one. Password restoration, the audit baseline, type resolution, validation and the
     * snapshot all happen before anything is changed.
     */
    private Response _setModuleInstanceConfiguration(String moduleId, String moduleInstanceId,
                                                     String instanceType, boolean force,
                                                     List<Setting> settingsList, UserSession userSession,
                                                     HttpHeaders hh, ModuleManager moduleManager,
                                                     EventManager eventManager) throws ModuleNotFoundException,
            ModuleNotInstantiableException, LicenseException, ValidationException, ModuleInstanceCreateException,
            SettingException, ModuleInstanceNotFoundException, ServiceNotFoundException {
        LOGGER.info("setModuleInstanceConfiguration moduleId={}, moduleInstanceId={}, instanceType={}, force={}, settingsList=..., userSession=..., hh=..., moduleManager=..., eventManager=...", moduleId, moduleInstanceId, instanceType, force);

        final Module module = moduleManager.getModuleById(moduleId);
        Settings settings = new SettingsImpl(settingsList);

        if(!userSession.hasLoadModuleRight(module)){
            throw new ModuleNotFoundException(moduleId);
        }
        InstantiableModule instantiableModule;
        if(module instanceof InstantiableModule){
            instantiableModule = (InstantiableModule)module;
        }else{
            throw new ModuleNotInstantiableException(moduleId);
        }

        // A null result from getModuleInstance is what switches this method into create mode for
        // the rest of its body.
        ModuleInstance moduleInstance = instantiableModule
                .getModuleInstance(moduleInstanceId);

        // early check if instance ID is equal to a module ID
        if (moduleInstance == null) {
            final Map<String, Module> allModules = moduleManager.getAllModules();
            for (String idOfModule : allModules.keySet()) {
                // The comparison ignores case, so an instance ID "_CORE" is refused because a
                // module has ID "_core". This check searches the map from getAllModules, whereas
                // the cross-module collision check below walks getLoadedModules.
                if (idOfModule.equalsIgnoreCase(moduleInstanceId)) {
                    throw new ModuleInstanceCreateException("CORE_ERROR_CONFIGURATION_INSTANCE_ID_EQUALS_MODULE_ID",
                            MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
                }
            }
        }

        // Creating needs the create right on the module. This check runs after the module-ID
        // comparison, so an ID equal to a module ID is reported as such even to a user without the
        // create right.
        if(moduleInstance == null && !userSession.hasCreateModuleInstancesRight(instantiableModule)){
            throw new ModuleInstanceCreateException("CORE_ERROR_CONFIGURATION_CREATE_INSTANCE_ACCESS_MISSING", MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId));
        }

        if(moduleInstance == null) {
            // make sure the instance ID is not already used by an instance of another module
            for (Module m : moduleManager.getLoadedModules().values()) {
                // Searches only other instantiable modules among the loaded ones, asking each for
                // an instance with the same ID, so a new instance ID already used by another
                // module is refused. The module's own ID is skipped, compared ignoring case.
                if (m instanceof InstantiableModule && !m.getModuleId().equalsIgnoreCase(moduleId)) {
                    InstantiableModule im = (InstantiableModule) m;
                    if (im.getModuleInstance(moduleInstanceId) != null){
                        throw new ModuleInstanceCreateException("CORE_ERROR_CONFIGURATION_INSTANCE_ID_ALREADY_EXISTS_FOR_OTHER_MODULE",
                                MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId, "otherModuleId", m.getModuleId()));
                    }
                }
            }
        }

        // For an existing instance, a missing use right is reported as not found. The write check
        // that follows aborts on any setting the session may not write, before anything is
        // modified.
        if(moduleInstance != null && !userSession.hasUseModuleInstanceRight(moduleInstance)){
            throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
        }

        if(moduleInstance != null){
            List<String> missingWriteAccess = userSession.checkWriteAccessToSettings(moduleInstance, settings);
            if(!missingWriteAccess.isEmpty()) {
                throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "CORE_ERROR_CONFIGURATION_UPDATE_MODULE_INSTANCE_SETTINGS_NOT_ALLOWED", MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId, "settings", String.join(", ", missingWriteAccess)));
            }
        }

        // existingSettings stays null for a new instance, and that null is what
        // validateModuleInstanceSettings receives. Passwords are restored only for an existing
        // instance, since only then are stored settings available to restore from.
        Settings existingSettings = null;
        if(moduleInstance != null){
            existingSettings = new SettingsImpl(moduleInstance.getConfiguration().getSettings().values());
            settings.unmaskPasswords(existingSettings);
        }

        //Extract settings before the update for audit logging
        Settings oldSettings = (moduleInstance == null ? null : (moduleInstance.getConfiguration().getSettingsByName(settings.getNames())));
        Settings newSettings = new SettingsImpl(settings);

        // A missing instanceType query parameter falls back to the stored type of an existing
        // instance, so validation and the update broadcast carry that type. For a new instance the
        // value stays as passed.
        if (instanceType == null && moduleInstance != null) {
            // if instance exists but no instanceType passed, just use the already existing instance type
            instanceType = moduleInstance.getInstanceType();
        }

        List<FrontendWarningException> frontendWarnings = null;
        // As for modules, force skips validation, and returned warnings do not block the change.
        if(!force) {
            frontendWarnings = moduleManager.validateModuleInstanceSettings(moduleId, moduleInstanceId,
                    instanceType, existingSettings, settings);
        }

        CoreModule coreModule = ((CoreModule)moduleManager.getModuleById("_core"));
        if(coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() && coreModule.isBpcConfigurationIndexBackupNecessary(settings)){
            coreModule.createBpcConfigurationSnapshot(userSession);
        }

        // The builder starts at 200 and becomes 201 only on the create path. It is used only when
        // no warnings were returned.
        Response.ResponseBuilder positiveResponseBuild = Response.ok();
        if (moduleInstance == null) {
            // instance does not exist yet, create it
            final ModuleConfiguration instanceModuleConfiguration = new SimpleModuleConfig(settings);
            moduleInstance = instantiableModule.createModuleInstance(moduleInstanceId, instanceType, instanceModuleConfiguration);
            positiveResponseBuild.status(Response.Status.CREATED);
            // The audit entry, the module's moduleInstanceCreated callback and the broadcast run
            // in this order, and only after createModuleInstance has returned. If creation throws,
            // none of them runs.
            UserAuditLog.info(userSession, "ModuleInstanceCreated", "Module instance '" + getModuleInstanceName(moduleInstance)+ "' (" + moduleInstanceId + ") of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") created");
            instantiableModule.moduleInstanceCreated(moduleInstance);
            eventManager.broadcast().moduleInstanceCreated(moduleId, moduleInstanceId, instanceType);
        } else {
            // Update path: each setting is stamped with the module ID and this instance ID before
            // updateSetting. One audit entry then covers all of them with masked old and new
            // values, followed by the module callback and the moduleInstanceUpdated broadcast.
            for (Setting setting: settings) {
                setting.setModuleId(moduleId);
                setting.setInstanceId(moduleInstanceId);
                moduleInstance.getConfiguration().updateSetting(setting);
            }
            UserAuditLog.info(userSession, "ModuleInstanceUpdated", "Settings of module instance '" + getModuleInstanceName(moduleInstance)+ "' (" + moduleInstanceId + ") of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") updated: " + StringUtil.implode(", ", settings.getNames()), JsonUtil.convertPojoToJsonString(oldSettings.maskPasswords(), null), JsonUtil.convertPojoToJsonString(newSettings.maskPasswords(), null));
            instantiableModule.moduleInstanceUpdated(moduleInstance);
            eventManager.broadcast().moduleInstanceUpdated(moduleId, moduleInstanceId, instanceType);
        }

        // When warnings exist, the reply is 200 with the warnings map, even after a creation,
        // because positiveResponseBuild and its 201 are not used in that branch.
        if(frontendWarnings != null && !frontendWarnings.isEmpty()){
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON).entity(FrontendWarningException.asWarningsResponseMap(frontendWarnings, hh)).build();
        }

        return positiveResponseBuild.build();
    }

    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @POST
    @Path("/{moduleId}")
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Set the module configuration provided in the body.", description =
                    "Set the module configuration provided in the body."
    )
    public Response setModuleConfiguration(@Parameter(description = "the ID of the module to update") final @PathParam("moduleId") String moduleId,
                                           final List<SimpleSettingImpl> simpleSettings,
                                           @Parameter(description = "`true` to skip the settings validation, `false` to perform a validation")
                                           final @QueryParam("force") @DefaultValue("false") boolean force, final @Context UserSession userSession, final @Context HttpHeaders hh){
        LOGGER.info("setModuleConfiguration moduleId={}", moduleId);
        try {
            List<Setting> settings = new ArrayList<>(simpleSettings);
            final ModuleManager moduleManager = moduleManagerTracker.getService();
            EventManager eventManager = eventManagerTracker.getService();
            return this._setModuleConfiguration(moduleId, settings, force, userSession, hh, moduleManager, eventManager);

        } catch (Exception ex) {
            LOGGER.error("Set module configuration failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @POST
    @Path("/{moduleId}/{moduleInstanceId}")
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Set the module instance configuration provided in the body.", description =
                    "Set the module instance configuration provided in the body."
    )
    public Response setModuleInstanceConfiguration(@Parameter(description = "the ID of the related module") final @PathParam("moduleId") String moduleId,
                                                   @Parameter(description = "the ID of the module instance to update") final @PathParam("moduleInstanceId") String moduleInstanceId,
                                                   @Parameter(description = "the type of the module instance. Set to 'noinstance' if types are not supported by the module") final @QueryParam("instanceType") String instanceType,
                                                   @Parameter(description = "`true` to skip the settings validation, `false` to perform a validation") final @QueryParam("force") @DefaultValue("false") boolean force,
                                                   final List<SimpleSettingImpl> simpleSettings, final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("setModuleInstanceConfiguration moduleId={}, moduleInstanceId={}, instanceType={}", moduleId, moduleInstanceId, instanceType);
        try {
            List<Setting> settings = new ArrayList<>(simpleSettings);
            final ModuleManager moduleManager = moduleManagerTracker.getService();
            EventManager eventManager = eventManagerTracker.getService();

            // Only the exact string "noinstance" routes to the module path, where instanceType is
            // ignored. Any other ID goes to the create-or-update path, which receives a null
            // instanceType when the query parameter is absent.
            if("noinstance".equals(moduleInstanceId)){
                return this._setModuleConfiguration(moduleId, settings, force, userSession, hh, moduleManager, eventManager);
            }else{
                return this._setModuleInstanceConfiguration(moduleId, moduleInstanceId, instanceType, force, settings, userSession, hh, moduleManager, eventManager);
            }
        } catch (Exception ex) {
            LOGGER.error("Set module instance configuration failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Path("/{moduleId}/{moduleInstanceId}/settings/{settingName}")
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Delete a single setting from a module instance.",
            description = "Delete a single setting from a module instance. If this instance has a default value for this setting, the default will be restored.")
    public Response deleteModuleSetting(@Parameter(description = "the ID of the related module") final @PathParam("moduleId") String moduleId,
                                        @Parameter(description = "the ID of the related module instance") final @PathParam("moduleInstanceId") String moduleInstanceId,
                                        @Parameter(description = "the name of the setting to delete") final @PathParam("settingName") String settingName,
                                        final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("deleteModuleSetting moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);
        try {
            final ModuleManager moduleManager = moduleManagerTracker.getService();
            Module module = moduleManager.getModuleById(moduleId);
            if(!userSession.hasLoadModuleRight(module)){
                throw new ModuleNotFoundException(moduleId);
            }
            // The target switches from the module to the instance only when the module is
            // instantiable and isNoModuleInstanceId does not classify the path ID as a no-instance
            // ID. For a module that is not instantiable, the setting is removed from the module
            // itself whatever the path says.
            if(module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId)){
                module = ((InstantiableModule)module).getModuleInstanceById(moduleInstanceId);
                if(!userSession.hasUseModuleInstanceRight( (ModuleInstance)module)){
                    throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
                }
            }
            // The setting is read from the current configuration by name, and the write check runs
            // on that stored object, not on anything from the request.
            Setting targetSetting = module.getConfiguration().getSetting(settingName);
            if(!userSession.hasWriteAccessToSetting(module, targetSetting)){
                throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "CORE_ERROR_CONFIGURATION_DELETE_MODULE_INSTANCE_SETTING_NOT_ALLOWED", MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId, "setting", settingName));
            }

            CoreModule coreModule = ((CoreModule)moduleManager.getModuleById("_core"));
            // The backup check gets a one-element list, so the same
            // isBpcConfigurationIndexBackupNecessary used for batches judges this single setting.
            if(coreModule.isBpcConfigurationIndexBackupOnChangesEnabled() &&
                    coreModule.isBpcConfigurationIndexBackupNecessary(Collections.singletonList(targetSetting))){
                coreModule.createBpcConfigurationSnapshot(userSession);
            }

            deleteSetting(userSession, module, targetSetting);

            // Only an instance target triggers the parent's moduleInstanceUpdated callback. A
            // module-level deletion gets only the event broadcast in deleteSetting.
            if(module instanceof ModuleInstance){
                ModuleInstance moduleInstance = (ModuleInstance) module;

                moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
            }

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Delete module setting failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/{moduleId}/{moduleInstanceId}/settings")
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Delete a list of settings from a module instance.",
            description = "Delete a list of settings (provided in the body) from a module instance.")
    public Response deleteModuleSettings(@Parameter(description = "the ID of the module") final @PathParam("moduleId") String moduleId,
                                         @Parameter(description = "the ID of the module instance") final @PathParam("moduleInstanceId") String moduleInstanceId,
                                         final List<SimpleSettingImpl> simpleSettings, final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("deleteModuleSettings moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);
        try {
            List<Setting> settings = new ArrayList<>(simpleSettings);
            final ModuleManager moduleManager = moduleManagerTracker.getService();
            Module module = moduleManager.getModuleById(moduleId);
            if(!userSession.hasLoadModuleRight(module)){
                throw new ModuleNotFoundException(moduleId);
            }
            if(module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId)){
                module = ((InstantiableModule)module).getModuleInstanceById(moduleInstanceId);
                if(!userSession.hasUseModuleInstanceRight( (ModuleInstance)module)){
                    throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
                }
            }
            List<String> missingWriteAccess = userSession.checkWriteAccessToSettings(module, settings);
            if(!missingWriteAccess.isEmpty()){
                throw new SettingException(CoreErrorCode.MODULE_SETTING_NO_ACCESS_RIGHT, "CORE_ERROR_CONFIGURATION_DELETE_MODULE_INSTANCE_SETTINGS_NOT_ALLOWED", MapUtil.mapOf("moduleId", moduleId, "instanceId", moduleInstanceId, "settings", String.join(", ", missingWriteAccess)));
            }

            CoreModule coreModule = ((CoreModule)moduleManager.getModuleById("_core"));
            if(coreModule.isBpcConfigurationIndexBackupOnChangesEnabled()
                    && coreModule.isBpcConfigurationIndexBackupNecessary(settings)){
                coreModule.createBpcConfigurationSnapshot(userSession);
            }

            // Each setting is removed, audited and broadcast separately through deleteSetting. The
            // parent's moduleInstanceUpdated callback then fires once for the whole batch rather
            // than once per setting.
            for (Setting setting: settings) {
                deleteSetting(userSession, module, setting);
            }
            if(module instanceof ModuleInstance){
                ModuleInstance moduleInstance = (ModuleInstance) module;
                moduleInstance.getParentModule().moduleInstanceUpdated(moduleInstance);
            }

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Delete module setting failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Path("/{moduleId}/{moduleInstanceId}")
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")})
    @OperationDescription(summary = "Delete a specific module instance.",
            description = "Delete a specific module instance.")
    public Response deleteModuleInstance(@Parameter(description = "the ID of the related module") final @PathParam("moduleId") String moduleId,
                                         @Parameter(description = "the ID of the module instance to delete") final @PathParam("moduleInstanceId") String moduleInstanceId,
                                         final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("deleteModuleInstance moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);
        try {
            final ModuleManager moduleManager = moduleManagerTracker.getService();
            EventManager eventManager = eventManagerTracker.getService();

            final Module module = moduleManager.getModuleById(moduleId);
            if(!userSession.hasLoadModuleRight(module)){
                throw new ModuleNotFoundException(moduleId);
            }
            InstantiableModule instantiableModule;
            if(module instanceof InstantiableModule){
                instantiableModule = (InstantiableModule)module;
            }else{
                throw new ModuleNotInstantiableException(moduleId);
            }

            final ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);

            if(!userSession.hasUseModuleInstanceRight(moduleInstance)){
                throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
            }
            if(!userSession.hasDeleteModuleInstancesRight(moduleInstance)){
                throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
            }

            CoreModule coreModule = ((CoreModule)moduleManager.getModuleById("_core"));
            // Unlike the settings paths, the snapshot here depends only on backups on change being
            // enabled, with no necessity check, so every instance deletion is snapshotted while
            // that option is on.
            if(coreModule.isBpcConfigurationIndexBackupOnChangesEnabled()){
                coreModule.createBpcConfigurationSnapshot(userSession);
            }

            // The audit text reads the instance name after deleteInstance. getModuleInstanceName
            // returns "" instead of throwing if the configuration can no longer be read. The
            // module callback and the moduleInstanceDeleted broadcast follow the audit entry.
            moduleInstance.deleteInstance();
            UserAuditLog.info(userSession, "ModuleInstanceDeleted", "Module instance '" + getModuleInstanceName(moduleInstance)+ "' (" + moduleInstanceId + ") of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") deleted");
            instantiableModule.moduleInstanceDeleted(moduleInstance);
            eventManager.broadcast().moduleInstanceDeleted(moduleId, moduleInstanceId);

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Delete module instance failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @POST
    @Path("/test/{moduleId}/{moduleInstanceId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Module or module instance not found"),
            @ApiResponse(responseCode = "406", description = "Module cannot have module instances"),
            @ApiResponse(responseCode = "500", description = "Connection test failed"),
            @ApiResponse(responseCode = "501", description = "No suitable connection tester implementation exists")})
    @OperationDescription(summary = "Performs a connection test on a specific module instance.",
            description = "Performs a connection test on a specific module instance.\n" +
    "Additional data to perform can be provided in the POST body as JSON object.\n")
    @ReturnDescription("The error result as JSON, nothing when successful")
    public Response testModuleInstance(
            @Parameter(description = "the ID of the related module")
            final @PathParam("moduleId") String moduleId,
            @Parameter(description = "the ID of the module instance to do the connection test for")
            final @PathParam("moduleInstanceId")String moduleInstanceId,
            final @Context UriInfo uriInfo,
            final @Context UserSession userSession, final @Context HttpHeaders hh,
            final Map<String, Object> testData) {
        LOGGER.info("testModuleInstance moduleId={}, moduleInstanceId={}", moduleId, moduleInstanceId);
        try {
            // The request context reaches the tester inside the body map under three reserved
            // keys, overwriting any client value under those keys. The map leaves this method only
            // through performConnectionTest.
            testData.put("___uriInfo___", uriInfo);
            testData.put("___userSession___", userSession);
            testData.put("___httpHeaders___", hh);

            ModuleManager moduleManager = moduleManagerTracker.getService();
            Module module = moduleManager.getModuleById(moduleId);
            if(!userSession.hasLoadModuleRight(module)){
                throw new ModuleNotFoundException(moduleId);
            }
            InstantiableModule instantiableModule;
            if(module instanceof InstantiableModule){
                instantiableModule = (InstantiableModule)module;
            }else{
                throw new ModuleNotInstantiableException(moduleId);
            }
            ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(moduleInstanceId);
            if(!userSession.hasUseModuleInstanceRight(moduleInstance)){
                throw new ModuleInstanceNotFoundException(moduleId, moduleInstanceId);
            }

            moduleManager.performConnectionTest(moduleInstance, testData);

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Connection testing the module instance failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/jsonschema/{moduleId}/{setting}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                    "* Module not found\n" +
                    "* Module configuration missing\n" +
                    "* Setting not found\n"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Setting without set JSON schema\n" +
                    "* JSON schema set but not found or invalid\n")})
    @OperationDescription(summary = "Get the JSON schema to validate a JSON based module setting.",
            description = "Get the JSON schema to validate a JSON based module setting.")
    @ReturnDescription("The requested data as JSON")
    public Response getJsonSchema(@Parameter(description = "the ID of the module") final @PathParam("moduleId") String moduleId,
                                  @Parameter(description = "the name of the setting") final @PathParam("setting") String settingName,
                                  final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("getJsonSchema moduleId={}, settingName={}", moduleId, settingName);
        try {
            final Module module = moduleManagerTracker.getService().getModuleById(moduleId);
            ModuleConfiguration defaultModuleConfiguration = module.getDefaultConfiguration();
            if(defaultModuleConfiguration == null){
                throw new ModuleConfigurationNotFoundException("CORE_ERROR_CONFIGURATION_DEFAULT_MODULE_CONFIGURATION_NOT_FOUND", MapUtil.mapOf("moduleId", moduleId));
            }
            Setting setting = defaultModuleConfiguration.getSetting(settingName);
            if(setting == null){
                throw new SettingNotFoundException(moduleId, settingName);
            }

            // StringUtil.isNullOrEmpty lets a missing field and an empty name fail with the same
            // error.
            String jsonSchemaFile = setting.getCustomFields().getStringValue("_schema");
            if(StringUtil.isNullOrEmpty(jsonSchemaFile)){
                throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "CORE_ERROR_CONFIGURATION_MODULE_SETTING_JSON_SCHEMA_MISSING", MapUtil.mapOf("moduleId", moduleId, "setting", settingName));
            }

            // The file name is resolved through JsonDefaultsUtil against the module's own bundle.
            // A null result is reported as an invalid setting, carrying the schema name in the
            // error parameters.
            Map<String, Object> jsonSchema = JsonDefaultsUtil.loadJsonFileAsMap(module.getModuleBundle(), jsonSchemaFile);
            if(jsonSchema == null){
                throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "CORE_ERROR_CONFIGURATION_LOAD_MODULE_SETTING_JSON_SCHEMA_FAILED", MapUtil.mapOf("moduleId", moduleId, "setting", settingName, "schema", jsonSchemaFile));
            }

            return Response.ok(jsonSchema).build();
        } catch (Exception ex) {
            LOGGER.error("Getting the requested JSON schema failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Path("/jsonschema/{moduleId}/{instanceType}/{setting}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                    "* Module not found\n" +
                    "* Module is non instantiable\n" +
                    "* Module configuration missing\n" +
                    "* Setting not found\n"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Setting without set JSON schema\n" +
                    "* JSON schema set but not found or invalid\n")})
    @OperationDescription(summary = "Get the JSON schema to validate a JSON based module instance setting.",
            description = "Get the JSON schema to validate a JSON based module instance setting.")
    @ReturnDescription("The requested data as JSON")
    public Response getJsonSchema(@Parameter(description = "the ID of the module") final @PathParam("moduleId") String moduleId,
                                  @Parameter(description = "the instance type. set to 'none' when the module does not support instance types") final @PathParam("instanceType") String instanceType,
                                  @Parameter(description = "the name of the setting") final @PathParam("setting") String settingName,
                                  final @Context UserSession userSession, final @Context HttpHeaders hh) {
        LOGGER.info("getJsonSchema moduleId={}, instanceType={}, settingName={}", moduleId, instanceType, settingName);
        try {
            final Module module = moduleManagerTracker.getService().getModuleById(moduleId);
            if(!(module instanceof InstantiableModule)){
                throw new ModuleNotFoundException(moduleId);
            }
            InstantiableModule instantiableModule = (InstantiableModule)module;

            // The instanceType path value goes straight to getDefaultInstanceConfiguration, and a
            // null result becomes ModuleConfigurationNotFoundException with only the module ID as
            // parameter.
            ModuleConfiguration defaultModuleInstanceConfiguration = instantiableModule.getDefaultInstanceConfiguration(instanceType);
            if(defaultModuleInstanceConfiguration == null){
                throw new ModuleConfigurationNotFoundException("CORE_ERROR_CONFIGURATION_DEFAULT_INSTANCE_CONFIGURATION_NOT_FOUND", MapUtil.mapOf("moduleId", moduleId));
            }
            Setting setting = defaultModuleInstanceConfiguration.getSetting(settingName);
            if(setting == null){
                throw new SettingNotFoundException(moduleId, settingName);
            }

            String jsonSchemaFile = setting.getCustomFields().getStringValue("_schema");
            if(StringUtil.isNullOrEmpty(jsonSchemaFile)){
                throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "CORE_ERROR_CONFIGURATION_INSTANCE_SETTING_JSON_SCHEMA_MISSING", MapUtil.mapOf("moduleId", moduleId, "instanceType", instanceType, "setting", settingName));
            }

            Map<String, Object> jsonSchema = JsonDefaultsUtil.loadJsonFileAsMap(instantiableModule.getModuleBundle(), jsonSchemaFile);
            if(jsonSchema == null){
                throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "CORE_ERROR_CONFIGURATION_LOAD_INSTANCE_SETTING_JSON_SCHEMA_FAILED", MapUtil.mapOf("moduleId", moduleId, "instanceType", instanceType, "setting", settingName, "schema", jsonSchemaFile));
            }

            return Response.ok(jsonSchema).build();
        } catch (Exception ex) {
            LOGGER.error("Getting the requested JSON schema failed.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Removes the setting from the target's configuration first, then writes the audit entry and
     * broadcasts an event. The module or instance variant is chosen by whether the target is a
     * ModuleInstance. The audit records the masked setting as the old value and null as the new
     * value.
     */
    private void deleteSetting(UserSession userSession, Module module, Setting setting) throws SettingException, ServiceNotFoundException {
        LOGGER.debug("deleteSetting");
        String settingName = setting.getName();
        // In the instance branch this value is used as the instance ID in both the audit text and
        // the event, while the parent's ID is fetched separately.
        String moduleId = module.getModuleId();
        module.getConfiguration().removeSetting(setting);
        EventManager eventManager = eventManagerTracker.getService();
        // The logged setting is the object passed in, masked through MaskSensitiveData. For
        // deleteModuleSetting that is the stored setting; for deleteModuleSettings it is the
        // setting taken from the request body.
        if(!(module instanceof ModuleInstance)){
            // no module instance
            UserAuditLog.info(userSession, "ModuleSettingDeleted", "Setting of module '" + module.getModuleName() + "' (" + module.getModuleId() + ") deleted: " + settingName, JsonUtil.convertPojoToJsonString(new MaskSensitiveData().maskSensitiveSettings(Collections.singletonList(setting)), null), null);
            eventManager.broadcast().moduleSettingDeleted(moduleId, settingName);
        }else{
            // The instance event carries the parent ID, the instance ID, the instance type and the
            // setting name, in that order.
            String parentModuleId = ((ModuleInstance)module).getParentModule().getModuleId();
            UserAuditLog.info(userSession, "ModuleInstanceSettingDeleted", "Setting of module instance '" + getModuleInstanceName((ModuleInstance) module)
                    + "' (" + moduleId + ") and module '" + ((ModuleInstance) module).getParentModule().getModuleName() + "' (" + parentModuleId + ") deleted: " + settingName, JsonUtil.convertPojoToJsonString(new MaskSensitiveData().maskSensitiveSettings(Collections.singletonList(setting)), null), null);
            eventManager.broadcast().moduleInstanceSettingDeleted(parentModuleId, moduleId, ((ModuleInstance)module).getInstanceType(), settingName);
        }
    }

    /**
     * Callers use this only inside audit messages, so a failure here shortens the message text
     * instead of aborting the operation that is being logged.
     */
    public static String getModuleInstanceName(ModuleInstance moduleInstance){
        try {
            return getModuleInstanceName(moduleInstance.getConfiguration());
        }catch(Exception ex){
            //just in case that the module instance configuration is not set
            return "";
        }
    }

    /**
     * Reads the value of the "module_name" setting through String.valueOf. If getSetting returns
     * null, the resulting NullPointerException is caught and "" is returned.
     */
    public static String getModuleInstanceName(ModuleConfiguration moduleInstanceConfiguration){
        try {
            return String.valueOf(moduleInstanceConfiguration.getSetting("module_name").getValue());
        }catch(Exception ex){
            return "";
        }
    }

}

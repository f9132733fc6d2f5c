/*
 * Keeps every registered module in two insertion-ordered maps, allModules for lookup and
 * loadedModules for those whose settings loaded, and builds each module's configuration from the
 * configuration index over its defaults. Registration runs loadModule, which splits the stored
 * settings by instance, attaches a property-change listener to each configuration and, for
 * instantiable modules, creates the instances. That listener turns each written setting into
 * events sent through the tracked EventManager. Validation checks submitted settings against the
 * defaults' names and types, and shutdown unregisters every module before closing the event
 * tracker.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceHandler;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.util.MapUtil;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The registry of the modules. Registering a module loads its settings (and those of its
 * instances) from the configuration index over its defaults, stores the defaults that are not
 * stored yet, creates its instances and fires the backend-module-loaded event.
 */
public class ModuleManagerImpl implements ModuleManager {

    private static final Logger LOG = Logger.getLogger(ModuleManagerImpl.class.getName());

    /**
     * Holds every registered module, also one whose load failed, so getModule still finds it;
     * iterating it needs the map's own lock, as getAllModules takes.
     */
    private final Map<String, Module> allModules = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Only modules whose settings loaded; these are the ones that get a maintenance-mode
     * acknowledgement.
     */
    private final Map<String, Module> loadedModules = Collections.synchronizedMap(new LinkedHashMap<>());
    private final OpenSearchService openSearchService;
    private final ModuleConfigurationPersistenceHandler persistenceHandler;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    /**
     * Volatile because setModulesLoaded writes it once while any thread looking up a module may
     * read it.
     */
    private volatile boolean modulesLoaded;

    public ModuleManagerImpl(BundleContext bundleContext, OpenSearchService openSearchService) {
        this.openSearchService = openSearchService;
        this.persistenceHandler = new ModuleConfigurationPersistenceHandler(openSearchService, BpcIndicesMigrator.BPC_CONFIGURATION_INDEX);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    /**
     * Makes sure the configuration index exists.
     */
    public void start() throws IndexMigrationException {
        // loadModule reads every module's stored settings from this index, so start is meant to
        // run before any registerModule call.
        new BpcIndicesMigrator(openSearchService).migrateBpcConfigurationIndex();
    }

    /**
     * The program's own modules are loaded: a module that is not there now does not exist.
     */
    public void setModulesLoaded() {
        // getModuleById passes the negation of this flag to ModuleNotFoundException: true for a
        // module missing before this call, false after it.
        modulesLoaded = true;
    }

    public void registerModule(Module module, Bundle bundle) {
        LOG.info("registerModule " + module.getModuleId());
        // The bundle is set before loading because defaults are read from it, as CoreModule's
        // getDefaultConfiguration does through getModuleBundle.
        if (module instanceof AbstractModule) {
            ((AbstractModule) module).setModuleBundle(bundle);
        }
        // findable once its settings are loaded
        try {
            loadModule(module);
            allModules.put(module.getModuleId(), module);
            loadedModules.put(module.getModuleId(), module);
            // The loaded event goes out only after both maps hold the module, so its receivers can
            // already find it by id.
            fireModuleEvent(EventManager.TOPIC_BACKEND_MODULE_LOADED, module);
        } catch (Exception ex) {
            // A module whose load threw stays in allModules but not in loadedModules: it can be
            // looked up, yet gets no loaded event and no maintenance-mode acknowledgement.
            allModules.put(module.getModuleId(), module);
            LOG.log(Level.SEVERE, "Failed to load the module " + module.getModuleId(), ex);
        }
    }

    public void unregisterModule(Module module) {
        // Both maps drop the module before destroy, so no lookup returns a module that is being
        // torn down.
        allModules.remove(module.getModuleId());
        loadedModules.remove(module.getModuleId());
        if (module instanceof AbstractModule) {
            ((AbstractModule) module).destroy();
        }
    }

    private void loadModule(Module module) throws Exception {
        // The settings of the module itself and of all its instances arrive in one list and are
        // split by instance id below.
        List<Setting> stored = persistenceHandler.readSettingsOfModule(module.getModuleId());
        Map<String, List<Setting>> storedByInstance = new LinkedHashMap<>();
        for (Setting setting : stored) {
            storedByInstance.computeIfAbsent(setting.getInstanceId(), id -> new ArrayList<>()).add(setting);
        }
        // Module-level settings sit under NO_MODULE_INSTANCE_ID; with none stored yet the
        // configuration starts from the defaults alone.
        List<Setting> moduleSettings = storedByInstance.getOrDefault(ModuleConfiguration.NO_MODULE_INSTANCE_ID, List.of());
        ModuleConfigurationImpl configuration = new ModuleConfigurationImpl(persistenceHandler, module.getModuleId(),
                null, null, module.getDefaultConfiguration(), moduleSettings);
        // The names already stored are passed so that storeMissing writes only the defaults the
        // index lacks and leaves stored values in place.
        configuration.storeMissing(names(moduleSettings));
        // The listener is attached before the module receives the configuration, so every later
        // write is already reported.
        listen(module, configuration);
        if (module instanceof AbstractModule) {
            ((AbstractModule) module).setConfiguration(configuration);
        }
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            for (Map.Entry<String, List<Setting>> instance : storedByInstance.entrySet()) {
                // The module-level group was handled above; every other key stands for one
                // instance.
                if (!ModuleConfiguration.isNoModuleInstanceId(instance.getKey())) {
                    // Each group was created by computeIfAbsent together with the setting being
                    // added, so it holds at least one setting and get(0) cannot fail.
                    String instanceType = instance.getValue().get(0).getInstanceType();
                    ModuleConfigurationImpl instanceConfiguration = new ModuleConfigurationImpl(persistenceHandler, module.getModuleId(),
                            instance.getKey(), instanceType, instantiableModule.getDefaultInstanceConfiguration(instanceType), instance.getValue());
                    instanceConfiguration.storeMissing(names(instance.getValue()));
                    listen(module, instanceConfiguration);
                    // reloadAllModules destroys the instances before calling loadModule again, so
                    // an id is not given a second instance.
                    instantiableModule.createModuleInstance(instance.getKey(), instanceType, instanceConfiguration);
                }
            }
        }
    }

    /**
     * Stores the settings of a new instance over the defaults of its type.
     */
    public ModuleConfigurationImpl createInstanceConfiguration(InstantiableModule module, String instanceId, String instanceType,
                                                                                ModuleConfiguration submitted) throws SettingException {
        List<Setting> given = new ArrayList<>();
        // Without a submitted configuration the new instance starts from its type's defaults
        // alone.
        if (submitted != null) {
            given.addAll(submitted.getSettings().values());
        }
        ModuleConfigurationImpl configuration = new ModuleConfigurationImpl(persistenceHandler, module.getModuleId(), instanceId,
                instanceType, module.getDefaultInstanceConfiguration(instanceType), given);
        // An empty set counts no setting as stored, so storeMissing treats every setting of the
        // new instance as missing.
        configuration.storeMissing(Set.of());
        listen(module, configuration);
        return configuration;
    }

    public void deleteInstanceSettings(String moduleId, String instanceId) throws SettingException {
        persistenceHandler.deleteInstanceSettings(moduleId, instanceId);
    }

    private static Set<String> names(List<Setting> settings) {
        Set<String> names = new HashSet<>();
        for (Setting setting : settings) {
            names.add(setting.getName());
        }
        return names;
    }

    /**
     * A written setting is told to its module and fired as a setting-updated event; a change of the
     * core's maintenance mode is told to each loaded module (maintenance-mode-acknowledge event).
     */
    private void listen(Module module, ModuleConfigurationImpl configuration) {
        // Both loadModule and createInstanceConfiguration call this, so each instance
        // configuration reports to its parent module as well.
        configuration.addPropertyChangeListener(evt -> {
            // The module handles the change before the setting-updated event is fired.
            if (module instanceof AbstractModule) {
                ((AbstractModule) module).propertyChange(evt);
            }
            fireSettingUpdated(configuration, evt);
            // Only the core module's maintenance flag fans out: one acknowledge event per loaded
            // module, each with that module's id and the flag read back from CoreModule.
            if (module instanceof CoreModule && "maintenanceMode_enabled".equals(evt.getPropertyName())) {
                for (String moduleId : getLoadedModules().keySet()) {
                    Hashtable<String, Object> properties = new Hashtable<>();
                    properties.put("moduleId", moduleId);
                    properties.put("enabled", ((CoreModule) module).isMaintenanceModeEnabled());
                    fireEvent(EventManager.TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE, properties);
                }
            }
        });
    }

    private void fireSettingUpdated(ModuleConfigurationImpl configuration, PropertyChangeEvent evt) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("moduleId", configuration.getModuleId());
        // Hashtable rejects null values, so a module-level configuration's null instance id is
        // sent as NO_MODULE_INSTANCE_ID.
        properties.put("instanceId", configuration.getInstanceId() == null ? ModuleConfiguration.NO_MODULE_INSTANCE_ID : configuration.getInstanceId());
        properties.put("settingName", evt.getPropertyName());
        Setting setting = configuration.getSetting(evt.getPropertyName());
        // A setting that cannot be found leaves the key out for the same reason.
        if (setting != null) {
            properties.put("setting", setting);
        }
        fireEvent(EventManager.TOPIC_SETTING_UPDATED, properties);
    }

    private void fireModuleEvent(String topic, Module module) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("module", module);
        properties.put("moduleId", module.getModuleId());
        fireEvent(topic, properties);
    }

    private void fireEvent(String topic, Hashtable<String, Object> properties) {
        try {
            // Hashtable extends Dictionary, so the cast only picks the type the EventManager
            // takes.
            eventManagerTracker.getService().fireEvent(topic, (Dictionary<String, Object>) properties);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to fire the event " + topic, ex);
        }
    }

    @Override
    public Module getModuleById(String moduleId) throws ModuleNotFoundException {
        Module module = getModule(moduleId);
        if (module == null) {
            throw new ModuleNotFoundException(moduleId, !modulesLoaded);
        }
        return module;
    }

    @Override
    public Module getModule(String moduleId) {
        // A null id gives null without a lookup.
        return moduleId == null ? null : allModules.get(moduleId);
    }

    @Override
    public Map<String, Module> getLoadedModules() {
        // Copying iterates the map, which a Collections.synchronizedMap needs done under the map's
        // own lock; callers get a snapshot they may iterate while modules register.
        synchronized (loadedModules) {
            return new LinkedHashMap<>(loadedModules);
        }
    }

    @Override
    public Map<String, Module> getAllModules() {
        // The same snapshot rule as in getLoadedModules.
        synchronized (allModules) {
            return new LinkedHashMap<>(allModules);
        }
    }

    @Override
    public <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException {
        // Modules are checked in registration order, so when several match, the earliest
        // registered wins; a module whose load failed is a candidate too.
        for (Module module : getAllModules().values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        throw new ModuleNotFoundException(moduleClass.getName());
    }

    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existing, Settings submitted)
            throws ModuleNotFoundException, ValidationException {
        // existing is not consulted: only the names and types of the submitted settings are
        // checked, and the returned list is always empty.
        Module module = getModuleById(moduleId);
        validate(moduleId, module.getDefaultConfiguration(), submitted);
        return new ArrayList<>();
    }

    /**
     * Besides the checks of each setting, the instance type must be one of the module's types (when
     * it has types); a name (setting module_name) that another instance of the module has gives a
     * warning, since instances are also found by name.
     */
    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String instanceId, String instanceType,
                                                                                                Settings existing, Settings submitted)
            throws ModuleNotFoundException, ValidationException {
        Module module = getModuleById(moduleId);
        if (!(module instanceof InstantiableModule)) {
            throw new ValidationException(BpcErrorCode.MODULE_NOT_INSTANTIABLE, "The module '${moduleId}' has no instances.", MapUtil.mapOf("moduleId", moduleId));
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        String[] instanceTypes = instantiableModule.getSupportedInstanceTypes();
        // A module returning null types accepts any instanceType; otherwise it must be listed,
        // e.g. types {"a", "b"} reject "c" with the message naming "a, b".
        if (instanceTypes != null && !Arrays.asList(instanceTypes).contains(instanceType)) {
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "The module '${moduleId}' has the instance types ${instanceTypes}.",
                    MapUtil.mapOf("moduleId", moduleId, "instanceTypes", String.join(", ", instanceTypes)));
        }
        validate(moduleId, instantiableModule.getDefaultInstanceConfiguration(instanceType), submitted);
        List<FrontendWarningException> warnings = new ArrayList<>();
        for (Setting setting : submitted) {
            // Only a non-empty string name is compared; the instance whose getModuleId equals
            // instanceId is skipped, and each other instance with the same name adds one warning
            // without rejecting the input.
            if ("module_name".equals(setting.getName()) && setting.getValue() instanceof String && !((String) setting.getValue()).isEmpty()) {
                for (ModuleInstance other : instantiableModule.getModuleInstances().values()) {
                    if (!other.getModuleId().equals(instanceId) && setting.getValue().equals(other.getModuleName())) {
                        warnings.add(new FrontendWarningException("The instance '${otherInstanceId}' of the module '${moduleId}' has the name '${name}' too.",
                                MapUtil.mapOf("moduleId", moduleId, "otherInstanceId", other.getModuleId(), "name", setting.getValue())));
                    }
                }
            }
        }
        return warnings;
    }

    /**
     * Every submitted setting must be one the module's defaults name, with a value of its type (or
     * none).
     */
    private static void validate(String moduleId, ModuleConfiguration defaults, Settings submitted) throws ValidationException {
        for (Setting setting : submitted) {
            // Without defaults every submitted setting is rejected, since none has a default to
            // match.
            Setting defaultSetting = defaults == null ? null : defaults.getSetting(setting.getName());
            if (defaultSetting == null) {
                throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "The module '${moduleId}' has no setting '${settingName}'.",
                        MapUtil.mapOf("moduleId", moduleId, "settingName", setting.getName()));
            }
            // A null value passes every type check.
            if (!isOfType(defaultSetting.getType(), setting.getValue())) {
                throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "The setting '${settingName}' of the module '${moduleId}' needs a value of the type ${type}.",
                        MapUtil.mapOf("moduleId", moduleId, "settingName", setting.getName(), "type", defaultSetting.getType()));
            }
        }
    }

    private static boolean isOfType(String type, Object value) {
        // A missing type or value passes, as does a type not listed below; e.g. a setting of type
        // "number" accepts 3 or 2.5 but rejects "3".
        if (value == null || type == null) {
            return true;
        }
        switch (type) {
            case "string":
            // Password settings hold strings just like plain ones.
            case SettingsImpl.PASSWORD_TYPE:
                return value instanceof String;
            case "boolean":
                return value instanceof Boolean;
            case "number":
                return value instanceof Number;
            case "object":
                return value instanceof Map;
            case "list":
                return value instanceof List;
            default:
                return true;
        }
    }

    /**
     * The test of the instance's module, when the module is a {@link ConnectionTester}.
     */
    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws Exception {
        InstantiableModule module = moduleInstance.getParentModule();
        // The parent module runs the test, not the instance; a parent that is no ConnectionTester
        // gives CONNECTION_TEST_NOT_SUPPORTED.
        if (!(module instanceof ConnectionTester)) {
            throw new SystemException(BpcErrorCode.CONNECTION_TEST_NOT_SUPPORTED, "The module '${moduleId}' offers no connection test.",
                    MapUtil.mapOf("moduleId", module.getModuleId()));
        }
        ((ConnectionTester) module).performConnectionTest(moduleInstance, testData);
    }

    /**
     * Loads every module's settings again and fires the backend-module-reloaded events.
     */
    @Override
    public void reloadAllModules() throws SettingException {
        // The loop walks a snapshot, so a module registered meanwhile is not reloaded.
        for (Module module : getAllModules().values()) {
            try {
                // Instances are destroyed first because loadModule creates them again from the
                // stored settings.
                if (module instanceof de.solnotor.bpc.module.AbstractInstantiableModule) {
                    ((de.solnotor.bpc.module.AbstractInstantiableModule) module).destroyModuleInstances();
                }
                loadModule(module);
                fireModuleEvent(EventManager.TOPIC_BACKEND_MODULE_RELOADED, module);
            } catch (Exception ex) {
                // The first module that fails ends the reload; modules after it in registration
                // order keep their current settings and get no reloaded event.
                throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to reload the module '${moduleId}'.",
                        MapUtil.mapOf("moduleId", module.getModuleId()), ex);
            }
        }
    }

    public void shutdown() {
        // Walking the snapshot lets unregisterModule remove entries from allModules without
        // disturbing the loop.
        for (Module module : getAllModules().values()) {
            unregisterModule(module);
        }
        eventManagerTracker.close();
    }
}

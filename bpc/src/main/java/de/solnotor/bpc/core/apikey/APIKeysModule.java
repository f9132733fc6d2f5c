/*
 * Provides the "apikeys" module, turning the list stored in its "apiKeys" setting into APIKey
 * objects and keeping an APIKeysChecker running while the module has a configuration. The checker
 * starts on the first setConfiguration made with a bundle present and stops in destroy. getAPIKeys
 * rebuilds the keys from the current configuration on every call, so changed settings take effect
 * without a restart.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The module "apikeys": its setting "apiKeys" holds the keys, each an object with "key", "name",
 * "description", "issuedOn", "issuedFor", "issuedBy", "expiresOn" (ISO date-times) and the lists
 * "organisations", "roles", "rights".
 */
public class APIKeysModule extends AbstractModule {

    public static final String MODULE_ID = "apikeys";

    private APIKeysChecker apiKeysChecker;

    public APIKeysModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    /**
     * The keys' expiry is checked from the moment the module's settings are loaded.
     */
    @Override
    public void setConfiguration(ModuleConfiguration configuration) {
        super.setConfiguration(configuration);
        // Repeated configuration updates do not start a second checker. Without a bundle none
        // starts, and a later call with a bundle starts one.
        if (apiKeysChecker == null && getModuleBundle() != null) {
            apiKeysChecker = new APIKeysChecker(getModuleBundle().getBundleContext(), this);
            apiKeysChecker.startChecker();
        }
    }

    @Override
    public void destroy() {
        if (apiKeysChecker != null) {
            apiKeysChecker.stopChecker();
            // Clearing the field lets a later setConfiguration start a fresh checker.
            apiKeysChecker = null;
        }
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "API keys";
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/apikeys/default_module_settings.json")
                .build();
    }

    @SuppressWarnings("unchecked")
    public APIKeys getAPIKeys() {
        List<APIKey> apiKeys = new ArrayList<>();
        // A missing setting, or a value that is not a list, yields an empty APIKeys. Entries that
        // are not maps are skipped.
        Object value = getConfiguration().getSetting("apiKeys") == null ? null : getConfiguration().getSetting("apiKeys").getValue();
        if (value instanceof List) {
            for (Object entry : (List<Object>) value) {
                if (entry instanceof Map) {
                    Map<String, Object> key = (Map<String, Object>) entry;
                    apiKeys.add(new APIKey(text(key, "key"), text(key, "name"), text(key, "description"), text(key, "issuedOn"),
                            text(key, "issuedFor"), text(key, "issuedBy"), text(key, "expiresOn"),
                            set(key, "organisations", OrganisationFactory::getOrganisation), set(key, "roles", RolesFactory::getRole),
                            set(key, "rights", RightFactory::getRight)));
                }
            }
        }
        return new APIKeys(apiKeys);
    }

    private static String text(Map<String, Object> key, String field) {
        Object value = key.get(field);
        // Absent fields give null and other types give their toString, e.g. a number 5 becomes
        // "5".
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> Set<T> set(Map<String, Object> key, String field, Function<String, T> factory) {
        Set<T> result = new HashSet<>();
        Object value = key.get(field);
        // An absent or non-list field gives an empty set, never null. A null element reaches the
        // factory as the text "null", and equal results collapse into one.
        if (value instanceof List) {
            for (Object name : (List<Object>) value) {
                result.add(factory.apply(String.valueOf(name)));
            }
        }
        return result;
    }
}

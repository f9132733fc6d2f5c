/*
 * The constructor does all the work. It builds the metadata only when embedMetadata is set. It
 * then walks the loaded modules and wraps each one the session may load in a
 * UserSessionBasedModuleConfigImpl, passing the remaining flags on unchanged. The getters return
 * the built values, and under NON_NULL a null metadata is left out of the JSON.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole configuration as the user may see it: every loaded module the user may load (see
 * {@link UserSessionBasedModuleConfigImpl}) and, as asked, the metadata: the current model version
 * and the configuration index.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserSessionBasedGlobalConfigImpl implements GlobalConfig {

    private final Map<String, Object> metadata;
    private final List<UserSessionBasedModuleConfigImpl> modules = new ArrayList<>();

    public UserSessionBasedGlobalConfigImpl(ModuleManager moduleManager, BpcIndexInfo fromIndex, UserSession userSession,
                                                    boolean embedInstances, boolean embedInstancesCompact, boolean onlyMandatoryForFrontend,
                                                    boolean embedMetadata, boolean embedIndexInfo, boolean embedDefaultConfigurations,
                                                    boolean embedStorageServiceData) {
        // The model version is always the migrator's current constant, never one read from the
        // index. fromIndex is added only when both flags are set: embedMetadata false with
        // embedIndexInfo true gives no metadata at all.
        this.metadata = embedMetadata ? SettingsBasedConfigImpl.metadata(BpcIndicesMigrator.BPC_CONFIGURATION_MODEL_VERSION,
                embedIndexInfo ? fromIndex : null) : null;
        for (Module module : moduleManager.getLoadedModules().values()) {
            // Modules without the load right are left out entirely rather than returned empty.
            if (userSession.hasLoadModuleRight(module)) {
                modules.add(new UserSessionBasedModuleConfigImpl(module, userSession, embedInstances, embedInstancesCompact,
                        onlyMandatoryForFrontend, embedDefaultConfigurations, embedStorageServiceData));
            }
        }
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public List<UserSessionBasedModuleConfigImpl> getModules() {
        return modules;
    }
}

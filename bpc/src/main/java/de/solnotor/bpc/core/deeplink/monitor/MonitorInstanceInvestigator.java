/*
 * Finds the IDs of instances of the "monitor" module whose configuration points at the given index
 * or index pair. The module is fetched from the ModuleManager on every call and cast to
 * InstantiableModule. Each AbstractModuleInstance is checked by its data_index and
 * data_historyIndex settings. A single name must equal data_index. Two names must cover both
 * settings, in either order. Each call returns a new set, which is empty when nothing matches.
 */
package de.solnotor.bpc.core.deeplink.monitor;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

public class MonitorInstanceInvestigator {

    private static final Logger LOG = Logger.getLogger(MonitorInstanceInvestigator.class.getName());

    /**
     * Read as the parent index of a monitor instance; a one-name query matches only against this.
     */
    private static final String SETTING_DATA_INDEX = "data_index";
    /**
     * Read as the child index; it is only considered when two names are given.
     */
    private static final String SETTING_DATA_HISTORY_INDEX = "data_historyIndex";

    private final ModuleManager moduleManager;

    public MonitorInstanceInvestigator(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    private de.solnotor.bpc.api.Module getMonitorModule() throws ModuleNotFoundException {
        return moduleManager.getModuleById("monitor");
    }

    public Set<String> getIDsOfMonitorInstancesUsingThisOpenSearchIndex(String indexName) throws ModuleNotFoundException {
        LOG.fine("getIDsOfMonitorInstancesUsingThisOpenSearchIndex indexName=" + indexName);
        // Set.of rejects a null element with a NullPointerException, so a null name fails before
        // the lookup.
        return getIDsOfMonitorInstancesUsingThisOpenSearchIndices(Set.of(indexName));
    }

    public Set<String> getIDsOfMonitorInstancesUsingThisOpenSearchIndices(Set<String> indexNames) throws ModuleNotFoundException {
        LOG.fine("getIDsOfMonitorInstancesUsingThisOpenSearchIndices indexNames=" + indexNames);
        Objects.requireNonNull(indexNames, "'indexNames' must not be null");
        if (indexNames.isEmpty()) {
            throw new IllegalArgumentException("No index names given");
        }
        // Only one or two names are accepted; the matching below has a rule for each of those
        // sizes only.
        if (indexNames.size() > 2) {
            throw new IllegalArgumentException("Too many index names given");
        }

        Set<String> moduleInstanceIds = new HashSet<>();

        // If the module registered as "monitor" is not an InstantiableModule, this cast throws
        // ClassCastException.
        InstantiableModule monitorModule = (InstantiableModule) getMonitorModule();

        Collection<ModuleInstance> moduleInstances = monitorModule.getModuleInstances().values();
        for (ModuleInstance moduleInstance : moduleInstances) {
            // Instances of other types are skipped without being reported.
            if (moduleInstance instanceof AbstractModuleInstance) {
                AbstractModuleInstance monitorModuleInstance = (AbstractModuleInstance) moduleInstance;
                ModuleConfiguration moduleInstanceConfiguration = monitorModuleInstance.getConfiguration();
                // Both settings are read with "" passed as the default.
                String parentIndexName = moduleInstanceConfiguration.getSettingValue(SETTING_DATA_INDEX).asString("");
                String childIndexName = moduleInstanceConfiguration.getSettingValue(SETTING_DATA_HISTORY_INDEX).asString("");
                if (indexNames.size() == 1) {
                    if (indexNames.contains(parentIndexName)) {
                        // The module ID serves as the instance ID; the HashSet drops duplicates.
                        moduleInstanceIds.add(monitorModuleInstance.getModuleId());
                    }
                } else if (indexNames.size() == 2) {
                    // Order does not matter: {"orders","orders-history"} matches data_index
                    // "orders" with data_historyIndex "orders-history" and also the reverse
                    // assignment.
                    if (indexNames.contains(parentIndexName) && indexNames.contains(childIndexName)) {
                        moduleInstanceIds.add(monitorModuleInstance.getModuleId());
                    }
                }
            }
        }

        return moduleInstanceIds;
    }

}

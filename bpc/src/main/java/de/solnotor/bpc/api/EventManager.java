package de.solnotor.bpc.api;

import java.util.Dictionary;
import java.util.Map;

/**
 * Fires BPC events through the OSGi EventAdmin. Every BPC topic starts with {@link #TOPIC_PREFIX}.
 */
public interface EventManager {

    String TOPIC_PREFIX = "de/solnotor/bpc/";

    /** A module's settings were loaded; properties "module" (the {@link Module}) and "moduleId". */
    String TOPIC_BACKEND_MODULE_LOADED = "de/solnotor/bpc/core/backendModuleLoaded";
    /** A module's settings were loaded again; properties as for {@link #TOPIC_BACKEND_MODULE_LOADED}. */
    String TOPIC_BACKEND_MODULE_RELOADED = "de/solnotor/bpc/core/backendModuleReloaded";
    /** A module's settings were written; property "moduleId". */
    String TOPIC_MODULE_UPDATED = "de/solnotor/bpc/core/module/updated";
    /** One setting was written or deleted; properties "moduleId", "instanceId", "settingName", "setting" (the {@link Setting}, absent on delete). */
    String TOPIC_SETTING_UPDATED = "de/solnotor/bpc/core/module/settingUpdated";
    /** A module instance was created, updated or deleted; properties "moduleId", "instanceId", "instanceType". */
    String TOPIC_MODULE_INSTANCE_CREATED = "de/solnotor/bpc/core/module/instanceCreated";
    String TOPIC_MODULE_INSTANCE_UPDATED = "de/solnotor/bpc/core/module/instanceUpdated";
    String TOPIC_MODULE_INSTANCE_DELETED = "de/solnotor/bpc/core/module/instanceDeleted";
    /** The maintenance mode of a module changed; properties "moduleId", "enabled". */
    String TOPIC_MAINTENANCE_MODE_ACKNOWLEDGE = "de/solnotor/bpc/core/maintenanceMode/acknowledge";
    /** The server mode changed; properties "serverMode", "thisServerUUID", "masterServerUUID". */
    String TOPIC_SERVER_MODE_CHANGED = "de/solnotor/bpc/core/serverModeChanged";
    /** Events of the OpenSearch BPC plugin. */
    String TOPIC_OPENSEARCH_PLUGIN = "de/solnotor/bpc/opensearch/plugin/*";

    void fireEvent(String topic, String propertyKey, Object propertyValue);

    void fireEvent(String topic, Dictionary<String, Object> properties);

    void fireEvent(String topic, Map properties);

    /**
     * The events that tell every listener (and the browsers) that module settings changed.
     */
    Broadcaster broadcast();

    interface Broadcaster {

        void moduleUpdated(String moduleId);

        void moduleInstanceCreated(String moduleId, String instanceId, String instanceType);

        void moduleInstanceUpdated(String moduleId, String instanceId, String instanceType);

        void moduleInstanceDeleted(String moduleId, String instanceId);

        void moduleSettingDeleted(String moduleId, String settingName);

        void moduleInstanceSettingDeleted(String parentModuleId, String instanceId, String instanceType, String settingName);
    }
}

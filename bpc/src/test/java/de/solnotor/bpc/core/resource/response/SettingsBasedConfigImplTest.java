/*
 * Checks how SettingsBasedConfigImpl turns a flat list of settings into JSON through Jackson.
 * Settings without an instance id stay on their module, settings with one go into an entry of that
 * module's instances list, and the model version given to the constructor appears under metadata.
 */
package de.solnotor.bpc.core.resource.response;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsBasedConfigImplTest {

    @Test
    void settingsAreGroupedByModuleAndInstance() {
        // A dynamic proxy that answers every call with null gives the config a module manager
        // without any real modules.
        ModuleManager noModules = (ModuleManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ModuleManager.class },
                (proxy, method, args) -> null);
        SettingsBasedConfigImpl config = new SettingsBasedConfigImpl(noModules, null, 3, new SettingsImpl(List.of(
                new SimpleSettingImpl(true, "module_restrictInstanceAccess", "boolean", "monitor"),
                new SimpleSettingImpl("Orders", "module_name", "string", "monitor", "m1"),
                new SimpleSettingImpl("orders", "data_index", "string", "monitor", "m1"),
                new SimpleSettingImpl("BPC", "login_title", "string", "_core"))));
        JsonNode json = new ObjectMapper().valueToTree(config);
        assertEquals("{\"modelVersion\":3}", json.get("metadata").toString());
        JsonNode monitor = json.get("modules").get(0);
        assertEquals("monitor", monitor.get("moduleName").asText());
        // Of monitor's three settings only the one made without an instance id counts here; the
        // two of m1 are counted under the instance.
        assertEquals(1, monitor.get("settings").size());
        assertEquals("m1", monitor.get("instances").get(0).get("moduleId").asText());
        assertEquals(2, monitor.get("instances").get(0).get("settings").size());
        assertEquals("_core", json.get("modules").get(1).get("moduleId").asText());
    }
}

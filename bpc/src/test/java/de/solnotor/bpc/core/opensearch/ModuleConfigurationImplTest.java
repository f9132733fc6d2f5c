/*
 * Tests how a module configuration combines default settings read from a file with stored
 * settings, and how updates and removals reach change listeners and the store. The Store subclass
 * records the ids of settings written or deleted instead of persisting them. Two further tests
 * cover the JSON round trip of one setting, where custom fields are written flat beside the own
 * fields, and masking password values for output and restoring them from the existing settings on
 * input.
 */
package de.solnotor.bpc.core.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModuleConfigurationImplTest {

    /** Keeps what would be written to the configuration index. */
    static class Store extends ModuleConfigurationPersistenceHandler {
        /**
         * Ids in the order the configuration wrote or deleted them; the test reads the lists
         * directly.
         */
        final List<String> written = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();

        Store() {
            // The first argument is null; the overrides below keep writes and deletes from
            // reaching it.
            super(null, "bpc-configuration");
        }

        @Override
        public void writeSetting(Setting setting) {
            written.add(setting.getId());
        }

        @Override
        public void deleteSetting(Setting setting) {
            deleted.add(setting.getId());
        }
    }

    private static SimpleSettingImpl setting(String json) throws Exception {
        return new ObjectMapper().readValue(json, SimpleSettingImpl.class);
    }

    @Test
    void storedValuesKeepTheTypeAndCustomFieldsOfTheirDefaultsAndRemovingFallsBack() throws Exception {
        Store store = new Store();
        // The stored login_title claims the type number, while its default in the file gives a
        // different type.
        ModuleConfigurationImpl configuration = new ModuleConfigurationImpl(store, "_core", null, null,
                ModuleConfigurationBuilder.newInstance().withModuleId("_core")
                        .addSortableGroupedSettingsFromFile(null, "defaults/core/default_module_settings.json").build(),
                List.of(setting("{\"name\":\"login_title\",\"type\":\"number\",\"value\":\"Stored\",\"moduleId\":\"_core\"}")));
        // The stored value wins, while the type and the _group custom field come from the default.
        assertEquals("Stored", configuration.getSettingValue("login_title").asString(null));
        assertEquals("string", configuration.getSetting("login_title").getType());
        assertEquals("login", configuration.getSetting("login_title").getCustomFields().getStringValue("_group"));

        // After this call bpcBaseUrl, a default without a stored setting, has been written, and
        // login_title, which has a stored value, has not; ids take the form module, noinstance,
        // name.
        configuration.storeMissing(List.of("login_title"));
        assertTrue(store.written.contains("_core_noinstance_bpcBaseUrl"));
        assertTrue(!store.written.contains("_core_noinstance_login_title"));

        List<String> changed = new ArrayList<>();
        // Records each change as name=new value, in the order the changes are fired.
        configuration.addPropertyChangeListener(evt -> changed.add(evt.getPropertyName() + "=" + evt.getNewValue()));
        // The update carries only a name, a value and a custom field; the type from before is kept
        // and the new field _extra is added.
        configuration.updateSetting(setting("{\"name\":\"login_title\",\"value\":\"New\",\"_extra\":1}"));
        assertEquals("New", configuration.getSettingValue("login_title").asString(null));
        // The JSON number 1 reads back as the integer 1.
        assertEquals(1, configuration.getSetting("login_title").getCustomFields().getObjectValue("_extra", null));
        // Removing the stored setting falls back to the default value BPC, fires a second change
        // and deletes the stored id.
        configuration.removeSetting(configuration.getSetting("login_title"));
        assertEquals("BPC", configuration.getSettingValue("login_title").asString(null));
        assertEquals(List.of("login_title=New", "login_title=BPC"), changed);
        assertEquals(List.of("_core_noinstance_login_title"), store.deleted);
    }

    @Test
    void settingJsonRoundTripKeepsCustomFieldsBesideTheOwnFields() throws Exception {
        // Every own field is set, plus _schema at the top level and _group inside a customFields
        // object.
        SimpleSettingImpl original = setting("{\"name\":\"n\",\"type\":\"t\",\"value\":{\"a\":[1,2]},\"moduleId\":\"m\","
                + "\"instanceId\":\"i\",\"instanceType\":\"x\",\"_schema\":\"s.json\",\"customFields\":{\"_group\":\"g\"}}");
        String json = new String(original.toJsonAsBytes());
        // The output has _schema and _group as top-level fields and no customFields wrapper, so
        // custom fields are written flat.
        assertTrue(json.contains("\"_schema\":\"s.json\"") && json.contains("\"_group\":\"g\"") && !json.contains("customFields"), json);
        SimpleSettingImpl copy = setting(json);
        // Reading the flat form back gives an equal setting, so both the nested and the flat form
        // are accepted on input.
        assertEquals(original, copy);
        // The id joins module, instance and name with underscores.
        assertEquals("m_i_n", copy.getId());
    }

    @Test
    void passwordsAreMaskedOnTheWayOutAndTakenFromTheExistingSettingsOnTheWayIn() throws Exception {
        Settings existing = new SettingsImpl(List.of(setting("{\"name\":\"password\",\"type\":\"password\",\"value\":\"secret\"}"),
                setting("{\"name\":\"url\",\"type\":\"string\",\"value\":\"u\"}")));
        // The masked list replaces the password value with the mask and leaves other values as
        // they are; the original keeps its value.
        Settings masked = existing.maskPasswords();
        assertEquals(SettingsImpl.PASSWORD_MASK, masked.asList().get(0).getValue());
        assertEquals("u", masked.asList().get(1).getValue());
        assertEquals("secret", existing.asList().get(0).getValue());

        // A submitted masked value is replaced by the existing password, while a changed value is
        // kept.
        Settings submitted = new SettingsImpl(List.of(setting("{\"name\":\"password\",\"type\":\"password\",\"value\":\"********\"}")));
        submitted.unmaskPasswords(existing);
        assertEquals("secret", submitted.asList().get(0).getValue());
        Settings changed = new SettingsImpl(List.of(setting("{\"name\":\"password\",\"type\":\"password\",\"value\":\"new\"}")));
        changed.unmaskPasswords(existing);
        assertEquals("new", changed.asList().get(0).getValue());
    }
}

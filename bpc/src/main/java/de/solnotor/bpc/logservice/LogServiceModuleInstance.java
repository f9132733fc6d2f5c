package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One log-service instance: a parent index and an optional child index in OpenSearch, the key
 * columns that make the document ids, the configured fields and the lookup joins, all read from the
 * instance's settings (see <code>defaults/logservice/default_instance_settings.json</code>) on
 * every call, so changed settings apply to the next request.
 */
public class LogServiceModuleInstance extends AbstractModuleInstance {

    public LogServiceModuleInstance(InstantiableModule parentModule, String instanceId, String instanceType, ModuleConfiguration configuration) {
        super(parentModule, instanceId, instanceType, configuration);
    }

    public boolean isMaintenanceEnabled() {
        return getConfiguration().getSettingValue("maintenanceMode_enabled").asBoolean(false);
    }

    public boolean isOpenSearchLoggingEnabled() {
        return getConfiguration().getSettingValue("openSearchLogging_enabled").asBoolean(true);
    }

    public boolean isDatabaseLoggingEnabled() {
        return getConfiguration().getSettingValue("databaseLogging_enabled").asBoolean(false);
    }

    /**
     * The indices; the child is null when the instance has no child index.
     */
    public OpenSearchConfig getOpenSearchConfig() throws LogServiceSettingsException {
        String childIndex = text("openSearch_childIndex");
        return new OpenSearchConfig(new OpenSearchConfig.Index(required("openSearch_parentIndex")), childIndex.isEmpty() ? null : new OpenSearchConfig.Index(childIndex));
    }

    /**
     * The key columns; the child's are required with a child index, and its first one holds the
     * parent's key.
     */
    public KeysConfig getKeysConfig() throws LogServiceSettingsException {
        boolean withChild = !text("openSearch_childIndex").isEmpty();
        return new KeysConfig(new KeysConfig.Keys(required("keys_parentIdColumns")),
                withChild ? new KeysConfig.Keys(required("keys_childIdColumns")) : null);
    }

    public FieldsConfig getFieldsConfig() {
        return new FieldsConfig(fields("fields_parent"), fields("fields_child"));
    }

    @SuppressWarnings("unchecked")
    public LookupJoins getLookupJoins() {
        Setting setting = getConfiguration().getSetting("lookupJoins");
        return new LookupJoins(setting != null && setting.getValue() instanceof List ? (List<Map<String, Object>>) setting.getValue() : null);
    }

    private String text(String settingName) {
        return getConfiguration().getSettingValue(settingName).asString("").trim();
    }

    private String required(String settingName) throws LogServiceSettingsException {
        String value = text(settingName);
        if (value.isEmpty()) {
            throw new LogServiceSettingsException(CoreErrorCode.MODULE_SETTING_INVALID, "The setting '${settingName}' of the log-service instance '${instanceId}' is empty.",
                    MapUtil.mapOf("settingName", settingName, "instanceId", getModuleId()));
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, FieldsConfig.Field> fields(String settingName) {
        Map<String, FieldsConfig.Field> fields = new LinkedHashMap<>();
        getConfiguration().getSettingValue(settingName).asMap(Map.of()).forEach((name, config) -> {
            Map<String, Object> fieldConfig = config instanceof Map ? (Map<String, Object>) config : Map.of();
            fields.put((String) name, new FieldsConfig.Field((String) fieldConfig.get("type"), Boolean.TRUE.equals(fieldConfig.get("skipOS"))));
        });
        return fields;
    }

    public static class OpenSearchConfig {

        public final Index parent;
        public final Index child;

        public OpenSearchConfig(Index parent, Index child) {
            this.parent = parent;
            this.child = child;
        }

        public static class Index {

            public final String index;

            public Index(String index) {
                this.index = index;
            }
        }
    }

    public static class KeysConfig {

        public final Keys parent;
        public final Keys child;

        public KeysConfig(Keys parent, Keys child) {
            this.parent = parent;
            this.child = child;
        }

        /**
         * Key columns given as one comma-separated text.
         */
        public static class Keys {

            private final String idColumns;

            public Keys(String idColumns) {
                this.idColumns = idColumns;
            }

            public List<String> getIdColumnsAsList() {
                List<String> columns = StringUtil.explode(idColumns, ",");
                columns.removeIf(String::isEmpty);
                return columns;
            }
        }
    }

    /**
     * The configured fields of parents and children by name, each <code>{"type": …, "skipOS": …}</code>
     * (types: text, integer, long, float, double, boolean, timestamp, date:iso8601_millis, binary,
     * attachment). Fields with skipOS are not stored in OpenSearch; a timestamp field given as
     * "SYSDATE" gets the time of the write.
     */
    public static class FieldsConfig {

        static final String SYSDATE_PLACEHOLDER = "SYSDATE";

        public final Map<String, Field> parent;
        public final Map<String, Field> child;

        public FieldsConfig(Map<String, Field> parent, Map<String, Field> child) {
            this.parent = parent;
            this.child = child;
        }

        public Set<String> getOpenSearchParentFieldsToSkip() {
            return fieldsToSkip(parent);
        }

        public Set<String> getOpenSearchChildFieldsToSkip() {
            return fieldsToSkip(child);
        }

        public Set<String> getParentTimestampFieldsInLowerCase() {
            return timestampFieldsInLowerCase(parent);
        }

        public Set<String> getChildTimestampFieldsInLowerCase() {
            return timestampFieldsInLowerCase(child);
        }

        private static Set<String> fieldsToSkip(Map<String, Field> fields) {
            Set<String> names = new HashSet<>();
            fields.forEach((name, field) -> {
                if (field.skipOS) {
                    names.add(name);
                }
            });
            return names;
        }

        private static Set<String> timestampFieldsInLowerCase(Map<String, Field> fields) {
            Set<String> names = new HashSet<>();
            fields.forEach((name, field) -> {
                if ("timestamp".equalsIgnoreCase(field.type) || "date:iso8601_millis".equalsIgnoreCase(field.type)) {
                    names.add(name.toLowerCase());
                }
            });
            return names;
        }

        /**
         * A copy of the data without the named fields.
         */
        public static Map<String, Object> createDataContainerWithoutFieldsToSkip(Map<String, Object> data, Set<String> fieldsToSkip) {
            Map<String, Object> result = new HashMap<>(data);
            result.keySet().removeAll(fieldsToSkip);
            return result;
        }

        /**
         * A copy of the data in which each timestamp field (name matched ignoring case) whose value is
         * "SYSDATE" (ignoring case) holds the given time instead, formatted with the formatter
         * (ISO 8601 with offset when null).
         */
        public static Map<String, Object> createDataContainerWithReplacedSysdatePlaceholders(Map<String, Object> data, Set<String> timestampFieldsInLowerCase,
                                                                                                                        ZonedDateTime now, DateTimeFormatter formatter) {
            Map<String, Object> result = new HashMap<>(data);
            result.replaceAll((name, value) -> timestampFieldsInLowerCase.contains(name.toLowerCase()) && value instanceof String
                    && SYSDATE_PLACEHOLDER.equalsIgnoreCase(((String) value).trim())
                    ? (formatter == null ? DateTimeFormatter.ISO_OFFSET_DATE_TIME : formatter).format(now) : value);
            return result;
        }

        public static class Field {

            public final String type;
            public final boolean skipOS;

            public Field(String type, boolean skipOS) {
                this.type = type;
                this.skipOS = skipOS;
            }
        }
    }
}

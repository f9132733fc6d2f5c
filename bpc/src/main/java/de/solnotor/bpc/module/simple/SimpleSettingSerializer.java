package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;

import java.io.IOException;
import java.util.Map;

/**
 * Writes a setting as one JSON object: its own fields, then its custom fields beside them.
 */
public class SimpleSettingSerializer extends JsonSerializer<SimpleSettingImpl> {

    @Override
    public void serialize(SimpleSettingImpl setting, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeStringField(SimpleSettingImpl.Field.Id, setting.getId());
        gen.writeStringField(SimpleSettingImpl.Field.Name, setting.getName());
        gen.writeStringField(SimpleSettingImpl.Field.Type, setting.getType());
        gen.writeFieldName(SimpleSettingImpl.Field.Value);
        writeValue(setting, gen, provider);
        gen.writeStringField(SimpleSettingImpl.Field.ModuleId, setting.getModuleId());
        gen.writeStringField(SimpleSettingImpl.Field.InstanceId, setting.getInstanceId());
        gen.writeStringField(SimpleSettingImpl.Field.InstanceType, setting.getInstanceType());
        if (setting.getCustomFields() instanceof CustomFieldsImpl) {
            for (Map.Entry<String, Object> field : ((CustomFieldsImpl) setting.getCustomFields()).asMap().entrySet()) {
                if (!SimpleSettingImpl.ReservedFieldNames.contains(field.getKey())) {
                    gen.writeFieldName(field.getKey());
                    provider.defaultSerializeValue(field.getValue(), gen);
                }
            }
        }
        gen.writeEndObject();
    }

    /**
     * Writes the value; subclasses of the configuration API mask it for readers without access.
     */
    protected void writeValue(SimpleSettingImpl setting, JsonGenerator gen, SerializerProvider provider) throws IOException {
        provider.defaultSerializeValue(setting.getValue(), gen);
    }

    /**
     * The configuration with which the mapper writes settings for the session: the value of a
     * setting the session may not read is written as null, a set password as the mask. The mapper
     * is changed for this (its settings are written by {@link MaskingSettingSerializer}), so it
     * must be one of its own.
     */
    public static SerializationConfig getSerializationConfig(ObjectMapper mapper, UserSession userSession, ModuleManager moduleManager) {
        mapper.addMixIn(SimpleSettingImpl.class, MaskingMixIn.class);
        return mapper.getSerializationConfig().withAttribute(UserSession.class, userSession).withAttribute(ModuleManager.class, moduleManager);
    }

    @JsonSerialize(using = MaskingSettingSerializer.class)
    private abstract static class MaskingMixIn {
    }

    /**
     * Masks the values by the session and module manager that the serialization config carries.
     */
    static class MaskingSettingSerializer extends SimpleSettingSerializer {

        @Override
        protected void writeValue(SimpleSettingImpl setting, JsonGenerator gen, SerializerProvider provider) throws IOException {
            UserSession userSession = (UserSession) provider.getAttribute(UserSession.class);
            if (userSession != null && !isReadable(setting, userSession, (ModuleManager) provider.getAttribute(ModuleManager.class))) {
                gen.writeNull();
            } else if (SettingsImpl.PASSWORD_TYPE.equals(setting.getType()) && setting.getValue() != null && !"".equals(setting.getValue())) {
                gen.writeString(SettingsImpl.PASSWORD_MASK);
            } else {
                super.writeValue(setting, gen, provider);
            }
        }

        /**
         * By the rules of the defaults of the setting's module or instance, else by its own.
         */
        private static boolean isReadable(SimpleSettingImpl setting, UserSession userSession, ModuleManager moduleManager) {
            Module module = moduleManager == null ? null : moduleManager.getModule(setting.getModuleId());
            if (module instanceof InstantiableModule && !ModuleConfiguration.isNoModuleInstanceId(setting.getInstanceId())) {
                module = ((InstantiableModule) module).getModuleInstance(setting.getInstanceId());
            }
            return module != null && module.getConfiguration() instanceof ModuleConfigurationImpl
                    ? userSession.hasReadAccessToSetting(module, setting) : setting.isReadableByRoles(userSession.getRoles());
        }
    }
}

package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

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
}

/*
 * Holds one setting record (name, type, value, owning module, instance and custom fields) and
 * derives its id lazily from module, instance and name. The setters for name, moduleId and
 * instanceId put the cached id back to a sentinel, so the next getId call rebuilds it. The main
 * constructor goes through those setters, so blank instance values get their defaults there too.
 * Role checks read a list of role names from the custom fields and match it case-insensitively
 * against the caller's roles, optionally with a module suffix. JSON output borrows a pooled
 * ObjectMapper and uses the serializer named on the class.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of {@link Setting} and {@link RestrictedSetting}.
 */
@JsonSerialize(using = SimpleSettingSerializer.class)
@JsonDeserialize(using = SimpleSettingDeserializer.class)
public class SimpleSettingImpl implements RestrictedSetting {

    private static final Logger LOG = Logger.getLogger(SimpleSettingImpl.class.getName());
    /**
     * Sentinel meaning "derive the id on the next getId call". It is distinct from null, which
     * getId caches when the id cannot be derived.
     */
    private static final String ID_NOT_GENERATED = "IdNotGenerated";

    public static class Field {
        public static final String Id = "id";
        public static final String Name = "name";
        public static final String Type = "type";
        public static final String Value = "value";
        public static final String ModuleId = "moduleId";
        public static final String InstanceId = "instanceId";
        public static final String InstanceType = "instanceType";
        public static final String CustomFields = "customFields";
    }

    /**
     * Gathers all eight Field keys in one set so a name can be checked against the built-in keys.
     */
    public static Set<String> ReservedFieldNames = SetUtil.setOf(
            Field.Id,
            Field.Name,
            Field.Type,
            Field.Value,
            Field.ModuleId,
            Field.InstanceId,
            Field.InstanceType,
            Field.CustomFields
    );
    /**
     * Starting at the sentinel makes the first getId call derive the id.
     */
    private String _id = ID_NOT_GENERATED;
    private String name;
    private String type;
    private Object value;
    private String moduleId;
    /**
     * These two defaults are also what setInstanceId and setInstanceType store when given null or
     * an empty string.
     */
    private String instanceId = "noinstance";
    private String instanceType = "none";
    private CustomFields customFields;

    /**
     * Default constructor <br />
     * <br />
     * Basically this should only be used by POJO.
     * For other purpose please use the constructor with {@link #SimpleSettingImpl(Setting)}.
     */
    public SimpleSettingImpl() {
        // Placeholders only. moduleId stays null, so getId caches null until a setter brings back
        // the sentinel.
        this.name = "SimpleSettingImplNotInitialized";
        this.type = "SimpleSettingImplNotInitialized";
    }

    /**
     * Copy constructor.
     *
     * @param s
     *            A {@link Setting} to create from.
     */
    public SimpleSettingImpl(Setting s) {
        // Delegates with the source's own value, so only the value differs between the two copy
        // constructors.
        this(s, s.getValue());
    }

    /**
     * Value constructor. <br />
     * <br />
     * Parameter value of {@link #getValue()} will be set with {@code value}.
     *
     * @param s
     *            A {@link Setting} to create from.
     * @param value
     *            A value for {@link #getValue()}
     */
    public SimpleSettingImpl(Setting s, Object value) {
        this(
                value,
                s.getName(),
                s.getType(),
                s.getModuleId(),
                s.getInstanceId(),
                s.getInstanceType(),
                new CustomFieldsImpl(s.getCustomFields())
        );
        // Runs after delegation and overwrites the sentinel, so the source's id is kept as it is,
        // even null or one that doesn't match module, instance and name.
        this._id = s.getId();
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId) {
        // Same as the full constructor with instanceId "noinstance", instanceType "none" and empty
        // custom fields.
        this(value, name, type, moduleId, "noinstance", "none", null);
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId, String instanceId) {
        this(value, name, type, moduleId, instanceId, "none", null);
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId, String instanceId, String instanceType) {
        this(value, name, type, moduleId, instanceId, instanceType, null);
    }

    public SimpleSettingImpl(Object value, String name, String type, String moduleId, String instanceId, String instanceType, CustomFields customFields) {
        this._id = ID_NOT_GENERATED;
        this.value = value;
        // setName and setInstanceId apply their reset and default rules here, unlike the direct
        // assignments to type and moduleId.
        this.setName(name);
        this.type = type;
        this.moduleId = moduleId;
        this.setInstanceId(instanceId);
        this.setInstanceType(instanceType);
        // Null becomes an empty CustomFieldsImpl, so role checks and getCustomFields never see
        // null here.
        this.customFields = customFields != null ? customFields : new CustomFieldsImpl();
    }

    /**
     * @see Setting#getId()
     */
    @Override
    public String getId() {
        // The id is built only when the sentinel is present. A derived or copied id stays cached
        // until setName, setModuleId or setInstanceId changes its input.
        if (ID_NOT_GENERATED.equals(this._id)) {
            if (
                StringUtil.isNullOrEmpty(this.moduleId)
                || StringUtil.isNullOrEmpty(this.instanceId)
                || StringUtil.isNullOrEmpty(this.name)
            ) {
                // Null is cached too, so later calls return null without checking the fields again
                // until a setter resets the sentinel.
                this._id = null;
            } else {
                // Example: moduleId "mail", instanceId "noinstance", name "host" gives
                // "mail_noinstance_host".
                this._id = moduleId + "_" + instanceId + "_" + name;
            }
        }
        return this._id;
    }

    /**
     * @see Setting#getModuleId()
     */
    @Override
    public String getModuleId() {
        return moduleId;
    }

    /**
     * @see Setting#setModuleId(String)
     */
    @Override
    public void setModuleId(String moduleId) {
        // Only a non-null, different value resets the id. Setting moduleId to null keeps the id
        // derived from the old value.
        if (moduleId != null && !Objects.equals(this.moduleId, moduleId)) {
            this._id = ID_NOT_GENERATED;
        }
        this.moduleId = moduleId;
    }

    /**
     * @see Setting#getInstanceId()
     */
    @Override
    public String getInstanceId() {
        return this.instanceId;
    }

    /**
     * @see Setting#setInstanceId(String)
     */
    @Override
    public void setInstanceId(String instanceId) {
        // The reset check uses the raw argument before defaulting. Null stores "noinstance"
        // without a reset, while "" resets and then stores "noinstance".
        if (instanceId != null && !Objects.equals(this.instanceId, instanceId)) {
            this._id = ID_NOT_GENERATED;
        }
        if (StringUtil.isNullOrEmpty(instanceId)) {
            instanceId = "noinstance";
        }
        this.instanceId = instanceId;
    }

    /**
     * @see Setting#getInstanceType()
     */
    @Override
    public String getInstanceType() {
        return instanceType;
    }

    /**
     * @see Setting#setInstanceType(String)
     */
    @Override
    public void setInstanceType(String instanceType) {
        // The instance type is not part of the id, so no reset is needed here.
        if (StringUtil.isNullOrEmpty(instanceType)) {
            instanceType = "none";
        }
        this.instanceType = instanceType;
    }

    /**
     * @see Setting#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null && !Objects.equals(this.name, name)) {
            this._id = ID_NOT_GENERATED;
        }
        this.name = name;
    }

    /**
     * @see Setting#getType()
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * The type is not part of the id, so changing it leaves the cached id alone.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @see Setting#getValue()
     */
    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @see Setting#getSettingValue()
     */
    @Override
    public SettingValue getSettingValue() {
        // A new wrapper on each call, built from this setting.
        return new SimpleSettingValueImpl(this);
    }

    /**
     * Passes no target module, so only exact role names match, never module-suffixed ones.
     */
    private boolean isReadableOrWriteableByRoles(List<Role> roles, String fieldName, List<String> defaultRoles) {
        return this.isReadableOrWriteableByRoles(roles, fieldName, defaultRoles, null);
    }

    @SuppressWarnings("unchecked")
    private boolean isReadableOrWriteableByRoles(List<Role> roles, String fieldName, List<String> defaultRoles, de.solnotor.bpc.api.Module targetModule) {
        // A null or empty role list always denies access.
        if (roles == null || roles.isEmpty()) {
            return false;
        }

        // Reads the custom field named fieldName, with defaultRoles passed as the second argument
        // of the lookup.
        Object readableOrWriteableByRolesObject = this.customFields.getObjectValue(fieldName, defaultRoles);
        // Any value that is not a List, null included, is logged and denied. toString hides the
        // value in this log line.
        if (!(readableOrWriteableByRolesObject instanceof List<?>)) {
            LOG.warning("The '" + fieldName + "' value of the following setting must be a string array: " + this);
            return false;
        }

        // Unchecked cast: the elements are assumed to be role-name strings.
        List<String> readableOrWriteableByRoles = (List<String>) readableOrWriteableByRolesObject;
        for (Role role : roles) {
            for (String readableOrWriteableByRole : readableOrWriteableByRoles) {
                // Example: the entry "admin" with target module id "mail" also matches a role
                // named "admin_mail". Both comparisons ignore case.
                String readableOrWriteableByRoleModuleId = readableOrWriteableByRole + (targetModule == null ? "" : "_" + targetModule.getModuleId());
                if (
                        readableOrWriteableByRole.equalsIgnoreCase(role.getName())
                        || readableOrWriteableByRoleModuleId.equalsIgnoreCase(role.getName())
                ) {
                    // The first match among any role and any entry grants access. Order does not
                    // change the result.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    @Deprecated(since = "4.1.15", forRemoval = true)
    public boolean isWriteableByRoles(List<Role> roles) {
        // Passes no target module, so only exact role-name matches grant writing.
        return this.isReadableOrWriteableByRoles(
                roles,
                RestrictedSetting.WRITEABLE_BY_ROLES_KEY,
                RestrictedSetting.DefaultWriteableByRoles
        );
    }

    @Override
    public boolean isWriteableByRoles(List<Role> roles, de.solnotor.bpc.api.Module targetModule) {
        return this.isReadableOrWriteableByRoles(
                roles,
                RestrictedSetting.WRITEABLE_BY_ROLES_KEY,
                RestrictedSetting.DefaultWriteableByRoles,
                targetModule
        );
    }

    @Override
    public boolean isReadableByRoles(List<Role> roles) {
        // Reading is only checked without a target module, so module-suffixed role names never
        // grant reading here.
        return this.isReadableOrWriteableByRoles(
                roles,
                RestrictedSetting.READABLE_BY_ROLES_KEY,
                RestrictedSetting.DefaultReadableByRoles
        );
    }

    @Override
    @NotNull
    public CustomFields getCustomFields() {
        return customFields;
    }

    @Override
    public byte[] toJsonAsBytes() throws SettingException {
        // The mapper comes from a shared pool and goes back in finally, even when serialization
        // fails.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.writeValueAsBytes(this);
        } catch (IOException ex) {
            // The IOException is wrapped with the id as the ${settingId} placeholder. getId may
            // derive the id at this point.
            throw new SettingException(
                    CoreErrorCode.MODULE_SETTING_INVALID,
                    "Failed to convert the JSON of the setting with the ID '${settingId}' to a byte array.",
                    MapUtil.mapOf("settingId", this.getId()),
                    ex
            );

        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores _id, so a copied setting with a different stored id still equals one
        // built from the same fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleSettingImpl that = (SimpleSettingImpl) o;
        return Objects.equals(name, that.name) && Objects.equals(type, that.type) && Objects.equals(value, that.value) && Objects.equals(moduleId, that.moduleId) && Objects.equals(instanceId, that.instanceId) && Objects.equals(instanceType, that.instanceType) && Objects.equals(customFields, that.customFields);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal settings hash alike. Changing a
        // field changes the hash.
        return Objects.hash(name, type, value, moduleId, instanceId, instanceType, customFields);
    }

    @Override
    public String toString() {
        // The value is printed as "..." so that logging a setting, as the role check does, never
        // shows its value.
        return "SimpleSettingImpl{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", value=" + "..." +
                ", moduleId='" + moduleId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", customFields=" + customFields +
                '}';
    }
}

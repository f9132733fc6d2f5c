/*
 * A setting carries its owner (module id, instance id and instance type, each settable), its name,
 * type and value. It can also serialise itself to JSON bytes.
 */
package de.solnotor.bpc.api;

/**
 * One setting of a module or module instance.
 */
public interface Setting {

    String getId();

    String getModuleId();

    void setModuleId(String moduleId);

    String getInstanceId();

    void setInstanceId(String instanceId);

    String getInstanceType();

    void setInstanceType(String instanceType);

    String getName();

    String getType();

    Object getValue();

    SettingValue getSettingValue();

    CustomFields getCustomFields();

    /**
     * Fails with SettingException when the setting cannot be written as JSON.
     */
    byte[] toJsonAsBytes() throws SettingException;
}

/*
 * Captures a module instance's values once at construction and exposes them through getters for
 * Jackson, which omits null fields. The public constructor copies the instance's current settings
 * into a new list. The protected one takes a list chosen by a subclass, such as one filtered by
 * read rights.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON view of a module instance's configuration: its id (as "moduleId"), the name of its
 * module, its type and its settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimpleModuleConfigImpl {

    private final String moduleId;
    private final String moduleName;
    private final String instanceType;
    private final List<Setting> settings;

    public SimpleModuleConfigImpl(ModuleInstance moduleInstance) {
        this(moduleInstance, new ArrayList<>(moduleInstance.getConfiguration().getSettings().values()));
    }

    protected SimpleModuleConfigImpl(ModuleInstance moduleInstance, List<Setting> settings) {
        this.moduleId = moduleInstance.getModuleId();
        this.moduleName = moduleInstance.getParentModule().getModuleName();
        // A missing instance type is reported as "none", so the NON_NULL rule never drops this
        // field.
        this.instanceType = moduleInstance.getInstanceType() == null ? "none" : moduleInstance.getInstanceType();
        this.settings = settings;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public List<Setting> getSettings() {
        return settings;
    }
}

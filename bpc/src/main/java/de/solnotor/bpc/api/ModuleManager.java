/*
 * Modules are looked up by id or class, and submitted settings are checked against the existing
 * ones for a module or an instance. The checks return warnings for the frontend and throw for
 * errors. Instances can have a connection test run, and every module can be reloaded.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * The registry of the modules.
 */
public interface ModuleManager {

    /**
     * Unlike getModule, a missing module is reported with ModuleNotFoundException rather than
     * null.
     */
    Module getModuleById(String moduleId) throws ModuleNotFoundException;

    /**
     * The module, or null.
     */
    Module getModule(String moduleId);

    /**
     * The modules whose settings are loaded.
     */
    Map<String, Module> getLoadedModules();

    Map<String, Module> getAllModules();

    <T> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException;

    List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existing, Settings submitted)
            throws ModuleNotFoundException, SettingException, ValidationException, ServiceNotFoundException;

    /**
     * Also takes the instance id and type, so an instance's settings are checked with the type
     * they belong to.
     */
    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String instanceId, String instanceType, Settings existing, Settings submitted)
            throws ModuleNotFoundException, SettingException, ValidationException, ServiceNotFoundException;

    /**
     * Declares plain Exception, so a caller must handle any failure the test reports.
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws Exception;

    void reloadAllModules() throws SettingException;
}

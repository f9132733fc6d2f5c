package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ModuleNotFoundException extends SystemException {

    public ModuleNotFoundException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_FOUND, "The module '${moduleId}' does not exist.", MapUtil.mapOf("moduleId", moduleId));
    }

    /**
     * While the program's modules load, a module that is not there yet may still come.
     */
    public ModuleNotFoundException(String moduleId, boolean modulesLoading) {
        super(modulesLoading ? BpcErrorCode.MODULE_NOT_LOADED : BpcErrorCode.MODULE_NOT_FOUND,
                modulesLoading ? "The module '${moduleId}' is not loaded yet." : "The module '${moduleId}' does not exist.", MapUtil.mapOf("moduleId", moduleId));
    }
}

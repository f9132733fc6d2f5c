package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ModuleNotFoundException extends SystemException {

    public ModuleNotFoundException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_FOUND, "The module '${moduleId}' does not exist.", MapUtil.mapOf("moduleId", moduleId));
    }
}

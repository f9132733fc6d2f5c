/*
 * Reports instance use on a module that has no instances as MODULE_NOT_INSTANTIABLE (HTTP 400).
 * The module id is kept as the parameter.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ModuleNotInstantiableException extends SystemException {

    public ModuleNotInstantiableException(String moduleId) {
        super(BpcErrorCode.MODULE_NOT_INSTANTIABLE, "The module '${moduleId}' has no instances.", MapUtil.mapOf("moduleId", moduleId));
    }
}

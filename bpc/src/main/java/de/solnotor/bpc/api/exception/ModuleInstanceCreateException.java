/*
 * Reports a failed instance creation, always as MODULE_INSTANCE_CREATE_FAILED, so it answers HTTP
 * 400. The thrower supplies the message and parameters.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ModuleInstanceCreateException extends SystemException {

    public ModuleInstanceCreateException(String message, Map<String, Object> params) {
        super(BpcErrorCode.MODULE_INSTANCE_CREATE_FAILED, message, params);
    }
}

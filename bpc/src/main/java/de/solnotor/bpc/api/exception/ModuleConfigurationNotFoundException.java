/*
 * Reports a missing module configuration, always as MODULE_CONFIGURATION_NOT_FOUND (HTTP 404). The
 * thrower supplies the message and its parameters.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ModuleConfigurationNotFoundException extends SystemException {

    public ModuleConfigurationNotFoundException(String message, Map<String, Object> params) {
        super(BpcErrorCode.MODULE_CONFIGURATION_NOT_FOUND, message, params);
    }
}

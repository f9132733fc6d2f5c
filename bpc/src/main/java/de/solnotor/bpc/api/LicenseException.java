/*
 * An error-code exception for licence checks, declared by InstantiableModule.createModuleInstance.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

public class LicenseException extends SystemException {

    public LicenseException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }
}

/*
 * An error-code exception declared by ModuleManager's settings validation; the first constructor
 * passes no parameters.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

public class ValidationException extends SystemException {

    public ValidationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ValidationException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }
}

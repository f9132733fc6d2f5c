/*
 * Reports a logging failure. The thrower chooses the error code, and with it the HTTP status. The
 * four constructors cover each mix of parameter map and cause, and LogServiceSettingsException
 * builds on the one that takes parameters.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Data to be logged cannot be taken or written.
 */
public class LogServiceException extends SystemException {

    public LogServiceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LogServiceException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, null, cause);
    }

    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }

    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> params, Throwable cause) {
        super(errorCode, message, params, cause);
    }
}

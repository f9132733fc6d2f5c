package de.solnotor.bpc.api.exception;

import java.util.Map;

/**
 * The settings of a log-service instance do not describe where or how to log.
 */
public class LogServiceSettingsException extends LogServiceException {

    public LogServiceSettingsException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }
}

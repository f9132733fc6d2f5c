/*
 * Reports a failed backup operation with an error code, which carries the HTTP status of the
 * response, a message, optional message parameters and an optional cause.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

/**
 * A backup operation failed.
 */
public class BackupException extends SystemException {

    public BackupException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }

    public BackupException(ErrorCode errorCode, String message, Map<String, Object> params, Exception cause) {
        super(errorCode, message, params, cause);
    }

    /**
     * Takes a cause but no parameters, and passes null for the parameter map.
     */
    public BackupException(ErrorCode errorCode, String message, Exception cause) {
        super(errorCode, message, null, cause);
    }
}

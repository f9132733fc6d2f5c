package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

/**
 * A backup operation is refused because of the indices there are.
 */
public class BackupConflictException extends BackupException {

    public BackupConflictException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }

    public BackupConflictException(ErrorCode errorCode, String message) {
        super(errorCode, message, (Map<String, Object>) null);
    }
}

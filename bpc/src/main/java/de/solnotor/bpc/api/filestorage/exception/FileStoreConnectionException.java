package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * The object store could not be reached or refused a request.
 */
public class FileStoreConnectionException extends SystemException {

    public FileStoreConnectionException(String action, Throwable cause) {
        super(BpcErrorCode.FILE_STORAGE_CONNECTION_FAILED, "The object store failed to ${action}: ${cause}",
                MapUtil.mapOf("action", action, "cause", cause.getMessage()), cause);
    }
}

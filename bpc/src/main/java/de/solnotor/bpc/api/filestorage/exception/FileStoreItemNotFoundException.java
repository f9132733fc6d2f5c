package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * No stored file (metadata entry or object) of that id or key.
 */
public class FileStoreItemNotFoundException extends SystemException {

    public FileStoreItemNotFoundException(String fileIdOrKey) {
        super(BpcErrorCode.FILE_STORAGE_NOT_FOUND, "The file '${file}' does not exist.", MapUtil.mapOf("file", fileIdOrKey));
    }
}

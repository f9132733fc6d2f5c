package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * The store does not exist (yet): no item has been put into it.
 */
public class StoreNotFoundException extends SystemException {

    public StoreNotFoundException(String storeId) {
        super(BpcErrorCode.STORAGE_STORE_NOT_FOUND, "The store '${storeId}' does not exist.", MapUtil.mapOf("storeId", storeId));
    }
}

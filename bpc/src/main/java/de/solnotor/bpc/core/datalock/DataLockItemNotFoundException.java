/*
 * A SystemException with the error code DATALOCK_ITEM_NOT_FOUND, whose message placeholders
 * ${itemId} and ${index} are filled from the item id and index name passed in.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class DataLockItemNotFoundException extends SystemException {

    public DataLockItemNotFoundException(String itemId, String indexName) {
        super(CoreErrorCode.DATALOCK_ITEM_NOT_FOUND, "The data lock '${itemId}' does not exist in the index '${index}'.",
                MapUtil.mapOf("itemId", itemId, "index", indexName));
    }
}

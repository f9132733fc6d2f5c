/*
 * Reports a failed index migration as OPENSEARCH_EXCEPTION (HTTP 500). It keeps the index name in
 * the parameter map and keeps the cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class IndexMigrationException extends SystemException {

    public IndexMigrationException(String index, Throwable cause) {
        super(BpcErrorCode.OPENSEARCH_EXCEPTION, "Failed to migrate the index '${index}'.", MapUtil.mapOf("index", index), cause);
    }
}

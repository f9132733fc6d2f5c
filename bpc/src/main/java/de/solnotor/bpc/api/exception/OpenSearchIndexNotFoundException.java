/*
 * Reports a missing index as OPENSEARCH_INDEX_NOT_FOUND (HTTP 404), with or without the exception
 * that showed it.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * The index a request names does not exist.
 */
public class OpenSearchIndexNotFoundException extends SystemException {

    public OpenSearchIndexNotFoundException(String index) {
        // Passes a null cause to the other constructor, so both constructors share one code and
        // one message.
        this(index, null);
    }

    public OpenSearchIndexNotFoundException(String index, Throwable cause) {
        super(BpcErrorCode.OPENSEARCH_INDEX_NOT_FOUND, "The index '${index}' does not exist.", MapUtil.mapOf("index", index), cause);
    }
}

/*
 * Reports an OpenSearch failure, either by wrapping a caught exception or with a code and message
 * the caller chooses.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * A request to OpenSearch failed.
 */
public class OpenSearchRelatedException extends SystemException {

    public OpenSearchRelatedException(Throwable cause) {
        // Needs a non-null cause, because the cause's message is read to become the reason
        // parameter of the message.
        super(BpcErrorCode.OPENSEARCH_EXCEPTION, "The request to OpenSearch failed: ${reason}", MapUtil.mapOf("reason", cause.getMessage()), cause);
    }

    public OpenSearchRelatedException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}

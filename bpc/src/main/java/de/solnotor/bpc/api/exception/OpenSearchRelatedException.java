package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * A request to OpenSearch failed.
 */
public class OpenSearchRelatedException extends SystemException {

   public OpenSearchRelatedException(Throwable cause) {
      super(BpcErrorCode.OPENSEARCH_EXCEPTION, "OpenSearch failed: ${error}", MapUtil.mapOf("error", cause.getMessage()), cause);
   }
}

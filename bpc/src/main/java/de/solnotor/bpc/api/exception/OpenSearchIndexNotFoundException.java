package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class OpenSearchIndexNotFoundException extends SystemException {

   public OpenSearchIndexNotFoundException(String index) {
      super(BpcErrorCode.OPENSEARCH_INDEX_NOT_FOUND, "The OpenSearch index '${index}' does not exist.", MapUtil.mapOf("index", index));
   }
}

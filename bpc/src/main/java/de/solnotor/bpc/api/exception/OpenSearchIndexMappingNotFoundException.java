/*
 * Reports an index that has no mapping as OPENSEARCH_INDEX_MAPPING_NOT_FOUND (HTTP 404). The index
 * name is kept under the placeholder's key.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class OpenSearchIndexMappingNotFoundException extends SystemException {

    public OpenSearchIndexMappingNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_MAPPING_NOT_FOUND, "The OpenSearch index '${index}' has no mapping.", MapUtil.mapOf("index", index));
    }
}

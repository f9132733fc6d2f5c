/*
 * Reports an identity-provider failure with a code the caller chooses. It can also turn itself
 * into a response entity.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class IdentityProviderException extends SystemException {

    public IdentityProviderException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public IdentityProviderException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }

    /**
     * The error as a response entity.
     */
    public Map<String, Object> asErrorResponseMap() {
        // Takes the map from asMap and adds the language entry, which holds whatever getLanguage
        // returns at the time of the call.
        Map<String, Object> map = asMap();
        map.put("language", getLanguage());
        return map;
    }
}

package de.solnotor.bpc.api.apikey;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * A request's API key is unknown, wrongly configured, not active yet or expired.
 */
public class APIKeyException extends SystemException {

    public APIKeyException(String apiKey, String errorKey) {
        this(apiKey, errorKey, null);
    }

    public APIKeyException(String apiKey, String errorKey, Throwable cause) {
        super(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, errorKey, MapUtil.mapOf("apiKey", apiKey), cause);
    }
}

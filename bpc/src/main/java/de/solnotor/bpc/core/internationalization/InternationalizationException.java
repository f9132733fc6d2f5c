/*
 * An unchecked-type marker for internationalization errors that hands its error code, message
 * template and parameters to SystemException unchanged.
 */
package de.solnotor.bpc.core.internationalization;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

public class InternationalizationException extends SystemException {

    public InternationalizationException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }
}

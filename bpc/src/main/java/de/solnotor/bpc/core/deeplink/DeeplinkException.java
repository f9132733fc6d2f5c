/*
 * Signals that a monitor deeplink cannot be built, carrying a core error code and message.
 */
package de.solnotor.bpc.core.deeplink;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

public class DeeplinkException extends SystemException {

    public DeeplinkException(CoreErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}

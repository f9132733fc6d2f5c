/*
 * Reports a failure to store or send a notification as a system error with the OpenSearch error
 * code and no message parameters.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

public class NotificationException extends SystemException {

    public NotificationException(String message, Throwable cause) {
        super(BpcErrorCode.OPENSEARCH_EXCEPTION, message, null, cause);
    }
}

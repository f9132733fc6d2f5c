/*
 * Signals an audit log failure with a core error code, such as the endpoint's maintenance refusal.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

/**
 * An audit entry cannot be written.
 */
public class AuditLogException extends SystemException {

    public AuditLogException(CoreErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}

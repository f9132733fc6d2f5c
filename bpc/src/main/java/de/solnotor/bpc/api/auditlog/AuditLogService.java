package de.solnotor.bpc.api.auditlog;

import java.util.Map;

/**
 * Writes audit entries to the registered loggers.
 */
public interface AuditLogService {

    /**
     * Adds the logger, replacing a logger of the same class.
     */
    void setAuditLogger(AuditLogger auditLogger);

    void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues);

    void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues,
            Map<String, Object> externalReference);
}

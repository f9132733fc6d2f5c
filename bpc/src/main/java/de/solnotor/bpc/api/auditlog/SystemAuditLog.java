package de.solnotor.bpc.api.auditlog;

/**
 * Writes audit entries on behalf of the server itself (originator {@value #ORIGINATOR}) through
 * the registered {@link AuditLogService}. Never throws.
 */
public final class SystemAuditLog {

    private static final String ORIGINATOR = "SYSTEM";

    private SystemAuditLog() {
    }

    public static void info(String action, String message) {
        UserAuditLog.log(AuditLogLevel.INFO, ORIGINATOR, action, message, null, null);
    }

    public static void error(String action, String message, Object oldValue, Object newValue) {
        UserAuditLog.log(AuditLogLevel.ERROR, ORIGINATOR, action, message, oldValue, newValue);
    }
}

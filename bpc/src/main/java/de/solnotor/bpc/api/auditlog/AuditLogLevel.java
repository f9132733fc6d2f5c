package de.solnotor.bpc.api.auditlog;

import java.util.Locale;

/**
 * The weight of an audit entry, modelled on java.util.logging.Level: an entry reaches a logger
 * when its value is at least the logger's level.
 */
public enum AuditLogLevel {

    DEBUG(500),
    INFO(800),
    WARNING(900),
    ERROR(1000);

    private final int value;

    AuditLogLevel(int value) {
        this.value = value;
    }

    public String getName() {
        return name();
    }

    public int intValue() {
        return value;
    }

    /**
     * The level of that name, ignoring case and surrounding blanks; null for null or an unknown name.
     */
    public static AuditLogLevel parse(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}

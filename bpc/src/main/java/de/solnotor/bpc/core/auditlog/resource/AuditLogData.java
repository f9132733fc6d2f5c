/*
 * Carries the fields of one audit log entry as read from JSON, checking the level when the object
 * is created so an unknown level never reaches the service.
 */
package de.solnotor.bpc.core.auditlog.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auditlog.AuditLogLevel;

import java.util.Map;

/**
 * The body of <code>POST auditlog/log</code>. The level is required and must name an
 * {@link AuditLogLevel}; otherwise the body does not convert.
 */
public class AuditLogData {

    private final String level;
    /**
     * These fields have no setters, and properties absent from the JSON leave them null.
     */
    private String originator;
    private String action;
    private String description;
    private Object oldValues;
    private Object newValues;
    /**
     * The endpoint merges this map with reference values from the request headers, which win on
     * duplicate keys.
     */
    private Map<String, Object> externalReference;

    @JsonCreator
    public AuditLogData(@JsonProperty(value = "level", required = true) String level) {
        if (AuditLogLevel.parse(level) == null) {
            throw new IllegalArgumentException("Unknown audit log level '" + level + "'");
        }
        this.level = level;
    }

    public String getLevel() {
        return level;
    }

    public String getOriginator() {
        return originator;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }

    public Object getOldValues() {
        return oldValues;
    }

    public Object getNewValues() {
        return newValues;
    }

    public Map<String, Object> getExternalReference() {
        return externalReference;
    }
}

/*
 * Each public method picks a level and an originator and hands the entry to log. The originator is
 * the session's login name, or null for a null session, or else the given user name. log looks up
 * the AuditLogService anew on each call and releases it afterwards. Only the five-argument info
 * passes old and new values; every other method passes null for both.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Writes audit entries on behalf of a user through the registered {@link AuditLogService}; the
 * originator is the login name of the session or the given user name. Never throws: without a
 * service the entry is only logged here.
 */
public final class UserAuditLog {

    private static final Logger LOG = Logger.getLogger(UserAuditLog.class.getName());

    private UserAuditLog() {
    }

    public static void debug(UserSession userSession, String action, String message) {
        log(AuditLogLevel.DEBUG, loginName(userSession), action, message, null, null);
    }

    public static void info(UserSession userSession, String action, String message) {
        log(AuditLogLevel.INFO, loginName(userSession), action, message, null, null);
    }

    public static void info(UserSession userSession, String action, String message, Object oldValue, Object newValue) {
        log(AuditLogLevel.INFO, loginName(userSession), action, message, oldValue, newValue);
    }

    public static void info(String userName, String action, String message) {
        log(AuditLogLevel.INFO, userName, action, message, null, null);
    }

    public static void warning(UserSession userSession, String action, String message) {
        log(AuditLogLevel.WARNING, loginName(userSession), action, message, null, null);
    }

    public static void error(String userName, String action, String message) {
        log(AuditLogLevel.ERROR, userName, action, message, null, null);
    }

    private static String loginName(UserSession userSession) {
        return userSession == null ? null : userSession.getLoginName();
    }

    /**
     * Hands the entry to the audit log service registered in the framework of this bundle; also used
     * by {@link SystemAuditLog}.
     */
    static void log(AuditLogLevel level, String originator, String action, String message, Object oldValue, Object newValue) {
        try {
            // FrameworkUtil gives null when the class was not loaded by an OSGi bundle; each null
            // in this chain ends in the dropped-entry warning.
            Bundle bundle = FrameworkUtil.getBundle(UserAuditLog.class);
            // getBundleContext is null unless the bundle is starting, active or stopping.
            BundleContext bundleContext = bundle == null ? null : bundle.getBundleContext();
            // Null when no AuditLogService is registered; with several registered, the framework
            // picks one by ranking.
            ServiceReference<AuditLogService> reference = bundleContext == null ? null : bundleContext.getServiceReference(AuditLogService.class);
            AuditLogService auditLogService = reference == null ? null : bundleContext.getService(reference);
            if (auditLogService == null) {
                LOG.warning("No audit log service, the entry is dropped: " + level + " " + originator + " " + action + ": " + message);
                return;
            }
            try {
                auditLogService.log(level, originator, action, message, oldValue, newValue);
            } finally {
                // Releases the reference taken by getService even when logging throws, so the
                // service's use count stays balanced.
                bundleContext.ungetService(reference);
            }
        } catch (Exception ex) {
            // Any failure, including a RuntimeException from the service, is logged and swallowed
            // so the caller's work goes on.
            LOG.log(Level.WARNING, "Could not write the audit entry " + level + " " + originator + " " + action + ": " + message, ex);
        }
    }
}

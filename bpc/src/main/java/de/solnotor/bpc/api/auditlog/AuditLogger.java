package de.solnotor.bpc.api.auditlog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * A sink for audit entries. The audit log service keeps at most one logger per class.
 */
public interface AuditLogger {

    /**
     * The level used unless the property <code>&lt;class name&gt;.auditlog.level</code> names another.
     */
    AuditLogLevel getDefaultAuditLogLevel();

    /**
     * Writes the entries. A returned task is run afterwards by the service; null when there is
     * nothing to do afterwards.
     */
    FutureTask<Exception> log(List<Map<String, Object>> entries) throws Exception;

    void stop();
}

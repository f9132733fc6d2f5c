/*
 * Tests how AuditLogServiceImpl passes entries on to its registered AuditLogger instances. Each
 * logger's threshold comes from a system property named after its class plus ".auditlog.level". It
 * falls back to the logger's own default level when that property is missing or cannot be parsed.
 * shutdownService writes the queued entries before stopping the loggers. The RecordingLogger
 * subclasses give distinct class names for those property keys.
 */
package de.solnotor.bpc.core.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

class AuditLogServiceImplTest {

    /** Records the action of each entry it gets, and whether it was already stopped then. */
    static class RecordingLogger implements AuditLogger {
        final List<String> actions = new ArrayList<>();
        private final AuditLogLevel defaultLevel;
        /**
         * volatile, so a stop call is seen by a log call running on another thread.
         */
        private volatile boolean stopped;

        RecordingLogger(AuditLogLevel defaultLevel) {
            this.defaultLevel = defaultLevel;
        }

        @Override
        public AuditLogLevel getDefaultAuditLogLevel() {
            return defaultLevel;
        }

        @Override
        public FutureTask<Exception> log(List<Map<String, Object>> entries) throws Exception {
            // The delay makes writing slow, so entries are still pending when shutdownService
            // runs.
            Thread.sleep(20);
            for (Map<String, Object> entry : entries) {
                // An entry written after stop gets the " after stop" mark, which would break the
                // expected lists.
                actions.add(entry.get("action") + (stopped ? " after stop" : ""));
            }
            return null;
        }

        @Override
        public void stop() {
            stopped = true;
        }
    }

    static class ErrorOnlyLogger extends RecordingLogger {
        ErrorOnlyLogger() {
            super(AuditLogLevel.INFO);
        }
    }

    static class UnparseableLevelLogger extends RecordingLogger {
        UnparseableLevelLogger() {
            super(AuditLogLevel.WARNING);
        }
    }

    /**
     * Answers getSystemPropertyValueAsString(key, default) from the map and falls back to the
     * passed default. Other methods return null.
     */
    private static CoreBundleConfiguration configuration(Map<String, String> properties) {
        return (CoreBundleConfiguration) Proxy.newProxyInstance(AuditLogServiceImplTest.class.getClassLoader(),
                new Class<?>[]{CoreBundleConfiguration.class}, (proxy, method, args) ->
                        method.getName().equals("getSystemPropertyValueAsString")
                                        ? properties.getOrDefault((String) args[0], (String) args[1]) : null);
    }

    /**
     * Logs one entry per level, with the level's name as the action, so each logger's list shows
     * which levels got through.
     */
    private static void logEachLevel(AuditLogServiceImpl service) {
        for (AuditLogLevel level : AuditLogLevel.values()) {
            service.log(level, "tester", level.getName(), "entry", null, null);
        }
    }

    @Test
    void loggerGetsEntriesFromItsConfiguredOrDefaultLevelOn() {
        RecordingLogger byDefault = new RecordingLogger(AuditLogLevel.INFO);
        RecordingLogger errorOnly = new ErrorOnlyLogger();
        RecordingLogger unparseable = new UnparseableLevelLogger();
        // ERROR for ErrorOnlyLogger overrides its INFO default. LOUD is not a level, so
        // UnparseableLevelLogger keeps its WARNING default.
        AuditLogServiceImpl service = new AuditLogServiceImpl(null, configuration(Map.of(
                ErrorOnlyLogger.class.getName() + ".auditlog.level", "ERROR",
                UnparseableLevelLogger.class.getName() + ".auditlog.level", "LOUD")));
        service.setAuditLogger(byDefault);
        service.setAuditLogger(errorOnly);
        service.setAuditLogger(unparseable);

        logEachLevel(service);
        service.shutdownService();

        // INFO and above reach the default logger, and DEBUG is dropped.
        assertEquals(List.of("INFO", "WARNING", "ERROR"), byDefault.actions);
        assertEquals(List.of("ERROR"), errorOnly.actions);
        assertEquals(List.of("WARNING", "ERROR"), unparseable.actions);
    }

    @Test
    void queuedEntriesAreWrittenBeforeTheLoggersStop() {
        RecordingLogger logger = new RecordingLogger(AuditLogLevel.DEBUG);
        AuditLogServiceImpl service = new AuditLogServiceImpl(null, configuration(Map.of()));
        service.setAuditLogger(logger);

        logEachLevel(service);
        service.shutdownService();
        // An entry logged after shutdown is not written.
        service.log(AuditLogLevel.ERROR, "tester", "late", "entry", null, null);

        // All four levels arrive and none is marked after stop, so the queue was drained before
        // the logger stopped.
        assertEquals(List.of("DEBUG", "INFO", "WARNING", "ERROR"), logger.actions);
    }
}

/*
 * Fans out audit log entries to registered audit loggers on one background thread. setAuditLogger
 * registers a logger, replacing any earlier logger of the same class, and picks its minimum level
 * from a system property or the logger's default. log builds a single entry map with a timestamp
 * and a wrapping sequence number, then queues one write task for each logger whose level the entry
 * reaches; post-processing tasks returned by a logger are queued behind it. shutdownService stops
 * accepting entries, waits up to 10 seconds for queued work, then stops every logger.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.auditlog.AuditLogger;
import de.solnotor.bpc.core.auth.UserImpl;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class AuditLogServiceImpl implements AuditLogService, BpcService {

    private static final Logger LOG = Logger.getLogger(AuditLogServiceImpl.class.getName());

    /**
     * Static, so the sequence is shared by all instances of this service; it starts at 1 and is
     * wrapped back to 1 in log.
     */
    private static final AtomicInteger SEQ_COUNTER = new AtomicInteger(1);

    private final BundleContext bundleContext;
    /**
     * Maps each registered logger to the minimum level it receives; setAuditLogger keeps at most
     * one entry per logger class name.
     */
    private final Map<AuditLogger, AuditLogLevel> auditLoggers;
    /**
     * A single worker thread runs the log and post-processing tasks one at a time in the order
     * they were submitted.
     */
    private final ExecutorService executorService;
    private final CoreBundleConfiguration coreBundleConfiguration;
    /**
     * Set once by shutdownService; log checks it to drop new entries instead of queueing them.
     */
    private boolean shutdownInProgress = false;

    public AuditLogServiceImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        this.bundleContext = bundleContext;
        this.coreBundleConfiguration = coreBundleConfiguration;
        this.auditLoggers = new HashMap<>();
        this.executorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-auditlog"));
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        shutdownInProgress = true;
        // Tasks already queued still run, but no new ones are accepted; the loggers are stopped
        // only after the queued entries were written (or after 10 seconds).
        executorService.shutdown();
        try {
            executorService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // Each logger is stopped separately, so one failing stop is logged and does not prevent
        // stopping the rest.
        for (AuditLogger auditLogger : auditLoggers.keySet()) {
            try {
                auditLogger.stop();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Could not stop an audit logger.", ex);
            }
        }
    }

    /**
     * Linear search comparing fully qualified class names; returns null when no logger of that
     * class is registered.
     */
    public AuditLogger getAuditLogger(String auditLoggerClazz) {
        LOG.info("getAuditLogger auditLoggerClazz=" + auditLoggerClazz);
        for (AuditLogger auditLogger : auditLoggers.keySet()) {
            if (auditLogger.getClass().getName().equals(auditLoggerClazz)) {
                return auditLogger;
            }
        }
        return null;
    }

    @Override
    public void setAuditLogger(AuditLogger auditLogger) {
        LOG.info("setAuditLogger auditLogger=" + auditLogger);
        // Removing the old instance first keeps a re-registered logger class from receiving every
        // entry twice.
        AuditLogger existingAuditLogger = getAuditLogger(auditLogger.getClass().getName());
        if (existingAuditLogger != null) {
            auditLoggers.remove(existingAuditLogger);
        }

        String auditLoggerClazz = auditLogger.getClass().getName();
        AuditLogLevel auditLogLevel = auditLogger.getDefaultAuditLogLevel();
        // For a logger class x.y.MyLogger the property looked up is "x.y.MyLogger.auditlog.level".
        String auditLogLevelSystemPropertyName = auditLoggerClazz + ".auditlog.level";
        LOG.info(auditLogger.getClass().getSimpleName() + ": Trying to get the audit log level by using the system property name: " + auditLogLevelSystemPropertyName);
        String auditLogLevelString = coreBundleConfiguration.getSystemPropertyValueAsString(auditLogLevelSystemPropertyName, null);
        // A missing property, or a value that AuditLogLevel.parse cannot map (returns null), keeps
        // the logger's default level.
        if (auditLogLevelString != null) {
            AuditLogLevel parsedAuditLogLevel = AuditLogLevel.parse(auditLogLevelString);
            if (parsedAuditLogLevel != null) {
                auditLogLevel = parsedAuditLogLevel;
            }
        }
        LOG.info(auditLogger.getClass().getSimpleName() + ": Using the audit log level '" + auditLogLevel + "'");
        auditLoggers.put(auditLogger, auditLogLevel);

    }

    @Override
    public void log(final AuditLogLevel level, final String originator, final String action, final String description, final Object oldValues, final Object newValues) {
        // Passes a null external reference, so the resulting entry has no externalReference key at
        // all.
        log(level, originator, action, description, oldValues, newValues, null);
    }

    @Override
    public void log(final AuditLogLevel level, final String originator, final String action, final String description, final Object oldValues, final Object newValues, final Map<String, Object> externalReference) {
        // Entries arriving after shutdown began are discarded with a warning rather than queued on
        // the terminating executor.
        if (shutdownInProgress) {
            LOG.warning("Audit logging is ignored while shutdown is in progress.");
            return;
        }

        // DateTime
        String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

        // Generate a sequence number for each audit log entry by using a counter
        int seq = SEQ_COUNTER.getAndIncrement();
        // The call that receives Integer.MAX_VALUE resets the counter, so the next entry gets 1
        // instead of the counter overflowing to Integer.MIN_VALUE.
        if (seq == Integer.MAX_VALUE) {
            SEQ_COUNTER.set(1); // Reset the audit log entry counter
        }

        final Map<String, Object> logEntry = new HashMap<>();
        logEntry.put("level", level.getName());
        // A null, empty or whitespace-only originator such as "  " is stored as "[UNKNOWN]".
        logEntry.put("originator", originator == null || originator.trim().length() == 0 ? "[UNKNOWN]" : originator);
        logEntry.put("action", action);
        logEntry.put("description", description);
        // Users and maps become JSON strings here; other values, including strings and null, are
        // stored unchanged.
        logEntry.put("old", convertForOpenSearchTextTypeField(oldValues));
        logEntry.put("new", convertForOpenSearchTextTypeField(newValues));
        logEntry.put("timestamp", now);
        logEntry.put("timestamp_seq", seq);
        logEntry.put("serverName", coreBundleConfiguration.getBpcName());
        logEntry.put("serverUUID", coreBundleConfiguration.getServerUUID());
        if (externalReference != null) {
            logEntry.put("externalReference", externalReference);
        }
        // Every matching logger receives the same logEntry map instance, built once above.
        for (Map.Entry<AuditLogger, AuditLogLevel> auditLoggerAuditLogLevelEntry : auditLoggers.entrySet()) {
            final AuditLogger logger = auditLoggerAuditLogLevelEntry.getKey();
            final AuditLogLevel loggerLevel = auditLoggerAuditLogLevelEntry.getValue();

            // Levels are compared by their integer values
            if (level.intValue() < loggerLevel.intValue()) {
                // Only log if the level is at least the logger level
                continue;
            }

            // Wraps the logger call so that a thrown exception is logged as SEVERE and turned into
            // FALSE rather than escaping on the worker thread; nothing here reads the Boolean
            // result.
            final FutureTask<Boolean> logDataFutureTask = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        // Each call hands the logger a one-element list containing just this
                        // entry.
                        final FutureTask<Exception> postProcessingTask = logger.log(Arrays.asList(logEntry));
                        if (postProcessingTask != null) {
                            // Queued behind tasks already submitted, so post-processing runs after
                            // the log writes queued before it. Once shutdown began, it runs here.
                            try {
                                // Goes to the back of the same single-thread queue, so it runs
                                // after the log tasks submitted before it.
                                executorService.execute(postProcessingTask);
                            } catch (RejectedExecutionException ex) {
                                // After shutdown the executor rejects new tasks, so the
                                // post-processing runs immediately on the worker thread instead of
                                // being lost.
                                postProcessingTask.run();
                            }
                        }
                        return Boolean.TRUE;
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Could not perform the audit log.", ex);
                        return Boolean.FALSE;
                    }
                }
            });
            // Queued per logger, so a slow logger delays the later tasks of all loggers on the
            // single thread.
            executorService.execute(logDataFutureTask);
        }

    }

    /**
     * Converts the given value to a JSON string as long as a {@link UserImpl} instance
     * or a {@link Map} is given, so that it can be stored in a text type field.
     * Other values, and values that fail to convert, are returned unchanged.
     */
    private Object convertForOpenSearchTextTypeField(final Object value) {
        // Only UserImpl instances and maps are converted; if JsonUtil fails, the error is logged
        // and the original object is returned below.
        if (value instanceof UserImpl
                || value instanceof Map) {
            try {
                return JsonUtil.getInstance().convertPojoToJsonString(value);
            } catch (final Exception ex) {
                LOG.log(Level.SEVERE, "Failed to convert a " + UserImpl.class.getSimpleName() + " instance to a JSON string.", ex);
            }
        }
        return value;
    }
}

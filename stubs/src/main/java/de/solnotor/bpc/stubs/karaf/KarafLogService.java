/*
 * Stand-in for Karaf's log service (org.apache.karaf.log.core.LogService), which no bundle provides
 * when the program runs in plain Apache Felix. It answers the log levels from java.util.logging,
 * through which the program logs; Karaf's event buffer and appenders are not there.
 */
package de.solnotor.bpc.stubs.karaf;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.karaf.log.core.LogService;
import org.ops4j.pax.logging.spi.PaxAppender;
import org.ops4j.pax.logging.spi.PaxLoggingEvent;

/**
 * Levels in Karaf's names (TRACE, DEBUG, INFO, WARN, ERROR, OFF); the logger "ROOT" (or null) is the
 * root logger; the level of the program is that of its logger "de.solnotor.bpc".
 */
public class KarafLogService implements LogService {

    public static final String PROGRAM_LOGGER = "de.solnotor.bpc";

    @Override
    public String getLevel() {
        return getLevel(PROGRAM_LOGGER).get(PROGRAM_LOGGER);
    }

    @Override
    public void setLevel(String level) {
        setLevel(PROGRAM_LOGGER, level);
    }

    /**
     * The effective level of the logger: its own, else that of its nearest parent with one.
     */
    @Override
    public Map<String, String> getLevel(String logger) {
        Logger julLogger = julLogger(logger);
        while (julLogger.getLevel() == null && julLogger.getParent() != null) {
            julLogger = julLogger.getParent();
        }
        return Map.of(logger == null ? "ROOT" : logger, karafLevel(julLogger.getLevel()));
    }

    @Override
    public void setLevel(String logger, String level) {
        julLogger(logger).setLevel(switch (level.toUpperCase()) {
            case "TRACE" -> Level.FINEST;
            case "DEBUG" -> Level.FINE;
            case "INFO" -> Level.INFO;
            case "WARN" -> Level.WARNING;
            case "ERROR" -> Level.SEVERE;
            case "OFF" -> Level.OFF;
            default -> throw new IllegalArgumentException("unknown level " + level);
        });
    }

    private static Logger julLogger(String logger) {
        return Logger.getLogger(logger == null || "ROOT".equalsIgnoreCase(logger) ? "" : logger);
    }

    private static String karafLevel(Level level) {
        int value = level == null ? Level.INFO.intValue() : level.intValue();
        return value == Level.OFF.intValue() ? "OFF" : value >= Level.SEVERE.intValue() ? "ERROR" : value >= Level.WARNING.intValue() ? "WARN"
                : value >= Level.INFO.intValue() ? "INFO" : value >= Level.FINE.intValue() ? "DEBUG" : "TRACE";
    }

    @Override
    public void clearEvents() {
        throw new UnsupportedOperationException("no log event buffer without Karaf");
    }

    @Override
    public Iterable<PaxLoggingEvent> getEvents() {
        throw new UnsupportedOperationException("no log event buffer without Karaf");
    }

    @Override
    public Iterable<PaxLoggingEvent> getEvents(int maxNum) {
        throw new UnsupportedOperationException("no log event buffer without Karaf");
    }

    @Override
    public PaxLoggingEvent getLastException(String logger) {
        throw new UnsupportedOperationException("no log event buffer without Karaf");
    }

    @Override
    public void addAppender(PaxAppender appender) {
        throw new UnsupportedOperationException("no appenders without Karaf");
    }

    @Override
    public void removeAppender(PaxAppender appender) {
        throw new UnsupportedOperationException("no appenders without Karaf");
    }
}

package de.solnotor.bpc.util;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.logging.Logger;

public class TimeZoneUtil {

    private static final Logger LOG = Logger.getLogger(TimeZoneUtil.class.getName());

    private TimeZoneUtil() {
    }

    /**
     * The zone id to evaluate dates of a request in. A valid zone name (e.g. "Europe/Berlin") wins;
     * else the offset is used: an unsigned or negative number of up to three digits is taken as the
     * minutes that JavaScript's <code>Date.getTimezoneOffset()</code> gives (positive west of UTC, so
     * "-120" is "+02:00"), anything else as an ISO offset ("+02:00", "-05:30", "+2", "Z"). Null when
     * neither gives a zone.
     */
    public static String evalTimeZoneId(String timezoneOffset, String timezoneName) {
        if (!StringUtil.isNullOrEmpty(timezoneName) && !timezoneName.isBlank()) {
            try {
                return ZoneId.of(timezoneName.trim()).getId();
            } catch (DateTimeException ex) {
                LOG.warning("Ignoring the unknown time zone name '" + timezoneName + "'");
            }
        }
        if (!StringUtil.isNullOrEmpty(timezoneOffset) && !timezoneOffset.isBlank()) {
            String offset = timezoneOffset.trim();
            try {
                if (offset.matches("-?\\d{1,3}")) {
                    int minutesWestOfUtc = Integer.parseInt(offset);
                    return ZoneOffset.ofTotalSeconds(-minutesWestOfUtc * 60).getId();
                }
                return ZoneOffset.of(offset).getId();
            } catch (DateTimeException | NumberFormatException ex) {
                LOG.warning("Ignoring the invalid time zone offset '" + timezoneOffset + "'");
            }
        }
        return null;
    }
}

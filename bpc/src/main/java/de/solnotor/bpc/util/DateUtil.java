package de.solnotor.bpc.util;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

    private static final Pattern RELATIVE_VALUE = Pattern.compile("(\\d+)\\s*([a-z]+?)s?\\s+ago");
    private static final int MAX_NANOS_OF_MILLI = 999_999;

    private DateUtil() {
    }

    /**
     * The point in time that a relative value names, counted back from now in the default zone:
     * <code>"now"</code> or <code>"&lt;n&gt; &lt;unit&gt; ago"</code> with the units second, minute,
     * hour, day, week, month and year (singular or plural, also sec, min). Null or empty means now.
     *
     * @throws IllegalArgumentException for any other value
     */
    public static Date getDateForRelativeValue(String relative) {
        ZonedDateTime now = ZonedDateTime.now();
        if (relative == null || relative.isBlank()) {
            return Date.from(now.toInstant());
        }
        String value = relative.trim().toLowerCase(Locale.ROOT);
        if (value.equals("now")) {
            return Date.from(now.toInstant());
        }
        Matcher matcher = RELATIVE_VALUE.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid relative date '" + relative + "', expected e.g. '12 hours ago'");
        }
        long amount;
        try {
            amount = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid amount in the relative date '" + relative + "'", ex);
        }
        ChronoUnit unit = toUnit(matcher.group(2));
        if (unit == null) {
            throw new IllegalArgumentException("Unknown unit in the relative date '" + relative + "'");
        }
        return Date.from(now.minus(amount, unit).toInstant());
    }

    private static ChronoUnit toUnit(String unit) {
        switch (unit) {
            case "sec":
            case "second":
                return ChronoUnit.SECONDS;
            case "min":
            case "minute":
                return ChronoUnit.MINUTES;
            case "hour":
                return ChronoUnit.HOURS;
            case "day":
                return ChronoUnit.DAYS;
            case "week":
                return ChronoUnit.WEEKS;
            case "month":
                return ChronoUnit.MONTHS;
            case "year":
                return ChronoUnit.YEARS;
            default:
                return null;
        }
    }

    /**
     * A copy at the same millisecond with the sub-millisecond nanos set to their maximum, i.e. the
     * last instant of that millisecond; null for null.
     */
    public static Timestamp cloneTimestampAndMaximizeNanos(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        Timestamp clone = new Timestamp(timestamp.getTime());
        clone.setNanos((timestamp.getNanos() / 1_000_000) * 1_000_000 + MAX_NANOS_OF_MILLI);
        return clone;
    }

    /**
     * An exact copy, nanos included; null for null.
     */
    public static Timestamp cloneTimestampWithNanos(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        Timestamp clone = new Timestamp(timestamp.getTime());
        clone.setNanos(timestamp.getNanos());
        return clone;
    }

    /**
     * A new timestamp the given number of days (of 24 hours) after the given one, nanos kept; null
     * for null.
     */
    public static Timestamp addDaysToTimestamp(int days, Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        return Timestamp.from(timestamp.toInstant().plus(days, ChronoUnit.DAYS));
    }

    /**
     * A Gregorian calendar in the given zone (e.g. "Europe/Berlin", "UTC", "+02:00"); null for a
     * null or empty id, which callers take as the driver default.
     *
     * @throws IllegalArgumentException for an unknown zone id
     */
    public static Calendar getCalendar(String zoneId) {
        if (zoneId == null || zoneId.isBlank()) {
            return null;
        }
        try {
            return new GregorianCalendar(TimeZone.getTimeZone(ZoneId.of(zoneId.trim())));
        } catch (DateTimeException ex) {
            throw new IllegalArgumentException("Unknown time zone id '" + zoneId + "'", ex);
        }
    }
}

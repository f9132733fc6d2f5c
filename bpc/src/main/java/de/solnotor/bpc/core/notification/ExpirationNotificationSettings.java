package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.Setting;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * When to notify about something that expires, parsed from the value of a notification setting
 * (for example <code>licenseNotifications</code> of <code>_core</code>):
 * <code>{"daysBeforeExpiration": [30, 7, 1]}</code>, the numbers of days before the expiration
 * date on which a notification is due. An empty object, or a missing setting, means no
 * notification.
 */
public class ExpirationNotificationSettings {

    public static final String DAYS_BEFORE_EXPIRATION = "daysBeforeExpiration";

    /** Largest first. */
    private final List<Integer> daysBeforeExpiration;

    private ExpirationNotificationSettings(List<Integer> daysBeforeExpiration) {
        this.daysBeforeExpiration = daysBeforeExpiration;
    }

    /**
     * @throws IllegalArgumentException when the value is not an object, or its days are not a list
     * of whole numbers of zero or more (numbers or numeric strings)
     */
    public static ExpirationNotificationSettings of(Setting setting) {
        Object value = setting == null ? null : setting.getValue();
        if (value == null) {
            return new ExpirationNotificationSettings(Collections.emptyList());
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("The value of the setting '" + setting.getName() + "' is not an object: " + value);
        }
        Object days = ((Map<?, ?>) value).get(DAYS_BEFORE_EXPIRATION);
        if (days == null) {
            return new ExpirationNotificationSettings(Collections.emptyList());
        }
        if (!(days instanceof List)) {
            throw new IllegalArgumentException("'" + DAYS_BEFORE_EXPIRATION + "' of the setting '" + setting.getName() + "' is not a list: " + days);
        }
        TreeSet<Integer> parsed = new TreeSet<>(Collections.reverseOrder());
        for (Object day : (List<?>) days) {
            parsed.add(parseDays(setting.getName(), day));
        }
        return new ExpirationNotificationSettings(List.copyOf(parsed));
    }

    private static int parseDays(String settingName, Object day) {
        Integer days = null;
        if (day instanceof Integer || day instanceof Long || day instanceof Short) {
            days = ((Number) day).intValue();
        } else if (day instanceof String) {
            try {
                days = Integer.parseInt(((String) day).trim());
            } catch (NumberFormatException ex) {
                // not a number, refused below
            }
        }
        if (days == null || days < 0) {
            throw new IllegalArgumentException("'" + day + "' in '" + DAYS_BEFORE_EXPIRATION + "' of the setting '" + settingName
                    + "' is not a number of days of zero or more.");
        }
        return days;
    }

    /**
     * The days before the expiration date on which a notification is due, largest first.
     */
    public List<Integer> getDaysBeforeExpiration() {
        return daysBeforeExpiration;
    }

    @Override
    public String toString() {
        return "ExpirationNotificationSettings[" + DAYS_BEFORE_EXPIRATION + "=" + daysBeforeExpiration + "]";
    }
}

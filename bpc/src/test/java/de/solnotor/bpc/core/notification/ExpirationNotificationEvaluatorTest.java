/*
 * Checks that an expiry notice is due only when the days left match one of the configured counts,
 * here 30 and 7. The current day is passed in, so the results do not depend on the clock.
 */
package de.solnotor.bpc.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpirationNotificationEvaluatorTest {

    @Test
    void notifiesExactlyOnTheConfiguredDaysBeforeTheExpiry() {
        ExpirationNotificationSettings settings = ExpirationNotificationSettings.of(
                new SimpleSettingImpl(Map.of("daysBeforeExpiration", List.of(30, 7)), "apiKeysNotifications", "object", "apikeys"));
        // A fixed day makes the day and month arithmetic below reproducible.
        LocalDate today = LocalDate.of(2026, 12, 16);
        // Expiry seven days ahead matches the configured 7, and the evaluator reports exactly 7
        // days left.
        ExpirationNotificationEvaluator inSevenDays = new ExpirationNotificationEvaluator(today.plusDays(7), settings, today);
        assertTrue(inSevenDays.isTimeToNotify());
        assertEquals(7, inSevenDays.getExpiresInDays());
        // Eight days left matches no configured count.
        assertFalse(new ExpirationNotificationEvaluator(today.plusDays(8), settings, today).isTimeToNotify());
        // A date seven days in the past is not notified, although 7 is configured.
        assertFalse(new ExpirationNotificationEvaluator(today.minusDays(7), settings, today).isTimeToNotify());
        // One month and one day ahead gives a period whose month part is 1.
        assertEquals(1, new ExpirationNotificationEvaluator(today.plusMonths(1).plusDays(1), settings, today).getExpiresInPeriod().getMonths());
    }
}

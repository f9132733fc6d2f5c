/*
 * Compares today with an expiration date and checks whether the whole number of days left is one
 * of the configured days before expiration.
 */
package de.solnotor.bpc.core.notification;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;

/**
 * Tells whether today is one of the days before an expiration date on which a notification is due.
 */
public class ExpirationNotificationEvaluator {

    private final LocalDate expiryDate;
    private final LocalDate today;
    private final ExpirationNotificationSettings settings;

    public ExpirationNotificationEvaluator(LocalDate expiryDate, ExpirationNotificationSettings settings) {
        this(expiryDate, settings, LocalDate.now());
    }

    /**
     * Lets the caller fix today; the public constructor reads LocalDate.now() once, so one
     * evaluator's answers stay the same for its whole life.
     */
    ExpirationNotificationEvaluator(LocalDate expiryDate, ExpirationNotificationSettings settings, LocalDate today) {
        this.expiryDate = expiryDate;
        this.settings = settings;
        this.today = today;
    }

    /**
     * Counts whole days and is negative once the date has passed, for example -2 when the expiry
     * was two days ago.
     */
    public long getExpiresInDays() {
        return ChronoUnit.DAYS.between(today, expiryDate);
    }

    public Period getExpiresInPeriod() {
        return Period.between(today, expiryDate);
    }

    public boolean isTimeToNotify() {
        long days = getExpiresInDays();
        // Past dates never notify; with days [30, 7, 1], 7 days left gives true and 6 gives false.
        return days >= 0 && settings.getDaysBeforeExpiration().contains((int) days);
    }
}

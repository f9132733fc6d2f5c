/*
 * Checks which values of an expiration notification setting are accepted, building each setting
 * from JSON the way a stored setting is read.
 */
package de.solnotor.bpc.core.notification;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import org.junit.jupiter.api.Test;

class ExpirationNotificationSettingsTest {

    private static ExpirationNotificationSettings of(String value) throws Exception {
        return ExpirationNotificationSettings.of(new ObjectMapper().readValue(
                "{\"name\": \"licenseNotifications\", \"type\": \"object\", \"value\": " + value + "}", SimpleSettingImpl.class));
    }

    @Test
    void daysBeforeExpirationAreWholeNumbersOfZeroOrMore() throws Exception {
        // These calls pass by returning without an exception: an empty object, a list mixing a
        // number, a numeric string and zero, and a null setting.
        of("{}");
        of("{\"daysBeforeExpiration\": [30, \"7\", 0]}");
        ExpirationNotificationSettings.of(null);
        // A negative number, non-numeric text, a fraction, a single number instead of a list, and
        // a value that is not an object are each refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> of("{\"daysBeforeExpiration\": [-1]}"));
        assertThrows(IllegalArgumentException.class, () -> of("{\"daysBeforeExpiration\": [\"soon\"]}"));
        assertThrows(IllegalArgumentException.class, () -> of("{\"daysBeforeExpiration\": [1.5]}"));
        assertThrows(IllegalArgumentException.class, () -> of("{\"daysBeforeExpiration\": 30}"));
        assertThrows(IllegalArgumentException.class, () -> of("\"30\""));
    }
}

/*
 * Unit tests for LogServiceModuleInstance.FieldsConfig, built from three fields: one timestamp
 * field and two text fields, one of which is marked to be skipped. One test replaces sysdate
 * placeholders with a fixed write time, and the other drops the skipped fields before data goes to
 * OpenSearch.
 */
package de.solnotor.bpc.logservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.logservice.LogServiceModuleInstance.FieldsConfig;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LogServiceModuleInstanceTest {

    private final FieldsConfig fields = new FieldsConfig(Map.of(
            "Created", new FieldsConfig.Field("timestamp", false),
            "secret", new FieldsConfig.Field("text", true),
            "note", new FieldsConfig.Field("text", false)), Map.of());

    @Test
    void sysdateOfATimestampFieldBecomesTheTimeOfTheWrite() {
        ZonedDateTime now = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneOffset.ofHours(2));
        // The key CREATED matches the field Created through the lower-cased name set, and the
        // value " sysdate " matches despite its spaces and case. It becomes the fixed time with
        // its +02:00 offset, while note keeps SYSDATE because note is not a timestamp field, and
        // other stays unchanged.
        Map<String, Object> data = FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(
                Map.of("CREATED", " sysdate ", "note", "SYSDATE", "other", 1), fields.getParentTimestampFieldsInLowerCase(), now, null);
        assertEquals(Map.of("CREATED", "2024-05-06T07:08:09+02:00", "note", "SYSDATE", "other", 1), data);
    }

    @Test
    void fieldsMarkedSkipOSAreLeftOut() {
        // Only secret was created with the skip flag true.
        assertEquals(Set.of("secret"), fields.getOpenSearchParentFieldsToSkip());
        assertEquals(Map.of("note", "n"), FieldsConfig.createDataContainerWithoutFieldsToSkip(Map.of("note", "n", "secret", "s"), fields.getOpenSearchParentFieldsToSkip()));
    }
}

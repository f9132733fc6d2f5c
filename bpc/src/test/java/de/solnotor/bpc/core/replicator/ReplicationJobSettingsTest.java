/*
 * Checks how a replication job reads its start date and organization id from module settings,
 * built here from a list of just those two string settings.
 */
package de.solnotor.bpc.core.replicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReplicationJobSettingsTest {

    private static ReplicationJobSettings settings(String startDate) {
        // The start date varies per call, while the organization id is always a single space.
        return new ReplicationJobSettings(new SimpleModuleConfig(new SettingsImpl(List.of(
                new SimpleSettingImpl(startDate, ReplicationJobSettings.REPLICATION_START_DATE_FIELD, "string", "replication"),
                new SimpleSettingImpl(" ", ReplicationJobSettings.VAM_ORGANIZATION_ID_FIELD, "string", "replication")))));
    }

    @Test
    void theStartDateIsAnInstantOrADayInUtcAndTheEpochWhenEmpty() {
        // A full instant is kept as is, while a plain date is read as midnight UTC.
        assertEquals(Instant.parse("2020-01-31T12:00:00Z"), settings("2020-01-31T12:00:00Z").getReplicationStartDateAsDate().toInstant());
        assertEquals(Instant.parse("2020-01-31T00:00:00Z"), settings("2020-01-31").getReplicationStartDateAsDate().toInstant());
        // An empty start date gives the epoch, and a dd.MM.yyyy date is refused with
        // IllegalArgumentException.
        assertEquals(Instant.EPOCH, settings("").getReplicationStartDateAsDate().toInstant());
        assertThrows(IllegalArgumentException.class, () -> settings("31.01.2020").getReplicationStartDateAsDate());
        // The blank organization id reads as null.
        assertNull(settings("").getVamOrganizationId());
    }
}

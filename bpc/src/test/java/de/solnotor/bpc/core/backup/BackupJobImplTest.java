/*
 * Tests a backup job built from a settings map: the snapshot names it creates and recognises as
 * its own, and when it reports that a new backup is due. A second test checks that settings
 * missing from the input take default values and that the written value builds an equal setting
 * again.
 */
package de.solnotor.bpc.core.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.backup.SnapshotName;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BackupJobImplTest {

    @Test
    void aJobKnowsItsSnapshotsByNameAndIsDueOnceItsIntervalHasPassed() {
        // The first constructor argument is null, which is enough for naming and timing; the
        // setting asks for a backup every 60 seconds of the index orders.
        BackupJobImpl job = new BackupJobImpl(null, "Orders Job", BackupSettingFactory.createFrom(Map.of("backupIntervalInSeconds", 60), List.of("orders")));
        String name = job.createNewSnapshotName().asString();
        // The job name "Orders Job" appears lowercased, with its space replaced by an underscore,
        // and is followed by a dash and 17 digits.
        assertTrue(name.matches("backup-orders_job-\\d{17}"), name);
        assertTrue(SnapshotName.parse(name).hasPrefix(job.getSnapshotNamePrefix()));
        BackupJobImpl longerJob = new BackupJobImpl(null, "orders job-2", job.getBackupSetting());
        // "orders job-2" begins with the same characters as the first job's name, yet its snapshot
        // names must not count as having that job's prefix, so a name that merely starts the same
        // way does not match.
        assertFalse(longerJob.createNewSnapshotName().hasPrefix(job.getSnapshotNamePrefix()));

        // A job with no recorded latest backup is due at once.
        assertTrue(job.isItTimeToCreateABackup());
        // With a 60 second interval, a backup 59 seconds ago is not yet due and one 60 seconds ago
        // is, so reaching the interval exactly counts as due.
        job.setTimestampOfLatestBackup(System.currentTimeMillis() - 59_000);
        assertFalse(job.isItTimeToCreateABackup());
        job.setTimestampOfLatestBackup(System.currentTimeMillis() - 60_000);
        assertTrue(job.isItTimeToCreateABackup());
    }

    @Test
    void missingSettingsTakeTheirDefaultsAndTheValueReadsBackAsWritten() {
        Object value = BackupSettingFactory.asBackupJobSettingValue(BackupSettingFactory.createFrom(null, List.of("b", "a")));
        // With no settings map, enabled becomes true, the interval 86,400 seconds (one day) and
        // the retention 604,800 seconds (seven days), all as long values; the indices come out in
        // the order a, b although given as b, a.
        assertEquals(Map.of("settings", Map.of("enabled", true, "backupIntervalInSeconds", 86_400L, "keepBackupsDurationInSeconds", 604_800L),
                "indices", List.of("a", "b")), value);
        Map<?, ?> map = (Map<?, ?>) value;
        // Reading the written map back gives a setting equal to one built directly, so writing and
        // reading are inverse.
        assertEquals(BackupSettingFactory.createFrom(null, List.of("a", "b")), BackupSettingFactory.createFrom(map.get("settings"), (List<?>) map.get("indices")));
    }
}

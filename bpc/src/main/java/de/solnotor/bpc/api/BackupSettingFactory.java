package de.solnotor.bpc.api;

import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the value of a backup job in the core setting backupJobs:
 * <code>{"settings": {"enabled": true, "backupIntervalInSeconds": 86400,
 * "keepBackupsDurationInSeconds": 604800}, "indices": ["bpc-configuration"]}</code>. A missing
 * entry takes its default (enabled, daily, kept a week). The jobs are looked at every minute, so
 * an interval below 60 seconds acts as one of a minute.
 */
public final class BackupSettingFactory {

    public static final long DEFAULT_BACKUP_INTERVAL_IN_SECONDS = 86_400;
    public static final long DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS = 604_800;

    private BackupSettingFactory() {
    }

    public static BackupSetting createFrom(Object settings, Collection<?> indices) {
        Map<?, ?> values = settings instanceof Map ? (Map<?, ?>) settings : Map.of();
        Set<String> indicesToBackup = new HashSet<>();
        if (indices != null) {
            indices.forEach(index -> indicesToBackup.add(String.valueOf(index)));
        }
        return new BackupSetting(!Boolean.FALSE.equals(values.get("enabled")),
                asLong(values.get("backupIntervalInSeconds"), DEFAULT_BACKUP_INTERVAL_IN_SECONDS),
                asLong(values.get("keepBackupsDurationInSeconds"), DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS), indicesToBackup);
    }

    public static Object asBackupJobSettingValue(BackupSetting backupSetting) {
        return MapUtil.mapOf("settings", MapUtil.mapOf("enabled", backupSetting.isEnabled(),
                        "backupIntervalInSeconds", backupSetting.getBackupIntervalInSeconds(),
                        "keepBackupsDurationInSeconds", backupSetting.getKeepBackupsDurationInSeconds()),
                "indices", new ArrayList<>(backupSetting.getIndicesToBackup()));
    }

    private static long asLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Not a number of seconds: " + value, ex);
        }
    }
}

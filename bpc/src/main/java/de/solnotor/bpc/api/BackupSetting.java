/*
 * Immutable value of how one backup job runs. The constructor copies the indices into a sorted,
 * unmodifiable set, so equals, hashCode and toString do not depend on the caller's set order or on
 * later changes to that set. copyOf opens a Builder that keeps the enabled flag, interval and keep
 * duration of its source and lets only the indices be replaced.
 */
package de.solnotor.bpc.api;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * How a backup job backs up: whether it is enabled, the seconds between two snapshots, the
 * seconds a snapshot is kept and the indices (or aliases) it takes.
 */
public final class BackupSetting {

    private final boolean enabled;
    private final long backupIntervalInSeconds;
    private final long keepBackupsDurationInSeconds;
    private final Set<String> indicesToBackup;

    public BackupSetting(boolean enabled, long backupIntervalInSeconds, long keepBackupsDurationInSeconds, Set<String> indicesToBackup) {
        this.enabled = enabled;
        this.backupIntervalInSeconds = backupIntervalInSeconds;
        this.keepBackupsDurationInSeconds = keepBackupsDurationInSeconds;
        // TreeSet sorts by natural order and drops duplicates, so {"b","a","a"} becomes [a, b]; a
        // null set or a null element throws NullPointerException here.
        this.indicesToBackup = Collections.unmodifiableSet(new TreeSet<>(indicesToBackup));
    }

    public static Builder copyOf(BackupSetting backupSetting) {
        return new Builder(backupSetting);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getBackupIntervalInSeconds() {
        return backupIntervalInSeconds;
    }

    public long getKeepBackupsDurationInSeconds() {
        return keepBackupsDurationInSeconds;
    }

    public Set<String> getIndicesToBackup() {
        return indicesToBackup;
    }

    @Override
    public boolean equals(Object o) {
        // With pattern-matching instanceof, a null or foreign object gives false; the sorted sets
        // compare element by element.
        return o instanceof BackupSetting that && enabled == that.enabled && backupIntervalInSeconds == that.backupIntervalInSeconds
                && keepBackupsDurationInSeconds == that.keepBackupsDurationInSeconds && indicesToBackup.equals(that.indicesToBackup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, backupIntervalInSeconds, keepBackupsDurationInSeconds, indicesToBackup);
    }

    @Override
    public String toString() {
        return "BackupSetting{enabled=" + enabled + ", backupIntervalInSeconds=" + backupIntervalInSeconds
                + ", keepBackupsDurationInSeconds=" + keepBackupsDurationInSeconds + ", indicesToBackup=" + indicesToBackup + "}";
    }

    public static final class Builder {

        private final BackupSetting from;
        private Set<String> indicesToBackup;

        private Builder(BackupSetting from) {
            this.from = from;
            // Starts from the source's already copied set; build copies it again through the
            // constructor even when withIndicesToBackup is never called.
            this.indicesToBackup = from.indicesToBackup;
        }

        public Builder withIndicesToBackup(Set<String> indicesToBackup) {
            this.indicesToBackup = indicesToBackup;
            return this;
        }

        public BackupSetting build() {
            // Returns a new instance and leaves the source unchanged; a null set given to
            // withIndicesToBackup fails here.
            return new BackupSetting(from.enabled, from.backupIntervalInSeconds, from.keepBackupsDurationInSeconds, indicesToBackup);
        }
    }
}

/*
 * Keeps backup jobs keyed by their identifier in lower case, so lookups, membership checks and
 * removal ignore letter case, and adding a job whose identifier differs only in case replaces the
 * earlier one. Null jobs and null or empty identifiers are ignored, or answered with null or
 * false. A flag records whether the set came from invalid setting values; it counts in equality
 * and hashing alongside the jobs.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BackupJobs implements Iterable<BackupJob> {

    /**
     * Keys are always produced by toLowerCase, so every lookup must lower-case its argument the
     * same way.
     */
    private final Map<String, BackupJob> container;
    private boolean initializedFromInvalidSettingValues;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    public BackupJobs() {
        this.container = new HashMap<>();
        this.initializedFromInvalidSettingValues = false;
    }

    /**
     * Only the jobs are copied, by reference, through addAll; the flag stays false whatever the
     * other container holds, and a null argument gives an empty set.
     */
    public BackupJobs(final BackupJobs otherContainer) {
        this();
        this.addAll(otherContainer);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public void add(final BackupJob backupJob) {
        if (backupJob != null) {
            // Adding "Daily" after "daily" leaves one entry, holding the later job.
            container.put(backupJob.getBackupJobIdentifier().toLowerCase(), backupJob);
        }
    }

    public void addAll(final BackupJobs backupJobs) {
        if (backupJobs != null) {
            for (BackupJob backupJob : backupJobs) {
                add(backupJob);
            }
        }
    }

    public BackupJob get(final String backupJobIdentifier) {
        // For example, get("DAILY") finds a job stored under "daily"; an empty identifier returns
        // null without touching the map.
        return StringUtil.isNullOrEmpty(backupJobIdentifier) ? null : container.get(backupJobIdentifier.toLowerCase());
    }

    public boolean contains(final String backupJobIdentifier) {
        return !StringUtil.isNullOrEmpty(backupJobIdentifier) && container.containsKey(backupJobIdentifier.toLowerCase());
    }

    public boolean contains(final BackupJob backupJob) {
        // Delegates to the identifier check so the same case folding applies.
        return backupJob != null && contains(backupJob.getBackupJobIdentifier());
    }

    public BackupJob remove(final String backupJobIdentifier) {
        if (!StringUtil.isNullOrEmpty(backupJobIdentifier)) {
            return container.remove(backupJobIdentifier.toLowerCase());
        }
        return null;
    }

    public BackupJob remove(final BackupJob backupJob) {
        if (backupJob != null) {
            return remove(backupJob.getBackupJobIdentifier());
        }
        return null;
    }

    public int size() {
        return container.size();
    }

    public void clear() {
        container.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    ///////////////////////////////////////////////////////////////////////////

    public boolean isInitializedFromInvalidSettingValues() {
        return initializedFromInvalidSettingValues;
    }

    public void setInitializedFromInvalidSettingValues(final boolean initializedFromInvalidSettingValues) {
        this.initializedFromInvalidSettingValues = initializedFromInvalidSettingValues;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Equals and HashCode
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(final Object o) {
        // Two containers are equal only if their flags match and their maps hold the same
        // lower-cased keys with equal jobs.
        if (o instanceof BackupJobs that) {
            return initializedFromInvalidSettingValues == that.initializedFromInvalidSettingValues &&
                    Objects.equals(container, that.container);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, initializedFromInvalidSettingValues);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Iterator
    ///////////////////////////////////////////////////////////////////////////

    @NotNull
    @Override
    public Iterator<BackupJob> iterator() {
        // Order follows the hash map, not insertion; removing through this iterator removes the
        // job from the container.
        return container.values().iterator();
    }
}

/*
 * Collects the database ids matched by one percolator in two sets, new or updated and deleted,
 * each keeping first-seen order and ignoring repeats.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the documents one percolator matched, each kept once per kind in the order found.
 */
public class PercolatorRelatedDatabaseIDsImpl implements PercolatorRelatedDatabaseIDs {

    private final Set<String> newOrUpdatedDatabaseIDs = new LinkedHashSet<>();
    private final Set<String> deletedDatabaseIDs = new LinkedHashSet<>();

    @Override
    public void keepAsNewOrUpdatedDatabaseId(String databaseId) {
        newOrUpdatedDatabaseIDs.add(databaseId);
    }

    @Override
    public void keepAsDeletedDatabaseId(String databaseId) {
        deletedDatabaseIDs.add(databaseId);
    }

    @Override
    public Set<String> getNewOrUpdatedDatabaseIDs() {
        // Returns the live set itself, so a caller's change shows here; the manager copies it into
        // a list before sending it out.
        return newOrUpdatedDatabaseIDs;
    }

    @Override
    public Set<String> getDeletedDatabaseIDs() {
        return deletedDatabaseIDs;
    }
}

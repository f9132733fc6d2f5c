package de.solnotor.bpc.api;

import java.util.Set;

/**
 * The ids of the documents one percolator matched, by what happened to them.
 */
public interface PercolatorRelatedDatabaseIDs {

    void keepAsNewOrUpdatedDatabaseId(String databaseId);

    void keepAsDeletedDatabaseId(String databaseId);

    Set<String> getNewOrUpdatedDatabaseIDs();

    Set<String> getDeletedDatabaseIDs();
}

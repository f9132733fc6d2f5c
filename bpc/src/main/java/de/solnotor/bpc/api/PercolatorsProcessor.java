/*
 * The keep methods gather ids from a BulkResponse, an IndexResponse or a plain collection. The
 * process methods look up matching percolators and can fail with OpenSearchRelatedException. The
 * result, from getPercolatorsAndTheirRelatedDatabaseIDs, maps each percolator to the ids it
 * matched. PercolatorsManager.informClientsAboutReplicatedData takes such a processor to tell
 * those owners.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;

/**
 * Collects the ids of the documents written to or deleted from one index and finds the
 * percolators of the index that match them.
 */
public interface PercolatorsProcessor {

    boolean existSomePercolators();

    boolean hasData();

    Set<Percolator> getAllPercolators();

    /**
     * A limit that a processor can compare with the number of kept ids, as
     * hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor reports.
     */
    void setMaxNumberOfProcessableDatabaseIDs(long maxNumberOfProcessableDatabaseIDs);

    long getNumberOfNewAndUpdatedDatabaseIDs();

    long getNumberOfNewDatabaseIDs();

    List<String> getNewDatabaseIDs();

    long getNumberOfUpdatedDatabaseIDs();

    List<String> getUpdatedDatabaseIDs();

    long getNumberOfDeletedDatabaseIDs();

    List<String> getDeletedDatabaseIDs();

    boolean hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor();

    Map<Percolator, PercolatorRelatedDatabaseIDs> getPercolatorsAndTheirRelatedDatabaseIDs();

    void keepDeletedDatabaseIDs(Collection<String> databaseIDs);

    void keepDatabaseIDsOfNewOrUpdatedRecordsFromBulkResponse(BulkResponse bulkResponse);

    void keepDatabaseIDFromIndexResponse(IndexResponse indexResponse);

    void processForNewOrUpdated() throws OpenSearchRelatedException;

    void processForDeleted() throws OpenSearchRelatedException;

    /**
     * Unlike the no-argument form, the ids to process are passed in directly.
     */
    void processForDeleted(List<String> databaseIDs) throws OpenSearchRelatedException;
}

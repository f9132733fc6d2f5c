package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Set;

import org.opensearch.action.bulk.BulkResponse;

/**
 * Finds the percolators stored in an index and tells their owners about the documents of the
 * index that they match.
 */
public interface PercolatorsManager {

    /**
     * The percolators of the index that have an owner; none when the index does not exist.
     */
    Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws OpenSearchRelatedException;

    /**
     * Tells the owner of each percolator the processor found matches for.
     */
    void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor);

    /**
     * Finds the percolators of the index that match the documents the bulk wrote to it, and tells
     * their owners.
     */
    void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse) throws OpenSearchRelatedException;
}

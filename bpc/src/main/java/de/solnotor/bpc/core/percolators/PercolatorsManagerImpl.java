/*
 * Finds the valid percolators stored in an index and, after a bulk replication, lets a processor
 * match the written records against them, then fires one event per percolator to its owner. Lookup
 * searches for documents holding the percolator query field and keeps only ids with an owner. The
 * bulk path builds the processor, feeds it the bulk response, runs the new-or-updated matching and
 * hands it to the notifying overload. That overload either asks every percolator's owner to reload
 * or sends each matched percolator its id lists.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Tells the owners of the percolators of an index, each by an event that the websocket forwards
 * to the owner's sessions only: topic {@link #TOPIC_PERCOLATOR_MATCHED}, properties "index",
 * "percolator" (its id), "newOrUpdatedIDs" and "deletedIDs" (the matched document ids). When the
 * processor got too many ids to find the matches, every owner is told "reloadRequired" instead.
 */
public class PercolatorsManagerImpl implements PercolatorsManager {

    private static final Logger LOG = Logger.getLogger(PercolatorsManagerImpl.class.getName());

    public static final String TOPIC_PERCOLATOR_MATCHED = "de/solnotor/bpc/core/percolators/matched";
    static final String PERCOLATOR_QUERY_FIELD = "_percolator_query";

    private final EventManager eventManager;

    public PercolatorsManagerImpl(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * None when the index does not exist.
     */
    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws OpenSearchRelatedException {
        // Asks for up to 1000 hits per request and no source, since only the document id is used
        // to build each percolator.
        SearchRequest request = new SearchRequest(index).source(new SearchSourceBuilder().fetchSource(false).size(1000)
                .query(QueryBuilders.existsQuery(PERCOLATOR_QUERY_FIELD)));
        Set<Percolator> percolators = new HashSet<>();
        try {
            oss.search(request, hit -> {
                Percolator percolator = new PercolatorImpl(index, hit.getId());
                // Ids not of the form percolator:owner:name have no owner and are skipped, so
                // their documents are never told anything.
                if (percolator.isValid()) {
                    percolators.add(percolator);
                }
            });
        } catch (OpenSearchIndexNotFoundException ex) {
            // A missing index is not an error here; the method goes on and returns the empty set.
            LOG.fine("No percolators in the missing index " + index);
        }
        return percolators;
    }

    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse) throws OpenSearchRelatedException {
        // Percolators are looked up anew for each bulk response; a missing index gives an empty
        // set rather than an exception.
        PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, getAllValidPercolatorsFromIndex(oss, index));
        percolatorsProcessor.keepDatabaseIDsOfNewOrUpdatedRecordsFromBulkResponse(bulkResponse);
        // Order matters: the ids have to be kept from the bulk response before the matching step
        // runs over them.
        percolatorsProcessor.processForNewOrUpdated();
        informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
    }

    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor) {
        // A null processor means nothing to report, so no event is fired.
        if (percolatorsProcessor == null) {
            return;
        }
        // With too many ids there are no per-record matches; every known percolator gets
        // reloadRequired=true instead, and the method returns before the match loop.
        if (percolatorsProcessor.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
            for (Percolator percolator : percolatorsProcessor.getAllPercolators()) {
                tell(percolator, MapUtil.mapOf("index", index, "percolator", percolator.getUID(), "reloadRequired", true));
            }
            return;
        }
        // Only percolators present in the processor's match map are told; the id sets are copied
        // into lists so the event carries a snapshot.
        for (Map.Entry<Percolator, PercolatorRelatedDatabaseIDs> match : percolatorsProcessor.getPercolatorsAndTheirRelatedDatabaseIDs().entrySet()) {
            tell(match.getKey(), MapUtil.mapOf("index", index, "percolator", match.getKey().getUID(),
                    "newOrUpdatedIDs", new ArrayList<>(match.getValue().getNewOrUpdatedDatabaseIDs()),
                    "deletedIDs", new ArrayList<>(match.getValue().getDeletedDatabaseIDs())));
        }
    }

    /**
     * Each event goes to exactly one user, the percolator's owner, through the
     * _websocketRecipients property; the given map is changed in place, so it has to accept put.
     */
    private void tell(Percolator percolator, Map<String, Object> properties) {
        LOG.fine("Telling " + percolator.getOwner() + " about " + properties);
        WebsocketRecipients recipients = new WebsocketRecipients();
        recipients.setUsers(Set.of(percolator.getOwner()));
        properties.put("_websocketRecipients", recipients);
        eventManager.fireEvent(TOPIC_PERCOLATOR_MATCHED, properties);
    }
}

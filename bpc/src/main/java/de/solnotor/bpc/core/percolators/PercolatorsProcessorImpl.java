/*
 * Tracks the IDs of documents written to or deleted from one OpenSearch index, including the real
 * indices behind it when it is an alias, and later finds which stored percolator queries match
 * each of those documents. The keep methods sort bulk and single index responses into new or
 * updated IDs by document version, and take deleted IDs as given, counting all of them against a
 * cap. Once the total passes the cap, the ID lists are dropped and every processing call returns
 * without searching. processForNewOrUpdated and processForDeleted each run once, sending one
 * percolate search per ID to the same index and recording each ID under every percolator that
 * matched it.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.MultiSearchRequest;
import org.opensearch.action.search.MultiSearchResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class PercolatorsProcessorImpl implements PercolatorsProcessor {

  private static final Logger LOGGER = LogManager.getLogger(PercolatorsProcessorImpl.class);

  /**
   * The cap applies to the sum of new, updated and deleted counts: with 5000, exactly 5000 IDs can
   * still be processed and the 5001st counted ID drops the lists.
   */
  private static final long DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS = 5000;

  private final OpenSearchService oss;
  private final String osIndex;
  /**
   * Looked up once, at construction, so only the index names known then are recognised in
   * responses.
   */
  private final Set<String> realIndexNames;
  private final Set<Percolator> percolators;
  private long maxNumberOfProcessableDatabaseIDs;
  /**
   * Filled only by processDatabaseIDs; repeated processing adds to the same entries instead of
   * replacing them.
   */
  private final Map<Percolator, PercolatorRelatedDatabaseIDs> percolatorsAndTheirRelatedDatabaseIDs;
  private boolean newAndUpdatedAlreadyProcessed;
  private List<String> newDatabaseIDs;
  /**
   * The counters grow even when an ID is not stored (null ID, or lists already dropped), so they
   * can exceed the list sizes and alone decide the cap check.
   */
  private long numberOfNewDatabaseIDs;
  private List<String> updatedDatabaseIDs;
  private long numberOfUpdatedDatabaseIDs;
  private boolean deletedAlreadyProcessed;
  private List<String> deletedDatabaseIDs;
  private long numberOfDeletedDatabaseIDs;

  public PercolatorsProcessorImpl(OpenSearchService oss, String osIndex, Set<Percolator> percolators) throws OpenSearchRelatedException {
    super();
    this.oss = oss;
    this.osIndex = osIndex;
    this.realIndexNames = oss.getIndexNamesWithAlias(osIndex);
    this.percolators = percolators;
    this.maxNumberOfProcessableDatabaseIDs = DEFAULT_MAX_NUMBER_OF_PROCESSABLE_DATABASE_IDS;
    this.percolatorsAndTheirRelatedDatabaseIDs = new HashMap<>();
    this.newAndUpdatedAlreadyProcessed = false;
    this.newDatabaseIDs = new ArrayList<>();
    this.numberOfNewDatabaseIDs = 0;
    this.updatedDatabaseIDs = new ArrayList<>();
    this.numberOfUpdatedDatabaseIDs = 0;
    this.deletedAlreadyProcessed = false;
    this.deletedDatabaseIDs = new ArrayList<>();
    this.numberOfDeletedDatabaseIDs = 0;
  }

  @Override
  public boolean existSomePercolators() {
    return !this.percolators.isEmpty();
  }

  @Override
  public boolean hasData() {
    // Stays true after the lists have been dropped for exceeding the cap, because it reads only
    // the counters.
    return this.numberOfNewDatabaseIDs > 0 || this.numberOfUpdatedDatabaseIDs > 0 || this.numberOfDeletedDatabaseIDs > 0;
  }

  @Override
  public Set<Percolator> getAllPercolators() {
    return this.percolators;
  }

  @Override
  public void setMaxNumberOfProcessableDatabaseIDs(long maxNumberOfProcessableDatabaseIDs) {
    this.maxNumberOfProcessableDatabaseIDs = maxNumberOfProcessableDatabaseIDs;
  }

  @Override
  public long getNumberOfNewAndUpdatedDatabaseIDs() {
    return this.numberOfNewDatabaseIDs + this.numberOfUpdatedDatabaseIDs;
  }

  @Override
  public long getNumberOfNewDatabaseIDs() {
    return this.numberOfNewDatabaseIDs;
  }

  @Override
  public List<String> getNewDatabaseIDs() {
    // Returns the internal list itself, which is null once the cap has been exceeded.
    return this.newDatabaseIDs;
  }

  @Override
  public long getNumberOfUpdatedDatabaseIDs() {
    return this.numberOfUpdatedDatabaseIDs;
  }

  @Override
  public List<String> getUpdatedDatabaseIDs() {
    return this.updatedDatabaseIDs;
  }

  @Override
  public long getNumberOfDeletedDatabaseIDs() {
    return this.numberOfDeletedDatabaseIDs;
  }

  @Override
  public List<String> getDeletedDatabaseIDs() {
    return this.deletedDatabaseIDs;
  }

  @Override
  public boolean hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor() {
    // Strictly greater: a total equal to the cap still counts as processable.
    if (this.numberOfNewDatabaseIDs + this.numberOfUpdatedDatabaseIDs + this.numberOfDeletedDatabaseIDs > this.maxNumberOfProcessableDatabaseIDs) {
      return true;
    }
    return false;
  }

  private void resetDueToTooManyDatabaseIDsToGetThePercolatorsFor() {
    // Counters are kept, so the cap check stays true; the keep helpers test for null lists and
    // stop adding once this has run.
    this.newDatabaseIDs = null;
    this.updatedDatabaseIDs = null;
    this.deletedDatabaseIDs = null;
  }

  @Override
  @NotNull
  public Map<Percolator, PercolatorRelatedDatabaseIDs> getPercolatorsAndTheirRelatedDatabaseIDs() {
    return this.percolatorsAndTheirRelatedDatabaseIDs;
  }

  @Override
  public void keepDeletedDatabaseIDs(Collection<String> databaseIDs) {
    LOGGER.info("keepDeletedDatabaseIDs databaseIDs=...");
    if (databaseIDs == null || databaseIDs.isEmpty()) {
      return;
    }

    if (!this.existSomePercolators()) {
      return;
    }

    // Counted before storing so that the cap check in the helper already includes this batch;
    // duplicates are counted and stored again.
    this.numberOfDeletedDatabaseIDs += databaseIDs.size();
    this.keepAsDeletedDatabaseIDs(databaseIDs);
  }

  @Override
  public void keepDatabaseIDsOfNewOrUpdatedRecordsFromBulkResponse(BulkResponse bulkResponse) {
    LOGGER.info("keepDatabaseIDsOfNewOrUpdatedRecordsFromBulkResponse bulkResponse=...");
    if (bulkResponse == null) {
      return;
    }

    if (!this.existSomePercolators()) {
      return;
    }

    // Each successful non-delete item on the tracked index is counted; items on other indices are
    // ignored.
    for (BulkItemResponse bulkItemResponse : bulkResponse) {
      if (bulkItemResponse.isFailed()) {
        continue;
      } else if (bulkItemResponse.getOpType() == DocWriteRequest.OpType.DELETE) {
        continue;
      }
      //Index itself or one of the real indices behind the alias?
      String index = bulkItemResponse.getIndex();
      if (osIndex.equals(index) || this.realIndexNames.contains(index)) {
        String databaseId = bulkItemResponse.getId();
        // OpenSearch gives a freshly created document version 1 and raises it on each later write,
        // so version 1 means new and 2 or more means updated.
        if (bulkItemResponse.getVersion() > 1) {
          this.numberOfUpdatedDatabaseIDs++;
          this.keepAsUpdatedDatabaseId(databaseId);
        } else {
          this.numberOfNewDatabaseIDs++;
          this.keepAsNewDatabaseId(databaseId);
        }
      }
    }
  }

  @Override
  public void keepDatabaseIDFromIndexResponse(IndexResponse indexResponse) {
    LOGGER.info("keepDatabaseIDsFromBulkResponse indexResponse=...");
    if (indexResponse == null) {
      return;
    }

    if (!this.existSomePercolators()) {
      return;
    }

    //Index itself or one of the real indices behind the alias?
    String index = indexResponse.getIndex();
    String databaseId = indexResponse.getId();
    // Same version rule as for bulk items: a response with version 3 counts as an update.
    if (osIndex.equals(index) || this.realIndexNames.contains(index)) {
      if (indexResponse.getVersion() > 1) {
        this.numberOfUpdatedDatabaseIDs++;
        this.keepAsUpdatedDatabaseId(databaseId);
      } else {
        this.numberOfNewDatabaseIDs++;
        this.keepAsNewDatabaseId(databaseId);
      }
    }
  }

  private void keepAsDeletedDatabaseIDs(Collection<String> databaseIDs) {
    if (databaseIDs == null || databaseIDs.isEmpty()) {
      return;
    } else if (this.deletedDatabaseIDs == null) {
      return;
    }
    // The caller has already raised the counter, so this check sees the total including the
    // current ID or batch.
    if (this.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      this.resetDueToTooManyDatabaseIDsToGetThePercolatorsFor();
    } else {
      this.deletedDatabaseIDs.addAll(databaseIDs);
    }
  }

  private void keepAsUpdatedDatabaseId(String databaseId) {
    if (databaseId == null) {
      return;
    } else if (this.updatedDatabaseIDs == null) {
      return;
    }
    if (this.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      this.resetDueToTooManyDatabaseIDsToGetThePercolatorsFor();
    } else {
      this.updatedDatabaseIDs.add(databaseId);
    }
  }

  private void keepAsNewDatabaseId(String databaseId) {
    if (databaseId == null) {
      return;
    } else if (this.newDatabaseIDs == null) {
      return;
    }
    if (this.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      this.resetDueToTooManyDatabaseIDsToGetThePercolatorsFor();
    } else {
      this.newDatabaseIDs.add(databaseId);
    }
  }

  @Override
  public void processForNewOrUpdated() throws OpenSearchRelatedException {
    LOGGER.info("processForNewOrUpdated");
    if (this.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      return;
    }
    // The flag is set before searching, so a failing search is not retried by a second call.
    if (this.newAndUpdatedAlreadyProcessed) {
      LOGGER.warn("processForNewOrUpdated() can only be called once!");
      return;
    } else {
      this.newAndUpdatedAlreadyProcessed = true;
    }

    // New and updated IDs are searched together and recorded the same way per percolator, so their
    // distinction is not kept in the result map.
    List<String> newAndUpdatedDatabaseIDs = new ArrayList<>();
    newAndUpdatedDatabaseIDs.addAll(this.newDatabaseIDs);
    newAndUpdatedDatabaseIDs.addAll(this.updatedDatabaseIDs);
    this.processDatabaseIDs(newAndUpdatedDatabaseIDs, ProcessingMode.ForNewOrUpdatedDatabaseIDs);
  }

  @Override
  public void processForDeleted() throws OpenSearchRelatedException {
    LOGGER.info("processForDeleted");
    if (this.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      return;
    }
    if (this.deletedAlreadyProcessed) {
      LOGGER.warn("processForDeleted() can only be called once!");
      return;
    } else {
      this.deletedAlreadyProcessed = true;
    }
    // Searches the IDs gathered by keepDeletedDatabaseIDs.
    this.processDatabaseIDs(this.deletedDatabaseIDs, ProcessingMode.ForDeletedDatabaseIDs);
  }

  @Override
  public void processForDeleted(List<String> databaseIDs) throws OpenSearchRelatedException {
    LOGGER.debug("processForDeleted databaseIDs=...");
    if (databaseIDs == null || databaseIDs.isEmpty()) {
      return;
    }

    if (!this.existSomePercolators()) {
      return;
    }

    if (this.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      return;
    }
    this.processDatabaseIDs(databaseIDs, ProcessingMode.ForDeletedDatabaseIDs);
  }

  /**
   * Selects which PercolatorRelatedDatabaseIDs method receives a matched ID.
   */
  private enum ProcessingMode {
    ForNewOrUpdatedDatabaseIDs, ForDeletedDatabaseIDs
  }

  /**
   * Runs all percolate searches in one msearch, then pages through the matches of each ID and adds
   * the ID to the entry of every valid percolator found; IO and OpenSearch errors are rethrown
   * wrapped.
   */
  private void processDatabaseIDs(List<String> dbIDs, ProcessingMode processingMode) throws OpenSearchRelatedException {
    LOGGER.info("processDatabaseIDs dbIDs=..., processingMode={}", processingMode);
    if (!this.existSomePercolators()) {
      LOGGER.info("No percolators found, means nothing to do.");
      return;
    }
    if (this.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
      LOGGER.info("Received too many database IDs in general to get the percolators for. Caller must force a reload to get up to date data.");
      return;
    }
    if (dbIDs.isEmpty()) {
      LOGGER.info("No database IDs given, means nothing to do.");
      return;
    }
    LOGGER.info("Processing number of database IDs: {}", dbIDs.size());

    //Read from OpenSearch and keep percolators and related database IDs
    try {
      RestHighLevelClient osClient = this.oss.getClient();
      // Holds one request per ID in list order, which lets response items and requests be matched
      // to dbIDs by position.
      MultiSearchRequest multiPercolatorsSearchRequest = prepareMultiPercolateSearchRequest(osIndex, dbIDs);
      MultiSearchResponse multiPercolateSearchResponse = osClient.msearch(multiPercolatorsSearchRequest, RequestOptions.DEFAULT);
      MultiSearchResponse.Item[] items = multiPercolateSearchResponse.getResponses();
      SearchResponse searchResponse;
      // Item i answers the search for dbIDs.get(i); a missing document yields a null response and
      // no matches.
      for (int i = 0; i < dbIDs.size(); i++) {
        String dbID = dbIDs.get(i);
        // A failed item ends the processing with an error, except for an ID without a document,
        // which no percolator can match and which is skipped.
        if (items[i].isFailure() && !items[i].getFailureMessage().contains("resource_not_found_exception")) {
          throw new OpenSearchRelatedException(items[i].getFailure());
        }
        searchResponse = items[i].getResponse();
        if (searchResponse != null && searchResponse.getHits().getTotalHits().value > 0) {
          // msearch does not carry the per-item scroll: an ID with more matches than one page is
          // searched again on its own, with the scroll that the paging loop continues.
          if (searchResponse.getScrollId() == null && searchResponse.getHits().getTotalHits().value > searchResponse.getHits().getHits().length) {
            // The repeated request is the same one built for this ID, which already carries the 60
            // second scroll.
            searchResponse = osClient.search(multiPercolatorsSearchRequest.requests().get(i), RequestOptions.DEFAULT);
          }
          // The scroll context is released also when a page cannot be read.
          try {
            do {
              for (SearchHit hit : searchResponse.getHits().getHits()) {
                //Now: Percolator from match in percolators index
                String matchedPercolatorUID = hit.getId();
                // The percolator is identified by the index and the ID of the matched stored query
                // document.
                Percolator percolator = new PercolatorImpl(this.osIndex, matchedPercolatorUID);
                if (percolator.isValid()) {
                  // Percolators equal under their equals share one entry, so one percolator
                  // matched by several IDs collects all of them.
                  PercolatorRelatedDatabaseIDs ids = this.percolatorsAndTheirRelatedDatabaseIDs.get(percolator);
                  if (ids == null) {
                    ids = new PercolatorRelatedDatabaseIDsImpl();
                    this.percolatorsAndTheirRelatedDatabaseIDs.put(percolator, ids);
                  }
                  if (processingMode == ProcessingMode.ForDeletedDatabaseIDs) {
                    ids.keepAsDeletedDatabaseId(dbID);
                  } else if (processingMode == ProcessingMode.ForNewOrUpdatedDatabaseIDs) {
                    ids.keepAsNewOrUpdatedDatabaseId(dbID);
                  }
                }
              }

              // Each scroll request keeps the context alive for another 60 seconds; without a
              // scroll ID the single page was everything and the loop ends.
              if (searchResponse.getScrollId() != null) {
                searchResponse = osClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
              } else  {
                searchResponse = null;
              }
            } while (searchResponse != null && searchResponse.getHits().getHits().length != 0);
          } finally {
            // Receives the last page read, or null when no scroll was used; on an error it is the
            // page before the failing one, whose scroll ID is still open.
            this.oss.releaseScrollId(searchResponse);
          }
        }
      }
    } catch (IOException ex) {
      // Both IO and OpenSearch errors reach the caller as the same exception type.
      throw new OpenSearchRelatedException(ex);
    } catch (OpenSearchException ex) {
      throw new OpenSearchRelatedException(ex);
    }
  }

  /**
   * <u>Example</u>:
   * <pre>{@code
   *       {"index": "idx"}
   *       {"size": 100, "query": {"constant_score" : { "filter": {
   *          "percolate" : {"index": "idx",
   *          "field": "_percolator_query",
   *          "id": "doc_id" }
   *       }}}}
   * }</pre>
   *
   * @param osIndex Name of index to search
   * @param ids     List of database IDs of the documents to percolate
   * @return Pre-filled request for a search
   */
  private static MultiSearchRequest prepareMultiPercolateSearchRequest(String osIndex, List<String> ids) {
    LOGGER.debug("prepareMultiPercolateSearch osIndex={}, ids=...", osIndex);
    // Requests are added in the order of ids; processDatabaseIDs relies on this to pair responses
    // with IDs.
    MultiSearchRequest multiSearchRequests = new MultiSearchRequest();
    for (String id : ids) {
      QueryBuilder pQuery = percolateQuery(osIndex, "_percolator_query", id);
      // Constant score because only whether a percolator matches is used, not how well. The scroll
      // takes effect only when an ID is searched again on its own (msearch does not send it).
      SearchRequest sr = new SearchRequest().indices(osIndex).source(new SearchSourceBuilder().size(100).query(QueryBuilders.constantScoreQuery(pQuery))).scroll(new TimeValue(60000));
      multiSearchRequests.add(sr);
    }
    return multiSearchRequests;
  }

  /**
   * <u>Example</u>:
   * <pre>{@code
   * {
   *   "percolate": {
   *     "index": "animals",
   *     "field": "query",
   *     "id": "2"
   *   }
   * }
   * }</pre>
   *
   * @param index      Name of index containing the document to percolate
   * @param field      Name of the field which contains the percolator queries
   * @param documentId ID of the document to percolate
   * @return Query JSON
   */
  private static QueryBuilder percolateQuery(String index, String field, String documentId) {
    String queryJson = "{\n" +
        "  \"percolate\": {\n" +
        "    \"index\": \"$$index$$\",\n" +
        "    \"field\": \"$$field$$\",\n" +
        "    \"id\": \"$$documentId$$\"\n" +
        "  }\n" +
        "}\n";

    // Plain text replacement of the three placeholders; the values are inserted into the JSON as
    // they are.
    queryJson = queryJson.replace("$$index$$", index);
    queryJson = queryJson.replace("$$field$$", field);
    queryJson = queryJson.replace("$$documentId$$", documentId);

    // The wrapper query passes the JSON unchanged to OpenSearch, which parses it as a percolate
    // query there.
    return QueryBuilders.wrapperQuery(queryJson);
  }

}

package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Reads and deletes documents in one index. The client comes from the OpenSearchService, so
 * destroy() has nothing to close.
 */
class TailSyncOpenSearchHandler {

  private static final Logger LOG = Logger.getLogger(TailSyncOpenSearchHandler.class.getName());
  
  //---------------------------------------------------------------------------
  
  private final OpenSearchService oss;
  private final String osIndex;
  private final String replicationJobId;

  //---------------------------------------------------------------------------
  
  TailSyncOpenSearchHandler(OpenSearchService oss, String osIndex, String replicationJobId) {
    this.oss = oss;
    this.osIndex = osIndex;
    this.replicationJobId = replicationJobId;
  }

  //---------------------------------------------------------------------------
  
  void destroy() {
    LOG.info(replicationJobId + ": destroy");
  }

  //---------------------------------------------------------------------------
  
  void deleteDocumentsOlderThan(String lastUpdateField, Timestamp startTimestamp) 
    throws OpenSearchRelatedException 
  {
    LOG.info(replicationJobId + ": deleteDocumentsOlderThan lastUpdateField=" + lastUpdateField + ", startTimestamp=" + startTimestamp);
    try {
      RestHighLevelClient osClient = oss.getClient();  
      // Uses a strict less-than on epoch milliseconds, so documents stamped exactly at
      // startTimestamp are kept.
      DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(osIndex)
              .setQuery(
                QueryBuilders.rangeQuery(lastUpdateField)
                  .lt(startTimestamp.getTime())
              );
      BulkByScrollResponse dbqrsp = osClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT); 
      LOG.info(replicationJobId + ": Deleted " + dbqrsp.getDeleted() + " documents older than " + startTimestamp + " from '" + osIndex + "'");
    } catch( IOException ex ) {
      throw new OpenSearchRelatedException(ex);
    } catch( OpenSearchException ex ) {
      throw new OpenSearchRelatedException(ex);
    }
  }
  
  //---------------------------------------------------------------------------
  
  GetDataResult getRecordData(String[] dbIdColumnNames, String dbLastUpdateColumnName, Timestamp lowerDateLimit, Timestamp upperDateLimit) {
    LOG.info(replicationJobId + ": getRecordData dbIdColumnNames=..., dbLastUpdateColumnName=" + dbLastUpdateColumnName + ", lowerDateLimit=" + lowerDateLimit + ", upperDateLimit=" + upperDateLimit);
    long startTimestamp = System.currentTimeMillis();
    try {
      HashMap<String, RecordData> result = new HashMap<>();
      RestHighLevelClient osClient = oss.getClient();
      
      // Use a scroll search to fetch the records page by page
      ArrayList<String> fieldNamesToFetch = new ArrayList<>();
      fieldNamesToFetch.addAll(Arrays.asList(dbIdColumnNames));
      fieldNamesToFetch.add(dbLastUpdateColumnName);
      // Uses the same (lower, upper] bounds as the database select so both sides cover the same
      // records. Returns up to 10000 hits per page, and the scroll context is kept alive for 60 s
      // between pages.
      SearchRequest searchRequest = new SearchRequest()
              .indices(osIndex)
              .source(
                 new SearchSourceBuilder()
                     .fetchSource(fieldNamesToFetch.toArray(new String[0]), null)
                     .size(10000)
                     .query(
                         QueryBuilders
                             .rangeQuery(dbLastUpdateColumnName)
                             .gt(lowerDateLimit.getTime())
                             .lte(upperDateLimit.getTime())
                     )
              )
              .scroll(new TimeValue(60000));
      SearchResponse searchResponse  = osClient.search(searchRequest, RequestOptions.DEFAULT);
      
      // The first page comes from the search. Each pass handles one page and then fetches the
      // next. The loop ends on an empty page, and that last response carries the scroll id
      // released below.
      do {
        for( SearchHit hit : searchResponse.getHits().getHits() ) {
          Map<String, Object> source = hit.getSourceAsMap();
          
          LinkedHashMap<String, Object> idColumnNamesAndValues = new LinkedHashMap<>();
          for( String columnName : dbIdColumnNames ) {
            idColumnNamesAndValues.put(columnName, source.get(columnName));
          }
        
          // Only date strings are handled for the last update value
          Object lastUpdateColumnValueObject = source.get(dbLastUpdateColumnName);
          // Only String values are parsed, as XML Schema dateTime. A document with any other type
          // is logged and left out of the result.
          if( lastUpdateColumnValueObject instanceof String ) {
            Calendar calendar = DatatypeConverter.parseDateTime((String) lastUpdateColumnValueObject);
            RecordData recordData = new RecordData(idColumnNamesAndValues, calendar.getTime());
            result.put(recordData.getRecordId(), recordData);
          } else {
            LOG.log(Level.SEVERE, replicationJobId + ": Unhandled type of lastUpdateColumnValueObject ("+lastUpdateColumnValueObject+"):" + lastUpdateColumnValueObject.getClass().getName());
          }
        }
        
        searchResponse = osClient.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(60000)), RequestOptions.DEFAULT);
      } while(searchResponse.getHits().getHits().length != 0);
      
      // Release the scroll context
      oss.releaseScrollId(searchResponse);  
      
      // Failures are returned inside the result instead of thrown, as in the database handler.
      return new GetDataResult(result);
    } catch( IOException | OpenSearchException ex ) {
      return new GetDataResult(ex);
    } catch( Throwable throwable ) {
      return new GetDataResult(throwable);
    } finally {
      LOG.info(replicationJobId + ": getRecordData time: " + (System.currentTimeMillis() - startTimestamp) + "ms");
    }
  }

}

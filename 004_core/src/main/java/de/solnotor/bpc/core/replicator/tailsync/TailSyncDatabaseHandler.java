package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.core.replicator.DbLowerLimitTimestampEvaluator;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a way to access database data for tailsync.
 * 
 * Calling the destroy() method closes all database related objects.
 */
class TailSyncDatabaseHandler {

  private static final Logger LOG = Logger.getLogger(TailSyncDatabaseHandler.class.getName());
  
  //---------------------------------------------------------------------------
  
  private final String replicationJobId;

  //---------------------------------------------------------------------------
  
  private Connection dbConnection = null;
  private PreparedStatement selectByRangePreparedStatement = null;
  private PreparedStatement selectByIdPreparedStatement = null;
  
  // Workaround to prevent problems with VAM data source
  // Performs an additional check in the "SELECT_.. BY RANGE" statement
  private boolean vamWorkaroundActive = false;
  private String vamOrganizationId = null;

  //---------------------------------------------------------------------------
  
  TailSyncDatabaseHandler(DatabaseManager databaseManager, String dataSourceName, String replicationJobId) 
    throws DataSourceNotFoundException, SQLException
  {
    this.replicationJobId = replicationJobId;
    dbConnection = databaseManager.getDataSource(dataSourceName).getConnection();
    dbConnection.setAutoCommit(false);
  }

  //---------------------------------------------------------------------------
  
  void destroy() {
    LOG.info(replicationJobId + ": destroy");
    if( selectByRangePreparedStatement != null ) {
      try {
        selectByRangePreparedStatement.close();
      } catch( SQLException ex ) {
        LOG.log(Level.SEVERE, replicationJobId + ": Closing 'select by range' prepared statement failed.", ex);
      }
    }
    if( selectByIdPreparedStatement != null ) {
      try {
        selectByIdPreparedStatement.close();
      } catch( SQLException ex ) {
        LOG.log(Level.SEVERE, replicationJobId + ": Closing 'select by id' prepared statement failed.", ex);
      }
    }
    
    if( dbConnection != null ) {
      try {
        dbConnection.close();
      } catch( SQLException ex ) {
        LOG.log(Level.SEVERE, replicationJobId + ": Closing database connection failed.", ex);
      }
    }
  }

  //---------------------------------------------------------------------------
  
  /**
   * Workaround to prevent problems when using VAM data source.
   * Performs an additional check in the "SELECT_.. BY RANGE" statement.
   */
  void initVamWorkaround(String vamOrganizationId) {
    // A null id turns the extra filter off. Call this before initSelectByRangePreparedStatements,
    // because the flag decides the SQL text when the statement is prepared.
    vamWorkaroundActive = (vamOrganizationId != null);
    this.vamOrganizationId = vamOrganizationId;
  }
  
  //---------------------------------------------------------------------------
  
  void initSelectByIdPreparedStatement(String dbSourceTable, String[] dbIdColumnNames) throws SQLException {
    selectByIdPreparedStatement = createSelectByIdPreparedStatement(dbSourceTable, dbIdColumnNames);
  }
  
  void initSelectByRangePreparedStatements(String dbSourceTable, int blockSize, 
                                           String[] dbIdColumnNames, 
                                           String dbLastUpdateColumnName) throws SQLException {
    
    // The WHERE clause and its parameter count are fixed here. If the VAM flag changes later,
    // getRecordData would bind parameter 3 that the statement does not have, or leave one unbound.
    selectByRangePreparedStatement = createSelectByRangePreparedStatement(dbSourceTable, dbIdColumnNames, dbLastUpdateColumnName);
    // Rows are fetched from the database in blocks of blockSize rather than all at once.
    selectByRangePreparedStatement.setFetchSize(blockSize);
  }
  
  //---------------------------------------------------------------------------
  
  private PreparedStatement createSelectByIdPreparedStatement(String dbSourceTable, String[] dbIdColumnNames) throws SQLException {
    LOG.fine("createSelectByIdPreparedStatement dbSourceTable=" + dbSourceTable + ", dbIdColumnNames=...");
        
    // Adds one "column=?" per id column, joined with AND. The parameter order follows
    // dbIdColumnNames, and getDatabaseRecordByID binds values in that same order.
    ArrayList<String> idColumnConditions = new ArrayList<>();
    for( String dbIdColumnName : dbIdColumnNames ) {
      idColumnConditions.add(dbIdColumnName + "=?");
    }
    
    StringBuilder preparedStatement = new StringBuilder();
    preparedStatement
            .append("SELECT")
            .append(" *")
            .append(" FROM ")
            .append(dbSourceTable)
            .append(" WHERE ")
            .append(StringUtil.implode(" AND ", idColumnConditions));
    LOG.info(replicationJobId + ": Prepared 'select by id' statement: " + preparedStatement);
    return dbConnection.prepareStatement(preparedStatement.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }
  
  private PreparedStatement createSelectByRangePreparedStatement(String dbSourceTable, String[] dbIdColumnNames, String dbLastUpdateTimestampColumnName) throws SQLException {
    LOG.fine("createSelectByRangePreparedStatement dbSourceTable=" + dbSourceTable + ", dbIdColumnNames=..., dbLastUpdateTimestampColumnName=" + dbLastUpdateTimestampColumnName);
    
    StringBuilder preparedStatement = new StringBuilder();
    // The lower bound is exclusive and the upper inclusive, so consecutive ranges (a,b] and (b,c]
    // neither overlap nor skip rows stamped exactly at b.
    preparedStatement
            .append("SELECT ")
            .append(StringUtil.implode(", ", dbIdColumnNames))
            .append(", ")
            .append(dbLastUpdateTimestampColumnName)
            .append(" FROM ")
            .append(dbSourceTable)
            .append(" WHERE ")
            .append(dbLastUpdateTimestampColumnName)
            .append(" > ?")
            .append(" AND ")
            .append(dbLastUpdateTimestampColumnName)
            .append(" <= ?");
    // Workaround to prevent problems with VAM data source
    if( vamWorkaroundActive ) {
      preparedStatement.append(" AND (DELETED = '0' AND ORGANIZATIONID = ?)");
    }
    preparedStatement.append(" ORDER BY ").append(dbLastUpdateTimestampColumnName).append(" ASC");
    LOG.info(replicationJobId + ": Prepared 'select by lastupdate date' statement: " + preparedStatement);
    return dbConnection.prepareStatement(preparedStatement.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }
    
  //---------------------------------------------------------------------------
  
  Timestamp evaluateStartTimestamp(String dbSourceTable, String dbLastUpdateColumnName, ReplicationJob replicationJob) throws SQLException {
    LOG.fine(replicationJobId + ": evaluateStartTimestamp dbSourceTable=" + dbSourceTable + ", dbLastUpdateColumnName=" + dbLastUpdateColumnName + ", replicationJob=" + replicationJob);
    Timestamp startTimestamp = new Timestamp(replicationJob.getSettings().getReplicationStartDateAsDate().getTime());
    
    Timestamp lowerLimitTimestamp = DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(
        dbConnection, 
        replicationJob.getSource().getQueryTimeoutInSeconds(), 
        dbSourceTable, 
        dbLastUpdateColumnName, 
        startTimestamp
    );
    
    // The start can only move later. The configured start is kept when no lower limit is found or
    // when the limit is not after it. If the oldest record is 3 days after the configured start,
    // that later time is returned.
    if( lowerLimitTimestamp == null || !lowerLimitTimestamp.after(startTimestamp) ) {
      LOG.info(replicationJobId + ": No lower limit fitting needed");
      return startTimestamp;
    } else {
      LOG.info(replicationJobId + ": Fittet start date to oldest record found in range. Old limit: " + startTimestamp + " new limit: " + lowerLimitTimestamp);
      return lowerLimitTimestamp;
    }
  }

  //---------------------------------------------------------------------------
  
  /**
   * Gets the data needed at least for later comparisons between different
   * data sources to recognize value changes.
   */
  GetDataResult getRecordData(String[] dbIdColumnNames, String dbLastUpdateColumnName, Timestamp lowerDateLimit, Timestamp upperDateLimit) {
    LOG.info(replicationJobId + ": getRecordData dbIdColumnNames=..., dbLastUpdateColumnName=" + dbLastUpdateColumnName + ", lowerDateLimit=" + lowerDateLimit + ", upperDateLimit=" + upperDateLimit);
    long startTimestamp = System.currentTimeMillis();
    try {
      HashMap<String, RecordData> result = new HashMap<>();
      
      selectByRangePreparedStatement.setTimestamp(1, lowerDateLimit);         // WHERE {dbLastUpdateTimestampColumnName} >  ?
      selectByRangePreparedStatement.setTimestamp(2, upperDateLimit);         //   AND {dbLastUpdateTimestampColumnName} <= ?
      // Workaround to prevent problems with VAM data source
      if( vamWorkaroundActive ) {
        selectByRangePreparedStatement.setString(3, vamOrganizationId);       //   AND (DELETED = '0' AND ORGANIZATIONID = ?)
      }
      
      try(ResultSet rs = selectByRangePreparedStatement.executeQuery()) {
        while(rs.next()) {
          RecordData recordData = new RecordData(OpenSearchRecordID.getColumnNamesWithValues(rs, dbIdColumnNames), rs.getTimestamp(dbLastUpdateColumnName));
          // Keyed by record id. If an id repeats, the later row wins, which under the ascending
          // order is the one with the newer timestamp.
          result.put(recordData.getRecordId(), recordData);
        }
      }
      
      return new GetDataResult(result);
    } catch( Throwable throwable ) {
      return new GetDataResult(throwable);
    } finally {
      LOG.info(replicationJobId + ": getRecordData time: " + (System.currentTimeMillis() - startTimestamp) + "ms");
    }
  }
  
  //---------------------------------------------------------------------------
  
  /**
   * Gets a database record by ID.
   * Can be one ID or an ID consisting of multiple-columns.
   */
  ResultSet getDatabaseRecordByID(String[] idColumnNames, RecordData recordData) throws SQLException {
    // The caller must close the returned ResultSet. Executing the shared statement again closes
    // any ResultSet it returned before.
    LinkedHashMap<String, Object> idColumnNamesAndValues = recordData.getIdColumnNamesAndValues();
    for( int i = 0; i < idColumnNames.length; i++ ) {
      selectByIdPreparedStatement.setObject(1+i, idColumnNamesAndValues.get(idColumnNames[i]));
    }
    return selectByIdPreparedStatement.executeQuery();
  }

}

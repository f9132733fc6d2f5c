/*
 * Holds one replication job's tail-sync settings together with its run state and counters. The
 * constructor reads each setting once from a ModuleConfiguration by its key constant, passing the
 * matching default as the fallback, and those values are final afterwards. Callers drive the run
 * state through setRunning, setLastRunStart, setLastRunEnd, increaseRunCount, increaseErrorCount
 * and addTailSyncLastRunRecords. Nothing in the class resets these values, so they accumulate for
 * the lifetime of the instance.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.ModuleConfiguration;

import java.util.Date;

public class TailSync {

  /**
   * Setting keys looked up in the job configuration; each one pairs with a default below, except
   * the logging and read-uncommitted keys, which fall back to a literal false in the constructor.
   */
  public static final String TAILSYNC_ENABLED_FIELD 
          = "replicationTailSyncEnabled";
  public static final String TAILSYNC_CRON_PATTERN_FIELD 
          = "replicationTailSyncCronPattern";
  public static final String TAILSYNC_BLOCK_SIZE_FIELD 
          = "replicationTailSyncBlockSize";
  public static final String TAILSYNC_RELATIVE_START_DATE_FIELD 
          = "replicationTailSyncRelativeStartDate";
  public static final String TAILSYNC_RELATIVE_END_DATE_FIELD 
          = "replicationTailSyncRelativeEndDate";
  public static final String TAILSYNC_BLOCK_DAY_RANGE_FIELD 
          = "replicationTailSyncBlockDayRange";

  public static final String TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE
          = "replicationTailSyncRelativeDeleteOlderThanDate";
  public static final String TAILSYNC_LOGGING_ENABLED_FIELD
          = "replicationTailSyncLoggingEnabled";
  public static final String TAILSYNC_READ_UNCOMMITTED_ENABLED_FIELD
          = "replicationTailSyncReadUncommittedEnabled";

  //--------------------------------------------------------------------------
  // Defaults
  //--------------------------------------------------------------------------
  public static final boolean 
          DEFAULT_TAILSYNC_ENABLED = false;
  /**
   * Six fields with seconds first and ? in the day-of-week position, as in Quartz cron syntax.
   */
  public static final String 
          DEFAULT_TAILSYNC_CRON_PATTERN = "0 0 2 * * ?";                       // At 02:00am every day
  public static final int 
          DEFAULT_TAILSYNC_BLOCK_SIZE = 2500;
  public static final String 
          DEFAULT_TAILSYNC_RELATIVE_START_DATE = "";
  /**
   * Relative dates are kept as raw text here, and the getters return them unparsed.
   */
  public static final String 
          DEFAULT_TAILSYNC_RELATIVE_END_DATE = "12 hours ago";
  public static final int 
          DEFAULT_TAILSYNC_BLOCK_DAY_RANGE = 10;
  /**
   * A null default means getRelativeDeleteOlderThanDate returns null whenever this fallback is
   * taken, so callers must handle null.
   */
  public static final String 
          DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE = null;
  
  //--------------------------------------------------------------------------
  
  private final boolean enabled;
  private final String cronPattern;
  private final int blockSize;
  private final int blockDayRange;
  private final String relativeStartDate;
  private final String relativeEndDate;
  private final String relativeDeleteOlderThanDate;
  private final boolean loggingEnabled;
  private final boolean readUncommittedEnabled;

  //--------------------------------------------------------------------------
  
  private boolean running;
  
  /**
   * Counters start at zero and only increase through increaseRunCount and increaseErrorCount.
   */
  private long runCount;
  private long errorCount;  
  /**
   * Both timestamps stay null until the caller sets them, so getLastRunStart and getLastRunEnd can
   * return null before the first run.
   */
  private Date lastRunStart;
  private Date lastRunEnd;
  /**
   * These are cumulative totals across all runs, not the figures of the last run, because
   * addTailSyncLastRunRecords adds to them rather than replacing them.
   */
  private long newRecords;
  private long updatedRecords;
  private long deletedRecords;

  //--------------------------------------------------------------------------

  public TailSync(ModuleConfiguration jobConfig) {
    // Each line reads one key and passes the fallback value to the typed accessor; the lines are
    // independent, so their order does not matter.
    enabled = jobConfig.getSettingValue(TAILSYNC_ENABLED_FIELD).asBoolean(DEFAULT_TAILSYNC_ENABLED);
    cronPattern = jobConfig.getSettingValue(TAILSYNC_CRON_PATTERN_FIELD).asString(DEFAULT_TAILSYNC_CRON_PATTERN);
    blockSize = jobConfig.getSettingValue(TAILSYNC_BLOCK_SIZE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_SIZE);
    blockDayRange = jobConfig.getSettingValue(TAILSYNC_BLOCK_DAY_RANGE_FIELD).asInt(DEFAULT_TAILSYNC_BLOCK_DAY_RANGE);
    relativeStartDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_START_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_START_DATE);
    relativeEndDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_END_DATE_FIELD).asString(DEFAULT_TAILSYNC_RELATIVE_END_DATE);
    relativeDeleteOlderThanDate = jobConfig.getSettingValue(TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE).asString(DEFAULT_TAILSYNC_RELATIVE_DELETE_OLDER_THAN_DATE);
    // Unlike the settings above, these two use a literal false instead of a DEFAULT constant.
    loggingEnabled = jobConfig.getSettingValue(TAILSYNC_LOGGING_ENABLED_FIELD).asBoolean(false);
    readUncommittedEnabled = jobConfig.getSettingValue(TAILSYNC_READ_UNCOMMITTED_ENABLED_FIELD).asBoolean(false);
  }

  //---------------------------------------------------------------------------

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public String getCronPattern() {
    return cronPattern;
  }

  public int 
    getBlockSize() 
  {
    return blockSize;
  }

  public int 
    getBlockDayRange() 
  {
    return blockDayRange;
  }

  public String 
    getRelativeStartDate() 
  {
    return relativeStartDate;
  }

  public String 
    getRelativeEndDate() 
  {
    return relativeEndDate;
  }

  public Date getLastRunStart() {
    return lastRunStart;
  }

  public void setLastRunStart(Date lastRunStart) {
    this.lastRunStart = lastRunStart;
  }

  public Date getLastRunEnd() {
    return lastRunEnd;
  }

  public void setLastRunEnd(Date lastRunEnd) {
    this.lastRunEnd = lastRunEnd;
  }

  public long getRunCount() {
    return runCount;
  }

  /**
   * Called once per run by the caller; runCount is never decremented here.
   */
  public void increaseRunCount() {
    runCount++;
  }

  public long getErrorCount() {
    return errorCount;
  }

  public void increaseErrorCount() {
    errorCount++;
  }

  //---------------------------------------------------------------------------
  
  public long getNewRecords() {
    return newRecords;
  }

  public long getUpdatedRecords() {
    return updatedRecords;
  }

  public long getDeletedRecords() {
    return deletedRecords;
  }

  //---------------------------------------------------------------------------

  /**
   * Adds number of records the current tailsync run has affected.
   */
  public void 
    addTailSyncLastRunRecords(long tailSyncLastRunNewRecords, 
                              long tailSyncLastRunUpdatedRecords, 
                              long tailSyncLastRunDeletedRecords) 
  {
    // Each argument is added to its total, so runs reporting 10 and then 5 new records leave
    // newRecords at 15; a negative argument would lower the total.
    this.newRecords += tailSyncLastRunNewRecords;
    this.updatedRecords += tailSyncLastRunUpdatedRecords;
    this.deletedRecords += tailSyncLastRunDeletedRecords;
  }

  //---------------------------------------------------------------------------
  
  public String getRelativeDeleteOlderThanDate() {
    return relativeDeleteOlderThanDate;
  }

  /**
   * Whether each run, and each run that did not start, is logged.
   */
  public boolean isLoggingEnabled() {
    return loggingEnabled;
  }

  /**
   * Whether the database is read without waiting for open transactions (read uncommitted).
   */
  public boolean isReadUncommittedEnabled() {
    return readUncommittedEnabled;
  }
  
  //---------------------------------------------------------------------------
  
  @Override
  public String 
    toString() 
  {
    // The string covers only the configured scheduling and date settings; the logging and
    // read-uncommitted flags and all run state are left out. relativeDeleteOlderThanDate has no
    // quotes, so a null value prints as null.
    return "TailSync{"
            + "enabled=" + enabled + ", "
            + "cronPattern='" + cronPattern + "', "
            + "blockSize=" + blockSize + ", "
            + "blockDayRange=" + blockDayRange + ", "
            + "relativeStartDate='" + relativeStartDate + "', "
            + "relativeEndDate='" + relativeEndDate + "', "
            + "relativeDeleteOlderThanDate=" + relativeDeleteOlderThanDate + ""
            + '}';
  }

}

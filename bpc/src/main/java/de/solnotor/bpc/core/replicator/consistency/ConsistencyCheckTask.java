/*
 * Compares how many source database rows and how many OpenSearch target documents fall in the same
 * time window for one replication job. process builds one handler for each side from the job's
 * source and target. It takes the lower limit from the job's replication start date and the upper
 * limit from the OpenSearch handler. It then counts the database rows first and the target
 * documents second, and returns both counts together in a ConsistencyCheckResult.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.logging.Logger;

public class ConsistencyCheckTask {

    private static final Logger LOG = Logger.getLogger(ConsistencyCheckTask.class.getName());

    private ReplicationJob replicationJob;
    private DatabaseManager databaseManager;
    private OpenSearchService oss;

    /**
     * Set to the job id so that every log line of this check names its job.
     */
    private String loggingPrefix;

    private ReplicationSource source;
    private ReplicationTarget target;

    private ConsistencyCheckTask() {
    }

    /**
     * The source and target references are taken once here, so process works with the source and
     * target the job had at construction.
     */
    public ConsistencyCheckTask(ReplicationJob replicationJob, DatabaseManager databaseManager, OpenSearchService oss) {

        this.replicationJob = replicationJob;
        this.databaseManager = databaseManager;
        this.oss = oss;
        this.loggingPrefix = replicationJob.getId();
        this.source = replicationJob.getSource();
        this.target = replicationJob.getTarget();

    }

    /**
     * Each call creates fresh handlers and queries both sides again; nothing is cached between
     * calls.
     */
    public ConsistencyCheckResult process() throws DataSourceNotFoundException, SQLException, OpenSearchRelatedException {

        LOG.info(loggingPrefix + ": process");

        long start = System.currentTimeMillis();

        try {

            // The OpenSearch handler gets the same last-update column name that the database
            // handler filters on, so both counts use one date field name.
            ConsistencyCheckOpenSearchHandler osHandler = new ConsistencyCheckOpenSearchHandler(
                    oss
                    , target.getIndex()
                    , source.getLastUpdateColumn()
                    , loggingPrefix);

            ConsistencyCheckDatabaseHandler dbHandler = new ConsistencyCheckDatabaseHandler(
                    databaseManager
                    , source.getDataSourceName()
                    , source.getTable()
                    , source.getLastUpdateColumn()
                    , source.getLastUpdateColumnTimeZoneCalendar()
                    , loggingPrefix);

            Instant lowerDateLimit = replicationJob.getSettings().getReplicationStartDateAsDate().toInstant();
            LOG.info(loggingPrefix + ": lower date limit: " + lowerDateLimit);

            Instant upperDateLimit = osHandler.getUpperTargetDate();
            LOG.info(loggingPrefix + ": upper date limit: " + upperDateLimit);

            // Without an upper limit neither side is counted, and both counts come back as -1.
            if (upperDateLimit == null) {

                LOG.info(loggingPrefix + ": Could not perform the consistency check without an upper date limit from the OpenSearch documents");

                return new ConsistencyCheckResult(-1, -1);

            }

            // Timestamp.from keeps the exact instant; the database handler applies the source's
            // last-update time zone when binding, if one is set.
            long numberOfSourceRows = dbHandler.countRecords(Timestamp.from(lowerDateLimit), Timestamp.from(upperDateLimit));
            LOG.info(loggingPrefix + ": numberOfSourceRows ......: " + numberOfSourceRows);

            long numberOfTargetDocuments = osHandler.countDocuments(lowerDateLimit, upperDateLimit);
            LOG.info(loggingPrefix + ": numberOfTargetDocuments .: " + numberOfTargetDocuments);

            return new ConsistencyCheckResult(numberOfSourceRows, numberOfTargetDocuments);

        } finally {

            // Runs on every exit, including the early -1 return and any exception.
            LOG.fine(loggingPrefix + ": process time: " + (System.currentTimeMillis() - start) + "ms");

        }

    }

}

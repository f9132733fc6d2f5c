/*
 * Schedules, runs and stops the replication jobs on one Quartz scheduler that is built on first
 * use. The two Quartz jobs of a started job share one JobDataMap holding the ReplicationJob object
 * and this manager, so both tasks update the same run state that getStartedReplicationJobs
 * returns, and both call back into onFinished and logTailsyncData. The public control methods are
 * synchronized on the instance and keep startedJobs in step with what they schedule. A
 * thread-count change rebuilds the scheduler and reschedules the started jobs; shutdownService
 * stops the jobs and the scheduler before it stops the service trackers.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckTask;
import de.solnotor.bpc.core.replicator.tailsync.TailSyncTask;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.util.JsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.BundleContext;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.RAMJobStore;

/**
 * Runs the replication jobs on a Quartz scheduler with a RAM job store and
 * <code>replicatorThreadCount</code> threads. A started job has two Quartz jobs under its id: its
 * replication (group "replication"), from the start on every <code>replicationIntervalSeconds</code>,
 * and its tail sync (group "tailsync") by its cron pattern. It is the callback of both: the owners
 * of matching percolators are told after a tail sync, which is followed by a consistency check,
 * and the tail-sync runs are logged to the index bpc-tailsync-log.
 */
public class ReplicationManagerImpl implements ReplicationManager, ReplicationJobCallback {

    private static final Logger LOG = Logger.getLogger(ReplicationManagerImpl.class.getName());

    public static final String TAILSYNC_LOG_INDEX = "bpc-tailsync-log";
    private static final String REPLICATION_GROUP = "replication";
    private static final String TAILSYNC_GROUP = "tailsync";

    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    /**
     * Started jobs by id, in start order; stopReplicationJob unschedules an id only if it finds it
     * here.
     */
    private final Map<String, ReplicationJob> startedJobs = new LinkedHashMap<>();
    /**
     * Built by scheduler() on first use and set back to null by shutdownScheduler, so the next use
     * builds a scheduler with the current thread count.
     */
    private Scheduler scheduler;
    /**
     * Read only when a scheduler is built; it stays 1 until setReplicatorThreadCount accepts
     * another value.
     */
    private int replicatorThreadCount = 1;

    public ReplicationManagerImpl(BundleContext bundleContext) {
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
    }

    private ReplicationModule replicationModule() throws Exception {
        return moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);
    }

    /**
     * Creates and starts the scheduler on the first call and returns the same one afterwards;
     * callers hold the instance lock, so two callers cannot build two schedulers. The RAM job
     * store keeps the schedule in memory only.
     */
    private Scheduler scheduler() throws SchedulerException {
        if (scheduler == null) {
            Properties properties = new Properties();
            properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "bpc-replication");
            properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
            properties.setProperty("org.quartz.threadPool.threadCount", String.valueOf(replicatorThreadCount));
            scheduler = new StdSchedulerFactory(properties).getScheduler();
            scheduler.start();
        }
        return scheduler;
    }

    @Override
    public synchronized void startReplication() throws Exception {
        // a module whose settings are not loaded yet has no jobs; its loaded event starts them
        ReplicationModule replicationModule = (ReplicationModule) moduleManagerTracker.getService().getLoadedModules().get(ReplicationModule.MODULE_ID);
        if (replicationModule == null) {
            return;
        }
        // Runs before the loop so that a changed count rebuilds the scheduler first; jobs already
        // started are rescheduled there, and the loop then stops and schedules each module job
        // again.
        setReplicatorThreadCount(replicationModule.getReplicatorThreadCount());
        for (ReplicationJob replicationJob : replicationModule.getReplicationJobs()) {
            startReplicationJob(replicationJob);
        }
    }

    @Override
    public synchronized void startReplicationJob(ReplicationJob replicationJob) throws SchedulerException {
        LOG.info("startReplicationJob " + replicationJob);
        // Removes a scheduled copy of the same id first, so the two scheduleJob calls below do not
        // hit job keys that are already taken.
        stopReplicationJob(replicationJob.getId());
        // One map serves both Quartz jobs, so the replication and the tail sync read and update
        // the same ReplicationJob object.
        JobDataMap jobData = new JobDataMap(Map.of("replicationJob", replicationJob, "callback", this));
        // startNow fires the first run at once, then one run every replicationIntervalSeconds: 60
        // gives runs at 0 s, 60 s and 120 s.
        scheduler().scheduleJob(JobBuilder.newJob(ReplicationTask.class).withIdentity(replicationJob.getId(), REPLICATION_GROUP).usingJobData(jobData).build(),
                TriggerBuilder.newTrigger().startNow().withSchedule(SimpleScheduleBuilder
                        .repeatSecondlyForever(replicationJob.getSettings().getReplicationIntervalSeconds())).build());
        // Recorded before the tail sync is scheduled, so if the cron pattern is rejected,
        // stopReplicationJob can still remove the replication scheduled above.
        startedJobs.put(replicationJob.getId(), replicationJob);
        scheduler().scheduleJob(JobBuilder.newJob(TailSyncTask.class).withIdentity(replicationJob.getId(), TAILSYNC_GROUP).usingJobData(jobData).build(),
                TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getTailSync().getCronPattern())).build());
    }

    @Override
    public synchronized void startReplicationJob(String replicationJobId) throws Exception {
        // The job is built anew from the instance's current settings, so a start by id picks up
        // changed settings and begins without run state.
        startReplicationJob(((ReplicationModuleInstance) replicationModule().getModuleInstanceById(replicationJobId)).getReplicationJob());
    }

    @Override
    public synchronized void stopReplicationJob(String replicationJobId) throws SchedulerException {
        // An id that is not started, or a scheduler that was never built, makes this a no-op.
        if (startedJobs.remove(replicationJobId) != null && scheduler != null) {
            LOG.info("stopReplicationJob " + replicationJobId);
            for (String group : List.of(REPLICATION_GROUP, TAILSYNC_GROUP)) {
                // interrupt only sets the running task's cancel flag and does not wait; deleteJob
                // then removes the job and its trigger so it never fires again.
                scheduler.interrupt(new JobKey(replicationJobId, group));
                scheduler.deleteJob(new JobKey(replicationJobId, group));
            }
        }
    }

    @Override
    public synchronized void stop() throws SchedulerException {
        // Iterates a copy because stopReplicationJob removes entries from startedJobs.
        for (String replicationJobId : new ArrayList<>(startedJobs.keySet())) {
            stopReplicationJob(replicationJobId);
        }
    }

    /**
     * Quartz keeps its thread count for the life of a scheduler, so a new count takes a new one.
     */
    @Override
    public synchronized void setReplicatorThreadCount(Integer replicatorThreadCount) throws SchedulerException {
        // Null, zero, negative or unchanged counts return without touching the scheduler.
        if (replicatorThreadCount == null || replicatorThreadCount < 1 || replicatorThreadCount == this.replicatorThreadCount) {
            return;
        }
        this.replicatorThreadCount = replicatorThreadCount;
        // Copied before shutdownScheduler, whose stop() empties startedJobs; each job is then
        // rescheduled on a new scheduler with the new count, for example 4 threads instead of 1.
        List<ReplicationJob> started = new ArrayList<>(startedJobs.values());
        shutdownScheduler();
        for (ReplicationJob replicationJob : started) {
            startReplicationJob(replicationJob);
        }
    }

    @Override
    public synchronized List<ReplicationJob> getStartedReplicationJobs() {
        return new ArrayList<>(startedJobs.values());
    }

    private void shutdownScheduler() throws SchedulerException {
        // The jobs are stopped first so that running tasks get their interrupt; shutdown(true)
        // then waits for them to end.
        stop();
        if (scheduler != null) {
            scheduler.shutdown(true);
            scheduler = null;
        }
    }

    public synchronized void shutdownService() {
        try {
            shutdownScheduler();
        } catch (SchedulerException ex) {
            LOG.log(Level.SEVERE, "Stopping the replication jobs failed", ex);
        }
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void onFinished(String kind, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor) {
        // Each step has its own try, so the consistency check still runs after a percolator
        // failure, and neither failure reaches the calling task.
        try {
            percolatorsManagerTracker.getService().informClientsAboutReplicatedData(openSearchServiceTracker.getService(),
                    replicationJob.getTarget().getIndex(), percolatorsProcessor);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, replicationJob.getId() + ": The percolators of the " + kind + " run were not processed: " + ex.getMessage(), ex);
        }
        try {
            replicationJob.setConsistencyCheckResult(new ConsistencyCheckTask(replicationJob, databaseManagerTracker.getService(),
                    openSearchServiceTracker.getService()).process());
        } catch (Exception ex) {
            LOG.log(Level.WARNING, replicationJob.getId() + ": The consistency check failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void logTailsyncData(TailsyncLogData tailsyncLogData) {
        try {
            // Indexed without an id, so each tail-sync run adds a new log document; a failure is
            // only logged.
            openSearchServiceTracker.getService().index(new IndexRequest(TAILSYNC_LOG_INDEX)
                    .source(JsonUtil.getInstance().convertPojoToMap(tailsyncLogData)), RequestOptions.DEFAULT);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, tailsyncLogData.replicationJobId + ": The tail sync run could not be logged", ex);
        }
    }
}

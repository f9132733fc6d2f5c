/*
 * Runs replication jobs, one per module instance, and starts, restarts or stops them when
 * instances are created, updated or deleted, when maintenance mode changes, when the module loads,
 * and when this server turns master or slave. Each trigger asks
 * isReplicationJobsOrchestrationEnabled which path to take. Either the local ReplicationManager
 * service drives jobs directly, guarded by maintenance-mode and master checks, or a snapshot of
 * all jobs is sent through OpenSearchBpcPluginManager for orchestration. Services are reached
 * through trackers and event handlers that setModuleBundle creates, so that call must come before
 * any other work, and destroy undoes both. Most handlers catch their exceptions and log them
 * instead of throwing.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobActionWebsocketMessage;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Executes and manages replication jobs.
 * <br/>
 * There's a ModuleInstance for every replication job.
 */
public class ReplicationModule extends AbstractInstantiableModule {

    private final static Logger LOG = Logger.getLogger(ReplicationModule.class.getName());

    /**
     * Outcome of restartReplicationJobs. That method stops every job before it checks anything, so
     * MAINTENANCE_MODE_ENABLED and NOT_THE_MASTER both mean the jobs are now stopped. EXCEPTION
     * means the restart was refused or failed at some step.
     */
    public static enum RestartReplicationJobsState { MAINTENANCE_MODE_ENABLED, NOT_THE_MASTER, EXCEPTION, DONE };

    /**
     * Static, so it serialises both send methods across every ReplicationModule object in the
     * class loader, not only within one module. Each send builds its snapshot and hands it to
     * orchestrateReplicationJobs while holding the lock, so one snapshot is complete before the
     * next one starts.
     */
    private final static Object SEND_REPLICATION_JOBS_LOCK = new Object();

    /**
     * Module-level setting key; getReplicatorThreadCount reads it, and propertyChange forwards
     * changes of it to the ReplicationManager.
     */
    public final static String SETTING_REPLICATOR_THREAD_COUNT = "replicatorThreadCount";
    /**
     * Returned by getModuleId, used as the key for the loaded-module event registration, and
     * passed to the maintenance-mode handler.
     */
    public final static String MODULE_ID = "replication";

    /**
     * The three trackers stay null until setModuleBundle creates them; any method that calls
     * getService before that fails with a NullPointerException.
     */
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    /**
     * Built without a bundle context; setModuleBundle supplies the context before it registers
     * handlers, and destroy unregisters them all.
     */
    private final EventRegistration eventRegistration  = new EventRegistration(null);


    public ReplicationModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);

        // The bundle must not be null: its context is read at once and shared by the trackers and
        // the event registration.
        BundleContext bundleContext = moduleBundle.getBundleContext();
        // Same stopAll(this) call that destroy makes, run before new trackers replace the tracker
        // fields.
        BpcServicesTracker.stopAll(this);
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

        // The context must be set before the four registrations below, which subscribe with it.
        this.eventRegistration.setBundleContext(bundleContext);
        // Maintenance-mode acknowledge events go to the restart logic, loaded events for this
        // module id start the jobs, server-mode events react to master or slave changes, and
        // plugin events carry per-job start and stop actions.
        this.eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
        this.eventRegistration.forBackendModuleLoadedEvents(MODULE_ID, new ReplicationModuleLoadedEventHandler());
        this.eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new ReplicationJobActionEventHandler());
    }

    @Override
    public void destroy() {
        LOG.info("destroy");

        // The superclass is torn down first, then handlers are unregistered, and the trackers they
        // use are stopped last.
        super.destroy();
        this.eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Replication";
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return ReplicationModuleInstance.class;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Defaults come from a JSON resource inside the module bundle, so setModuleBundle must
        // have run before this is called.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Same builder as the module defaults, but with a null instance id and the per-instance
        // settings resource, giving the template for each new replication job.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_instance_settings.json")
                .build();
    }

    /**
     * Chooses, for every trigger below, between delegating jobs to the plugin manager (true) and
     * driving the local ReplicationManager (false); as written here it returns false.
     */
    public boolean isReplicationJobsOrchestrationEnabled() {
        return false;
    }

    /**
     * Folds the JSON bytes of each setting into one int with the 31-multiplier scheme, so a change
     * in any setting's serialised form will most likely give a new value. The result also depends
     * on the iteration order of the settings map, and with no settings it is 1. A SettingException
     * from serialising a setting propagates.
     */
    private int createHashcodeToDetectConfigChanges(ModuleConfiguration jobConfig)
            throws SettingException {

        int result = 1;
        Collection<Setting> settings =
                jobConfig.getSettings().values();
        for (Setting setting : settings) {
            // Example: two settings whose byte arrays hash to 5 and 7 give 31*1+5 = 36, then
            // 31*36+7 = 1123. Int overflow wraps as Java defines, so large sums still give a
            // usable fingerprint.
            result = 31 * result + Arrays.hashCode(setting.toJsonAsBytes());
        }
        return result;
    }

    /**
     * Sends the plugin manager a full snapshot of every replication job, each with its id, enabled
     * flag and config fingerprint, so the receiver can compare it with what it runs. Lookup
     * failures, JSON errors and setting errors are thrown to the caller.
     */
    public void sendReplicationJobsToPluginForOrchestration()
            throws ServiceNotFoundException, JsonGenerationException, SettingException {

        LOG.info("sendReplicationJobsToOpenSearchBpcPluginForOrchestration");
        //synchronize the process of sending jobs, because it often may
        //  happen that this method gets called nearly at the same time
        // --> jobs from different states well be sent to BPC plugin
        //--> the last sent jobs may be not up-to-date
        synchronized(SEND_REPLICATION_JOBS_LOCK) {
            // The service is fetched inside the lock; if it is missing, ServiceNotFoundException
            // leaves before any snapshot is built.
            OpenSearchBpcPluginManager openSearchBpcPluginManager =
                    this.openSearchBpcPluginManagerTracker.getService();

            ReplicationJobsDTO replicationJobsDTO = new ReplicationJobsDTO();
            for (ModuleInstance repliModuleInstance : this.getModuleInstances().values()) {
                ModuleConfiguration repliModuleInstanceConfig =
                        repliModuleInstance.getConfiguration();

                // The instance's getModuleId value serves as the job id in the snapshot.
                String repliJobId = repliModuleInstance.getModuleId();
                // True is the fallback handed to asBoolean for the replicationEnabled flag.
                boolean repliJobEnabled =
                        repliModuleInstanceConfig.getSettingValue("replicationEnabled")
                        .asBoolean(true);
                int repliJobConfigHashcode =
                        createHashcodeToDetectConfigChanges(repliModuleInstanceConfig);

                replicationJobsDTO.add(new ReplicationJobDTO(
                        repliJobId, repliJobEnabled, repliJobConfigHashcode));
            }
            // Sent even when there are no instances, in which case the snapshot is empty.
            openSearchBpcPluginManager.orchestrateReplicationJobs(replicationJobsDTO);
        }
    }

    /**
     * Builds a snapshot like sendReplicationJobsToPluginForOrchestration, but overrides the
     * enabled flag of the listed jobs for a temporary stop without touching their stored
     * configuration. Nothing is sent unless a listed job actually triggers it.
     */
    public void sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily(
            Set<String> replicationJobIDs, boolean stopAction)
            throws ServiceNotFoundException, JsonGenerationException, SettingException {

        LOG.info("sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily replicationJobIDs=" + replicationJobIDs + ", stopAction=" + stopAction);
        // Null or empty id sets return before the lock is taken or the service fetched, so they
        // never throw.
        if (replicationJobIDs == null || replicationJobIDs.isEmpty()) {
            return;
        }

        //synchronize the process of sending jobs, because it often may
        //  happen that this method gets called nearly at the same time
        // --> jobs from different states well be sent to BPC plugin
        //--> the last sent jobs may be not up-to-date
        synchronized(SEND_REPLICATION_JOBS_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager =
                    this.openSearchBpcPluginManagerTracker.getService();

            // Set only when a listed job is found among the instances and its configured flag is
            // enabled; ids that match no instance are ignored.
            boolean mustBeOrchestrated = false;
            ReplicationJobsDTO replicationJobsDTO = new ReplicationJobsDTO();
            for (ModuleInstance repliModuleInstance : this.getModuleInstances().values()) {
                ModuleConfiguration repliModuleInstanceConfig =
                        repliModuleInstance.getConfiguration();

                String repliJobId = repliModuleInstance.getModuleId();
                boolean repliJobEnabled =
                        repliModuleInstanceConfig.getSettingValue("replicationEnabled")
                        .asBoolean(true);
                int repliJobConfigHashcode =
                        createHashcodeToDetectConfigChanges(repliModuleInstanceConfig);

                // Example for a stop: listed job 'a', configured enabled, is sent as disabled and
                // triggers sending; listed job 'b', already disabled, stays disabled and triggers
                // nothing; unlisted jobs keep their configured flags.
                if (replicationJobIDs.contains(repliJobId)) {
                    if (stopAction) {
                        if (repliJobEnabled) {
                            repliJobEnabled = false;
                            mustBeOrchestrated = true;
                        }
                    } else { //  start action
                        if (repliJobEnabled) {
                            repliJobEnabled = true;
                            mustBeOrchestrated = true;
                        }
                    }
                }
                replicationJobsDTO.add(new ReplicationJobDTO(
                        repliJobId, repliJobEnabled, repliJobConfigHashcode));
            }
            // Skipping the send when nothing changed means no identical snapshot is pushed to the
            // plugin manager.
            if (mustBeOrchestrated) {
                openSearchBpcPluginManager.orchestrateReplicationJobs(replicationJobsDTO);
            }
        }
    }

    /**
     * Starts the replication job of the new instance, or triggers the
     * replication jobs orchestration when that is enabled.
     * <br/>
     * {@inheritDoc}
     */
    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
        LOG.info("moduleInstanceCreated moduleInstance=" + moduleInstance);

        // Instances of any other class are ignored; the job id is the instance's module id.
        if (moduleInstance instanceof ReplicationModuleInstance) {
            ReplicationModuleInstance replicationModuleInstance =
                    (ReplicationModuleInstance) moduleInstance;
            String replicationJobId = replicationModuleInstance.getModuleId();

            // Orchestration path: only the master sends the snapshot, and a non-master only
            // records why it did nothing.
            if (isReplicationJobsOrchestrationEnabled()) {
                try {
                    CoreModule coreModule =
                            getModuleManager().getModuleByClass(CoreModule.class);

                    if (coreModule.isMasterServer()) {
                        sendReplicationJobsToPluginForOrchestration();
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration started due to new replication job '" + replicationJobId + "'.");
                    } else {
                        LOG.info("Replication jobs orchestration not started for new replication job '" + replicationJobId + "', because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration no started for new replication job '" + replicationJobId + "', because this BPC server is not the master.");
                    }
                } catch (Exception ex) {
                    // Failures are logged and audited here but not rethrown, so the exception
                    // never leaves this callback.
                    LOG.log(Level.SEVERE, "Replication job '" + replicationJobId +
                            "' created, but starting the replication jobs orchestration failed.", ex);
                    SystemAuditLog.error("ReplicationJobsOrchestration",
                            "Replication jobs orchestration failed for the new replication job '" + replicationJobId + "'.",
                            null, ex.getMessage());
                }
            } else {
                // Local path: maintenance mode is checked before master status, so a master in
                // maintenance mode also leaves the job unstarted.
                try {
                    ReplicationManager replicationManager =
                            this.replicationManagerTracker.getService();
                    CoreModule coreModule =
                            (CoreModule) getModuleManager().getModuleById("_core");

                    if (coreModule.isMaintenanceModeEnabled()) {
                        LOG.info("Created replication job '" + replicationJobId +
                                "' not started due to enabled maintenance mode.");
                        SystemAuditLog.info("ReplicationJobNotStarted",
                                "Replication job of new replication module instance '" + moduleInstance.getModuleId() +
                                "' not started due to enabled maintenance mode.");
                    } else if (!coreModule.isMasterServer()) {
                        LOG.info("Created replication job '" + replicationJobId +
                                "' not started, because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobNotStarted",
                                "Replication job of new replication module instance '" + moduleInstance.getModuleId() +
                                "' not started, because this is not the 'master' server.");
                    } else {
                        LOG.info("Created replication job '" + replicationJobId + "' gets started.");
                        // The new instance's ReplicationJob object goes to the manager. A failure
                        // here is only logged, with no audit entry, unlike the orchestration
                        // branch.
                        replicationManager.startReplicationJob(replicationModuleInstance.getReplicationJob());
                        SystemAuditLog.info("ReplicationJobStarted",
                                "Replication job of new replication module instance '" + moduleInstance.getModuleId() + "' started.");
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Replication module instance created, but "
                            + "starting the replication job '" + replicationJobId +
                            "' failed.", ex);
                }
            }
        }
    }

    /**
     * Restarts the replication job of the updated instance, or triggers the
     * replication jobs orchestration when that is enabled.
     * <br/>
     * {@inheritDoc}
     */
    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        LOG.info("moduleInstanceUpdated moduleInstance=" + moduleInstance);

        // Same dispatch as moduleInstanceCreated: the orchestration path resends the full snapshot
        // from the master, and the local path restarts just this job.
        if (moduleInstance instanceof ReplicationModuleInstance) {
            ReplicationModuleInstance replicationModuleInstance =
                    (ReplicationModuleInstance) moduleInstance;
            String replicationJobId = replicationModuleInstance.getModuleId();

            if (isReplicationJobsOrchestrationEnabled()) {
                try {
                    CoreModule coreModule =
                            getModuleManager().getModuleByClass(CoreModule.class);

                    if (coreModule.isMasterServer()) {
                        sendReplicationJobsToPluginForOrchestration();
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration started due to updated replication job '" + replicationJobId + "'.");
                    } else {
                        LOG.info("Replication jobs orchestration not started for updated replication job '" + replicationJobId + "', because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration not started for updated replication job '" + replicationJobId + "', because this BPC server is not the master.");
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Replication job '" + replicationJobId +
                            "' updated, but starting the replication jobs orchestration failed.", ex);
                    SystemAuditLog.error("ReplicationJobsOrchestration",
                            "Replication jobs orchestration failed for the updated replication job '" + replicationJobId + "'.",
                            null, ex.getMessage());
                }
            } else {
                try {
                    ReplicationManager replicationManager =
                            this.replicationManagerTracker.getService();
                    CoreModule coreModule =
                            (CoreModule) getModuleManager().getModuleById("_core");

                    if (coreModule.isMaintenanceModeEnabled()) {
                        LOG.info("Updated replication job '" + replicationJobId +
                                "' not restarted due to enabled maintenance mode.");
                        SystemAuditLog.info("ReplicationJobNotRestarted",
                                "Replication job of updated replication module instance '" + moduleInstance.getModuleId() +
                                "' must not be restarted due to enabled maintenance mode.");
                    } else if (!coreModule.isMasterServer()) {
                        LOG.info("Updated replication job '" + replicationJobId +
                                "' not restarted, because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobNotRestarted",
                                "Replication job of updated replication module instance '" + moduleInstance.getModuleId() +
                                "' must not be restarted, because this is not the 'master' server.");
                    } else {
                        LOG.info("Updated replication job '" + replicationJobId + "' gets restarted.");
                        // Stop by id comes first, so the manager receives the updated job only
                        // after the previous run under that id was asked to end. If the stop
                        // throws, the start is skipped and only a log entry records it.
                        replicationManager.stopReplicationJob(replicationJobId);
                        replicationManager.startReplicationJob(replicationModuleInstance.getReplicationJob());
                        SystemAuditLog.info("ReplicationJobRestarted",
                                "Replication job of updated replication module instance '" + moduleInstance.getModuleId() + "' restarted.");
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Replication module instance updated, but "
                            + "re-starting the replication job '" + replicationJobId +
                            "' failed.", ex);
                }
            }
        }
    }

    /**
     * Stops the replication job of the deleted instance, or triggers the
     * replication jobs orchestration when that is enabled.
     * <br/>
     * {@inheritDoc}
     */
    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        LOG.info("moduleInstanceDeleted moduleInstance=" + moduleInstance);

        if (moduleInstance instanceof ReplicationModuleInstance) {
            // Only the id is needed, because a deleted job is stopped by id and never started.
            String replicationJobId = moduleInstance.getModuleId();

            if (isReplicationJobsOrchestrationEnabled()) {
                try {
                    CoreModule coreModule =
                            getModuleManager().getModuleByClass(CoreModule.class);

                    if (coreModule.isMasterServer()) {
                        sendReplicationJobsToPluginForOrchestration();
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration started due to deleted replication job '" + replicationJobId + "'.");
                    } else {
                        LOG.info("Replication jobs orchestration not started for deleted replication job '" + replicationJobId + "', because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration not started for deleted replication job '" + replicationJobId + "', because this BPC server is not the master.");
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Replication job '" + replicationJobId +
                            "' deleted, but starting the replication jobs orchestration failed.", ex);
                    SystemAuditLog.error("ReplicationJobsOrchestration",
                            "Replication jobs orchestration failed for the deleted replication job '" + replicationJobId + "'.",
                            null, ex.getMessage());
                }
            } else {
                try {
                    ReplicationManager replicationManager =
                            this.replicationManagerTracker.getService();
                    CoreModule coreModule =
                            (CoreModule) getModuleManager().getModuleById("_core");

                    // Only a master outside maintenance mode stops the job by id; in the other two
                    // cases the manager is left as it is and only an audit note is written.
                    if (coreModule.isMaintenanceModeEnabled()) {
                        LOG.info("Replication job of deleted replication module instance '" + replicationJobId +
                                "' must not be stopped due to enabled maintenance mode.");
                        SystemAuditLog.info("ReplicationJobNotStopped",
                                "Replication job of deleted replication module instance '" + replicationJobId +
                                "' must not be stopped due to enabled maintenance mode.");
                    } else if (!coreModule.isMasterServer()) {
                        LOG.info("Replication job of deleted replication module instance '" + replicationJobId +
                                "' must not be stopped, because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobNotStopped",
                                "Replication job of deleted replication module instance '" + replicationJobId +
                                "' must not be stopped, because this is not the 'master' server.");
                    } else {
                        LOG.info("Replication job of deleted replication module instance '" + replicationJobId + "' gets stopped.");
                        replicationManager.stopReplicationJob(replicationJobId);
                        SystemAuditLog.info("ReplicationJobStopped",
                                "Replication job of deleted replication module instance '" + moduleInstance.getModuleId() + "' stopped.");
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Replication module instance deleted, but "
                            + "stopping/cancelling the related replication job '" + replicationJobId +
                            "' failed.", ex);
                }
            }
        }
    }

    /**
     * Passes a changed "replicatorThreadCount" setting to the replication manager.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The superclass handles the event first; only then is the thread-count key checked.
        super.propertyChange(evt);
        // Only changes whose source is a ModuleConfiguration and whose property name is
        // replicatorThreadCount are forwarded; other settings are ignored here.
        if (evt.getSource() instanceof ModuleConfiguration
                && SETTING_REPLICATOR_THREAD_COUNT.equals(evt.getPropertyName())) {

            try {
                ReplicationManager replicationManager =
                        this.replicationManagerTracker.getService();
                // The value is reread from the module configuration through
                // getReplicatorThreadCount instead of taken from the event, so the manager gets
                // whatever the configuration holds now.
                replicationManager.setReplicatorThreadCount(getReplicatorThreadCount());
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Replicator thread count setting update "
                        + "recognized, but failed to set it in the replication "
                        + "manager.", ex);
            }
        }
    }

    public ReplicationManager getReplicationManager() throws ServiceNotFoundException {
        // Throws ServiceNotFoundException when no ReplicationManager service is tracked at the
        // moment.
        return this.replicationManagerTracker.getService();
    }

    public Integer getReplicatorThreadCount() {
        // 1 is the default handed to asInt for this setting.
        return getConfiguration().getSettingValue(SETTING_REPLICATOR_THREAD_COUNT).asInt(1);
    }

    /**
     * Returns a new list, so callers may change it without affecting the module.
     */
    public List<ReplicationJob> getReplicationJobs() {
        List<ReplicationJob> replicationJobs = new ArrayList<>();
        for (ModuleInstance moduleInstance : this.getModuleInstances().values()) {
            // The cast expects every instance to be a ReplicationModuleInstance, the class
            // getModuleInstanceClass returns; any other instance would throw ClassCastException.
            ReplicationModuleInstance replicationModuleInstance =
                    (ReplicationModuleInstance) moduleInstance;
            replicationJobs.add(replicationModuleInstance.getReplicationJob());
        }
        return replicationJobs;
    }

    /**
     * Stops every job, then restarts them only on a master outside maintenance mode; the returned
     * state tells callers which case applied so they can audit it.
     */
    public RestartReplicationJobsState restartReplicationJobs() {
        LOG.info("restartReplicationJobs");

        // if replication jobs orchestration is used it must not be stopped or
        //  started from here, but starting/stopping must be delegated to the
        //  OpenSearchBpcPlugin
        if (isReplicationJobsOrchestrationEnabled()) {
            // Refused up front and reported as EXCEPTION, leaving running jobs untouched.
            LOG.log(Level.SEVERE, "restartReplicationJobs() must not be called when the replication jobs orchestration is used.");
            return RestartReplicationJobsState.EXCEPTION;
        }

        try {
            CoreModule coreModule =
                    getModuleManager().getModuleByClass(CoreModule.class);
            ReplicationManager replicationManager =
                    this.replicationManagerTracker.getService();
            // The stop runs before the checks, so both early returns below leave the jobs stopped.
            // For example, turning maintenance on reaches this point and ends with
            // MAINTENANCE_MODE_ENABLED.
            replicationManager.stop();

            if (coreModule.isMaintenanceModeEnabled()) {
                LOG.info("Replication jobs cannot be started due to enabled maintenance mode.");
                return RestartReplicationJobsState.MAINTENANCE_MODE_ENABLED;
            } else if (!coreModule.isMasterServer()) {
                LOG.info("Replication jobs cannot be started, because this BPC server is not the master.");
                return RestartReplicationJobsState.NOT_THE_MASTER;
            } else {
                LOG.info("Replication jobs get started ...");
                // startReplication starts the jobs as the manager holds them; the module does not
                // pass its instance list here.
                replicationManager.startReplication();
            }

            return RestartReplicationJobsState.DONE;
        } catch (Exception ex) {
            // Any failure, including a missing service or core module, is logged and mapped to
            // EXCEPTION instead of thrown. If it happens before the stop, the jobs keep running.
            LOG.log(Level.SEVERE, "Restarting replication jobs failed.", ex);
            return RestartReplicationJobsState.EXCEPTION;
        }
    }


    // private classes/components

    private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {

        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext, MODULE_ID);
        }

        @Override
        public void processNewMaintenanceMode(boolean enabled) {
            LOG.info(this.getClass().getSimpleName() + ".processNewMaintenanceMode enabled=" + enabled);

            // Both enabling and disabling call restartReplicationJobs: enabling ends after the
            // stop with MAINTENANCE_MODE_ENABLED, and disabling restarts the jobs on a master.
            // Under orchestration a mode change does nothing here.
            if (!isReplicationJobsOrchestrationEnabled()) {
                try {
                    RestartReplicationJobsState restartState =
                            restartReplicationJobs();

                    //log the reason for not started or stopped replication jobs
                    if (restartState == RestartReplicationJobsState.DONE) {
                        // The text names disabled maintenance mode because restartReplicationJobs
                        // returns DONE only when maintenance is off.
                        SystemAuditLog.info("ReplicationJobsStarted",
                                "Replication jobs started due to disabled maintenance mode.");
                    } else if (restartState == RestartReplicationJobsState.MAINTENANCE_MODE_ENABLED) {
                        // MAINTENANCE_MODE_ENABLED means the jobs were just stopped, which fits
                        // the enabling case.
                        SystemAuditLog.info("ReplicationJobsNotStarted",
                                "Replication jobs stopped due to enabled maintenance mode.");
                    } else if (restartState == RestartReplicationJobsState.NOT_THE_MASTER) {
                        SystemAuditLog.info("ReplicationJobsNotStarted",
                                "Replication jobs not started on maintenance mode disabling. Cause the server is not the master.");
                    } else if (restartState == RestartReplicationJobsState.EXCEPTION) {
                        SystemAuditLog.info("ReplicationJobsNotStarted",
                                "Replication jobs not started on maintenance mode disabling. There was an error.");
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to process the maintenance mode "
                            + "changed event.", ex);
                }
            }
        }
    }

    /**
     * Needed to start the replication jobs after the BPC is running for a
     * certain time and a new module was loaded (must be the replication module)
     */
    private class ReplicationModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOG.info(this.getClass().getSimpleName() + ".processLoadedModule module=...");

            // Under orchestration the master sends the full snapshot once the module is loaded;
            // otherwise restartReplicationJobs stops the jobs and, where allowed, starts them.
            if (isReplicationJobsOrchestrationEnabled()) {
                try {
                    CoreModule coreModule =
                            getModuleManager().getModuleByClass(CoreModule.class);

                    if (coreModule.isMasterServer()) {
                        sendReplicationJobsToPluginForOrchestration();
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration started, because the replication module has been loaded on master server.");
                    } else {
                        SystemAuditLog.info("ReplicationJobsOrchestration",
                                "Replication jobs orchestration not started, because the replication module has not been loaded on the master server.");
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to start the replication jobs orchestration on arrived replication module loaded event.", ex);
                    SystemAuditLog.error("ReplicationJobsOrchestration",
                            "Failed to start the replication jobs orchestration on replication module loaded event.",
                            null, ex.getMessage());
                }
            } else {
                // No try block is needed around this call, because restartReplicationJobs catches
                // its own exceptions and returns EXCEPTION instead.
                RestartReplicationJobsState restartState =
                        restartReplicationJobs();

                //log start of, not started or stopped replication jobs
                if (restartState == RestartReplicationJobsState.DONE) {
                    SystemAuditLog.info("ReplicationJobsStarted",
                            "Replication jobs started on load of the 'replication' module.");
                } else if (restartState == RestartReplicationJobsState.MAINTENANCE_MODE_ENABLED) {
                    SystemAuditLog.info("ReplicationJobsNotStarted",
                            "Replication jobs not started on load of the 'replication' module. Maintenance mode is enabled.");
                } else if (restartState == RestartReplicationJobsState.NOT_THE_MASTER) {
                    SystemAuditLog.info("ReplicationJobsNotStarted",
                            "Replication jobs not started on load of the 'replication' module. The server is not the master.");
                } else if (restartState == RestartReplicationJobsState.EXCEPTION) {
                    SystemAuditLog.info("ReplicationJobsNotStarted",
                            "Replication jobs not started on load of the 'replication' module. There was an error.");
                }
            }
        }
    }

    /**
     * Starts or stops the replication jobs when this server becomes the master or a slave.
     */
    private class MasterOrSlaveModeChangedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // All three properties are read as plain objects. serverMode picks the branch, and the
            // two UUIDs are cast to String only for the log and audit texts.
            Object serverModeObject = event.getProperty("serverMode");
            Object thisServerUuidObject = event.getProperty("thisServerUUID");
            Object masterServerUuidObject = event.getProperty("masterServerUUID");

            if ("master".equals(serverModeObject)) {
                processThisIsNowTheMasterServer(
                        (String)thisServerUuidObject, (String)masterServerUuidObject);
            } else if ("slave".equals(serverModeObject)) {
                processThisIsNowASlaveServer(
                        (String)thisServerUuidObject, (String)masterServerUuidObject);
            } else {
                // Any other serverMode, including a missing one (null), changes no jobs and is
                // only logged.
                LOG.log(Level.SEVERE, "Please inform the BPC developers that an "
                        + "unknown 'serverMode' property value is used: " + serverModeObject);
            }
        }

        /** Here the BPC backend become the master server.
         *    We must start the replication jobs.
         */
        private void processThisIsNowTheMasterServer(String thisServerUUID, String masterServerUUID) {
            LOG.info(this.getClass().getSimpleName() + ".processThisIsNowTheMasterServer "
                    + "thisServerUUID=" + thisServerUUID
                    + ", masterServerUUID=" + masterServerUUID);

            // if replication jobs orchestration is used the jobs must be
            //  delegated for running to the OpenSearchBpcPlugin
            if (isReplicationJobsOrchestrationEnabled()) {
                try {
                    // Sent without a maintenance-mode check, unlike the local path, where
                    // restartReplicationJobs makes that check.
                    sendReplicationJobsToPluginForOrchestration();
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration started, because this server '" + thisServerUUID +
                            "' has become the master.");
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to start the replication jobs orchestration on arrived set as master event.", ex);
                    SystemAuditLog.error("ReplicationJobsOrchestration",
                            "Failed to start the replication jobs orchestration on set as master event.",
                            null, ex.getMessage());
                }
            } else { //  use BPC replication implementation without BPC OpenSearch plugin
                RestartReplicationJobsState restartState =
                        restartReplicationJobs();

                //log the reason for not started replication jobs
                if (restartState == RestartReplicationJobsState.DONE) {
                    SystemAuditLog.info("ReplicationJobsStarted",
                            "Replication jobs started. Because this server has become the 'master'.");
                } else if (restartState == RestartReplicationJobsState.MAINTENANCE_MODE_ENABLED) {
                    SystemAuditLog.info("ReplicationJobsNotStarted",
                            "Replication jobs not started on set as master due to enabled maintenance mode.");
                } else if (restartState == RestartReplicationJobsState.NOT_THE_MASTER) {
                        // Reached only when the core module reports non-master although this event
                        // says master.
                        SystemAuditLog.info("ReplicationJobsNotStarted",
                                "Replication jobs not started on set as master, because this server is not the master (should be impossible that the user sees this).");
                } else if (restartState == RestartReplicationJobsState.EXCEPTION) {
                    SystemAuditLog.info("ReplicationJobsNotStarted",
                            "Replication jobs not started on set as master. There was an error.");
                }
            }
        }

        /** Here the BPC backend become a slave server.
         *    We must stop the replication jobs.
         */
        private void processThisIsNowASlaveServer(String thisServerUUID, String masterServerUUID) {
            LOG.info(this.getClass().getSimpleName() + ".processThisIsNowASlaveServer "
                    + "thisServerUUID=" + thisServerUUID
                    + ", masterServerUUID=" + masterServerUUID);

            //replication jobs must not be stopped by the BPC backend, it must
            //  be done by the BPC OpenSearch plugin
            if (!isReplicationJobsOrchestrationEnabled()) {
                try {
                    ReplicationManager replicationManager =
                            replicationManagerTracker.getService();
                    // Stops without maintenance or master checks and restarts nothing; under
                    // orchestration this method does nothing.
                    replicationManager.stop();

                    //log the successful stop of replication jobs
                    SystemAuditLog.info("ReplicationJobsStopped",
                            "Replication jobs stopped. Because this server is no longer the 'master'.");
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to process the set as slave "
                            + "event to stop the replication jobs.", ex);
                    SystemAuditLog.error("ReplicationJobsStopped",
                            "Replication jobs not stopped on set as slave due to an error.",
                            null, ex.getMessage());
                }
            }
        }
    }

    /**
     * Carries out per-job start and stop actions delivered as plugin events, acting only on
     * messages addressed to this server's UUID.
     */
    private class ReplicationJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            // Accepts an event only when it has a ReplicationJobAction property.
            return Arrays.asList(event.getPropertyNames())
                    .contains("ReplicationJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            try {
                CoreBundleConfiguration coreBundleConfiguration =
                        coreBundleConfigurationTracker.getService();
                ReplicationManager replicationManager =
                        replicationManagerTracker.getService();

                // Both services are fetched first, so a missing one aborts the event before the
                // message is read. A property that is not a ReplicationJobActionWebsocketMessage
                // fails the cast and ends in the catch below.
                String thisServerUUID = coreBundleConfiguration.getServerUUID();
                ReplicationJobActionWebsocketMessage replicationJobActionWebsocketMessage =
                        (ReplicationJobActionWebsocketMessage)event.getProperty("ReplicationJobAction");

                //check if this server gets the start/stop job from the master
                //  server that was intended for it
                if (!thisServerUUID.equals(replicationJobActionWebsocketMessage.getServerUUID())) {
                    LOG.warning("Should not happen that this server with the UUID " +
                            "'" + thisServerUUID + "' receives a replication " +
                            "job action event message that is not meant for it: " +
                            replicationJobActionWebsocketMessage);
                    // A message meant for another server changes no job here.
                    return;
                }

                //a message may carry both the stop job action and the start
                //  job action; the stop is processed first
                if (replicationJobActionWebsocketMessage.isStopJobAction()) {
                    replicationManager.stopReplicationJob(
                        replicationJobActionWebsocketMessage.getJobId()
                        );
                }
                if (replicationJobActionWebsocketMessage.isStartJobAction()) {
                    // Start passes the job id from the message, whereas the instance handlers
                    // above pass a ReplicationJob object.
                    replicationManager.startReplicationJob(
                        replicationJobActionWebsocketMessage.getJobId()
                        );
                }
            } catch(Exception ex) {
                // Every exception in this handler ends here as a log entry, with no audit record.
                LOG.log(Level.SEVERE, "Failed to process the start/stop replication job event.", ex);
            }
        }
    }
}

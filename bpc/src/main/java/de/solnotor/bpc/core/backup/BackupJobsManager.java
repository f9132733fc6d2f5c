/*
 * Keeps a model of backup jobs and runs each one on a single-thread scheduled executor, driven by
 * OSGi events. The core module's "backupJobs" setting is the base of the model: when the core
 * module loads, or that setting is updated, the model is rebuilt from the setting merged with jobs
 * queued before initialization and with mandatory jobs from a bundled defaults JSON file. Every
 * job is then rescheduled, and the merged result is written back to the setting if it differs.
 * Modules that implement BackupSupport add or update their own job when they load or reload, and
 * such requests are queued until the first rebuild. MODEL_LOCK guards the job collections and the
 * initialized flag, while the handle map is a concurrent map that some methods read without the
 * lock.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupJobInfo;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BackupSupport;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class BackupJobsManager {

	private static final Logger LOG = Logger.getLogger(BackupJobsManager.class.getName());
	
	private final BundleContext bundleContext;
	private CoreModule coreModule;
	/**
	 * Stays false until the first rebuild from the setting; it decides whether
	 * scheduleBackupJobWithSettings applies a request at once or queues it.
	 */
	private boolean initialized;
	/**
	 * The active model, whose content is what saveBackupJobsBackToSetting writes into the
	 * "backupJobs" setting.
	 */
	private final BackupJobs backupJobs;
	/**
	 * Jobs requested before initialization; getQueuedBackupJobs merges them into a rebuild and
	 * then empties this collection.
	 */
	private final BackupJobs queuedBackupJobs;
	/**
	 * One thread, so at most one backup runs at a time and a long run delays the others; set to
	 * null only after a shutdown in destroy that did not throw.
	 */
	private ScheduledExecutorService executorService;
	private final Map<String, ScheduledFuture<?>> backupJobHandles;
	private final EventRegistration eventRegistration;
	/**
	 * Static, so every instance of this class shares the same lock.
	 */
	private static final Object MODEL_LOCK = new Object();
	
	public BackupJobsManager(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		this.initialized = false;
   this.backupJobs = new BackupJobs();
		this.queuedBackupJobs = new BackupJobs();
		// The executor and collections are created before the handlers below are registered, so
		// they already exist when a handler runs.
		this.executorService = Executors.newScheduledThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-backups"));
		// Read and changed by callers' threads and by the event threads.
		this.backupJobHandles = new ConcurrentHashMap<>();
		
		this.eventRegistration = new EventRegistration(bundleContext);
		// Loading of the "_core" module triggers the first rebuild of the model.
		this.eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());
		this.eventRegistration.forModuleUpdatedEvents("_core", "backupJobs", new BackupJobsSettingUpdatedEventHandler());
		// Any loaded or reloaded module may contribute its own job, keyed by its module id.
		this.eventRegistration.forAnyBackendModuleLoadedEvents(new BackendModuleLoadedEventHandler());
		this.eventRegistration.forAnyBackendModuleReloadedEvents(new BackendModuleReloadedEventHandler());
	}
	
	public void destroy() {
		LOG.info("destroy");
		
		// Handlers are unregistered first so that no event can schedule new jobs while the jobs
		// are being stopped and the executor is shut down.
		this.eventRegistration.unregisterAllEventHandler();
		
		this.stopAllBackupJobs();
		
		if (this.executorService != null) {
			try {
				// shutdownNow interrupts a running backup; the wait is capped at 30 seconds, and
				// on interruption the reference is kept, the error is logged and the thread stays
				// interrupted.
				this.executorService.shutdownNow();
				this.executorService.awaitTermination(30, TimeUnit.SECONDS);
				this.executorService = null;
			} catch (RuntimeException | InterruptedException ex) {
        LOG.log(Level.SEVERE, "Failed to shutdown the backup jobs thread pool.", ex);
        if (ex instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
      }
		}
		
		// With no core module, saveBackupJobsBackToSetting does nothing from here on.
		this.coreModule = null;
	}
	
	public boolean isInitialized() {
	  synchronized(MODEL_LOCK) {
	    return this.initialized;
	  }
	}
	
	/**
	 * Builds a snapshot under the lock: active jobs are marked not queued, marked scheduled when a
	 * handle exists, and given the seconds until their next run, or -1 without a handle; queued
	 * jobs are always marked queued, unscheduled and -1. For example, a job scheduled 30 seconds
	 * ago with its initial 120-second delay reports about 90.
	 */
	public List<BackupJobInfo> getBackupJobs() {
	  List<BackupJobInfo> result = new ArrayList<>();
	  synchronized (MODEL_LOCK) {
	    for (BackupJob backupJob : this.backupJobs) {
	      ScheduledFuture<?> scheduledBackupJob = this.backupJobHandles.get(backupJob.getBackupJobIdentifier());
  	    result.add(new BackupJobInfo(backupJob, false, scheduledBackupJob != null, scheduledBackupJob == null ? -1L : scheduledBackupJob.getDelay(TimeUnit.SECONDS)));
      }
	    for (BackupJob queuedBackupJob : this.queuedBackupJobs) {
	      result.add(new BackupJobInfo(queuedBackupJob, true, false, -1L));
      }
	  }
	  return result;
	}
	
	/**
	 * Marks the manager initialized even when nothing changes; if the jobs read from the setting
	 * equal the current model, nothing is rescheduled and the queue is left as it is.
	 */
	private void initializeFromBackupJobsSetting(Setting backupJobsSetting) {
		LOG.info("initializeFromBackupJobsSetting backupJobsSetting=" + backupJobsSetting);
		
		synchronized (MODEL_LOCK) {
			this.initialized = true;
			
			BackupJobs backupJobsFromSetting = this.getBackupJobsFromSetting(backupJobsSetting);
			if (!backupJobsFromSetting.equals(this.backupJobs)) {
			  // start with the backup jobs from the settings
				BackupJobs backupJobsToStart = new BackupJobs(backupJobsFromSetting);
				// add the queued backup jobs; jobs already present take over the queued indices
				backupJobsToStart.addAll(this.getQueuedBackupJobs(backupJobsToStart));
				// add the mandatory backup jobs; jobs already present take over the mandatory indices
				backupJobsToStart.addAll(this.getMandatoryBackupJobsFromResourceFile(backupJobsToStart));
				
				// stop any currently running backup jobs before starting the new ones
				this.stopAllBackupJobs();
				// The model is emptied only after all handles are cancelled, so no handle outlives
				// the job it belongs to.
				this.backupJobs.clear();
				// schedule all backup jobs
				for (BackupJob backupJobToStart : backupJobsToStart) {
					this.backupJobs.add(backupJobToStart);
					this.scheduleBackupJob(backupJobToStart);
				}
				
				// Writes back only when queued or mandatory jobs added or changed something
				// relative to the setting.
				if (!backupJobsFromSetting.equals(backupJobsToStart)) {
					this.saveBackupJobsBackToSetting();
				}
			}
		}
	}
	
	/**
	 * Looks only at the active model, so a job that is still queued is not found here.
	 */
	public BackupJob getBackupJob(String backupJobIdentifier) {
		LOG.info("getBackupJob backupJobIdentifier=" + backupJobIdentifier);
		
		synchronized (MODEL_LOCK) {
      return this.backupJobs.get(backupJobIdentifier);
    }
	}
	
	private void saveBackupJobsBackToSetting() {
		LOG.info("saveBackupJobsBackToSetting");
		
		// Skipped while no core module is known, that is before the "_core" load event and after
		// destroy; a SettingException is logged and the in-memory model is kept.
		if (this.coreModule != null) {
			try {
				Map<String, Object> backupJobsForSettingValue = this.getBackupJobsAsSettingValue(this.backupJobs);
				Setting backupJobsSetting = this.coreModule.getConfiguration().getSetting("backupJobs");
				// The replacement setting is built from the existing one with the new map as its
				// value.
				Setting updatedBackupJobsSetting = new SimpleSettingImpl(backupJobsSetting, backupJobsForSettingValue);
				this.coreModule.getConfiguration().updateSetting(updatedBackupJobsSetting);
			} catch (SettingException ex) {
				LOG.log(Level.SEVERE, "Failed to save the updated backup jobs back to the core module setting 'backupJobs'.", ex);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
  private BackupJobs getBackupJobsFromSetting(Setting backupJobsSetting) {
		LOG.info("getBackupJobsFromSetting backupJobsSetting=" + backupJobsSetting);
		
		BackupJobs result = new BackupJobs();
		
		if (backupJobsSetting != null) {
			Map backupJobs = backupJobsSetting.getSettingValue().asMap(new HashMap());
			result.addAll(this.getBackupJobsFromSettingValue(backupJobs));
		}
		
		return result;
	}
	
  @SuppressWarnings("unchecked")
	private BackupJobs getBackupJobsFromSettingValue(Map backupJobs) {
		LOG.info("getBackupJobsFromSettingValue backupJobs=" + backupJobs);
		
		BackupJobs result = new BackupJobs();
		
		if (backupJobs != null) {
			for (Object backupJobIdentifierObject : backupJobs.keySet()) {
				String backupJobIdentifier = String.valueOf(backupJobIdentifierObject);
				Map backupJob = (Map) backupJobs.get(backupJobIdentifierObject);
				
				BackupSetting backupJobSetting = BackupSettingFactory.createFrom(backupJob.get("settings"), (Collection) backupJob.get("indices"));
				
				result.add(new BackupJobImpl(this.bundleContext, backupJobIdentifier, backupJobSetting));
			}
		}
		
		return result;
	}
	
	/**
	 * Inverse of getBackupJobsFromSettingValue: maps each identifier to the setting value of its
	 * backup setting; a null argument gives an empty map.
	 */
	private Map<String, Object> getBackupJobsAsSettingValue(BackupJobs backupJobs) {
		LOG.info("getBackupJobsAsSettingValue backupJobs=...");
		
		Map<String, Object> result = new HashMap<>();
		
		if (backupJobs != null) {
			for (BackupJob backupJob : backupJobs) {
				result.put(backupJob.getBackupJobIdentifier(), BackupSettingFactory.asBackupJobSettingValue(backupJob.getBackupSetting()));
			}
		}
		
		return result;
	}
	
	/**
	 * A queued job with a new identifier is taken as it is. For an identifier already being
	 * started, a new job keeps the existing settings but takes the queued indices; for example, a
	 * setting job "m1" with indices [a] and a queued "m1" with [b] yield "m1" with the setting's
	 * options and indices [b].
	 */
	private BackupJobs getQueuedBackupJobs(BackupJobs backupJobsToStart) {
		LOG.info("getQueuedBackupJobs backupJobsToStart=...");
		
		BackupJobs result = new BackupJobs();
		
		for (BackupJob queuedBackupJob : this.queuedBackupJobs) {
			String backupJobIdentifier = queuedBackupJob.getBackupJobIdentifier();
			if (!backupJobsToStart.contains(backupJobIdentifier)) {
				result.add(queuedBackupJob);
			} else {
				BackupJob existingBackupJob = backupJobsToStart.get(backupJobIdentifier);
				BackupSetting updatedBackupSetting = BackupSetting.copyOf(existingBackupJob.getBackupSetting()).withIndicesToBackup(queuedBackupJob.getBackupSetting().getIndicesToBackup()).build();
				result.add(new BackupJobImpl(this.bundleContext, backupJobIdentifier, updatedBackupSetting));
			}
		}
		
		// Clearing here means each queued request is merged into exactly one rebuild.
		this.queuedBackupJobs.clear();
		
		return result;
	}
	
	private BackupJobs getMandatoryBackupJobsFromResourceFile(BackupJobs backupJobsToStart) {
		LOG.info("getMandatoryBackupJobsFromResourceFile backupJobsToStart=...");
		
		BackupJobs result = new BackupJobs();
		
		// The defaults file is read again on every rebuild that reaches this point.
		Map<String, Object> backupJobsResourceFile = JsonDefaultsUtil.loadJsonFileAsMap("defaults/core/backup_jobs.json");
		BackupJobs backupJobsFromResourceFile = this.getBackupJobsFromSettingValue(backupJobsResourceFile);
		for (BackupJob backupJobFromResourceFile : backupJobsFromResourceFile) {
			String backupJobIdentifier = backupJobFromResourceFile.getBackupJobIdentifier();
			// Same merge as for queued jobs: mandatory jobs are added when missing, and existing
			// jobs keep their settings but take the mandatory indices.
			if (!backupJobsToStart.contains(backupJobIdentifier)) {
				result.add(backupJobFromResourceFile);
			} else {
				BackupJob existingBackupJob = backupJobsToStart.get(backupJobIdentifier);
				BackupSetting updatedBackupSetting = BackupSetting.copyOf(existingBackupJob.getBackupSetting()).withIndicesToBackup(backupJobFromResourceFile.getBackupSetting().getIndicesToBackup()).build();
				result.add(new BackupJobImpl(this.bundleContext, backupJobIdentifier, updatedBackupSetting));
			}
		}
		
		
		return result;
	}
	
	/**
	 * Stores the core module before rebuilding, so that the rebuild can already save back to its
	 * configuration.
	 */
	private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
		@Override
		public void processLoadedModule(Module module) {
			LOG.info(this.getClass().getSimpleName() + ".processLoadedModule module=...");
			
			coreModule = (CoreModule)module;
			Setting backupJobsSetting = coreModule.getConfiguration().getSetting("backupJobs");
			initializeFromBackupJobsSetting(backupJobsSetting);
		}
	}
	
	/**
	 * Every update of the "backupJobs" setting rebuilds the model from the new value.
	 */
	private class BackupJobsSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
		@Override
		public void processSetting(Setting backupJobsSetting) {
			LOG.info(this.getClass().getSimpleName() + ".processSetting backupJobTemplatesSetting=...");
			
			initializeFromBackupJobsSetting(backupJobsSetting);
		}
	}
	
	/**
	 * Counts the scheduled handles, not the jobs in the model, and reads them without the lock.
	 */
	public int getNumberOfScheduledBackupJobs() {
		return this.backupJobHandles.size();
	}

  public Set<String> getIdentifiersOfBackupJobs() {
    Set<String> result = new HashSet<>();
    synchronized(MODEL_LOCK) {
      for (BackupJob backupJob : this.backupJobs) {
        result.add(backupJob.getBackupJobIdentifier());
      }
    }
    return result;
  }
  
  /**
   * Returns a copy, so later scheduling changes do not alter the returned set.
   */
  public Set<String> getIdentifiersOfScheduledBackupJobs() {
    return new HashSet<>(this.backupJobHandles.keySet());
  }
	
	/**
	 * Cancels any old handle first, so each identifier has at most one handle. The first run
	 * starts after 120 seconds and each later run 60 seconds after the previous one ends.
	 */
	private void scheduleBackupJob(BackupJob backupJob) {
		LOG.info("scheduleBackupJob backupJob=" + backupJob);
		
		this.stopBackupJob(backupJob.getBackupJobIdentifier());
		
		ScheduledFuture<?> newBackupJobHandle = this.executorService.scheduleWithFixedDelay(backupJob, 120, 60, TimeUnit.SECONDS);
		this.backupJobHandles.put(backupJob.getBackupJobIdentifier(), newBackupJobHandle);
	}
	
	/**
	 * Validates its arguments before taking the lock. Once initialized, an unknown identifier gets
	 * the given setting; a known identifier with equal indices is left alone; a known identifier
	 * with other indices keeps its existing settings and takes only the new indices. Each change
	 * is scheduled, added to the model and saved. Before initialization the request is queued
	 * unchanged, to be merged at the next rebuild.
	 */
	public void scheduleBackupJobWithSettings(String backupJobIdentifier, BackupSetting backupJobSetting) {
		LOG.info("scheduleBackupJobWithSettings backupJobIdentifier=" + backupJobIdentifier + ", backupJobSetting=" + backupJobSetting);
		
		if (StringUtil.isNullOrEmpty(backupJobIdentifier)) {
			throw new IllegalArgumentException("backupJobIdentifier cannot be null or empty");
		}
		if (backupJobSetting == null) {
			throw new IllegalArgumentException("backupJobSetting cannot be null");
		}
		
		synchronized (MODEL_LOCK) {
			if (this.initialized) {
				BackupJob backupJobToSchedule = null;
				
				BackupJob existingBackupJob = this.backupJobs.get(backupJobIdentifier);
				if (existingBackupJob != null) {
					if (!existingBackupJob.getBackupSetting().getIndicesToBackup().equals(backupJobSetting.getIndicesToBackup())) {
						BackupSetting updatedBackupSetting = BackupSetting.copyOf(existingBackupJob.getBackupSetting()).withIndicesToBackup(backupJobSetting.getIndicesToBackup()).build();
						backupJobToSchedule = new BackupJobImpl(this.bundleContext, backupJobIdentifier, updatedBackupSetting);
					}
				} else {
					backupJobToSchedule = new BackupJobImpl(this.bundleContext, backupJobIdentifier, backupJobSetting);
				}
				
				if (backupJobToSchedule != null) {
					this.scheduleBackupJob(backupJobToSchedule);
					this.backupJobs.add(backupJobToSchedule);
					this.saveBackupJobsBackToSetting();
				}
			} else {
				BackupJob newBackupJob = new BackupJobImpl(this.bundleContext, backupJobIdentifier, backupJobSetting);
				this.queuedBackupJobs.add(newBackupJob);
			}
		}
	}
	
	/**
	 * Iterates over a copy of the keys because stopBackupJob removes entries from the map.
	 */
	public void stopAllBackupJobs() {
		LOG.info("stopAllBackupJobs");
		
	  for (String backupJobIdentifier : new ArrayList<>(this.backupJobHandles.keySet())) {
			this.stopBackupJob(backupJobIdentifier);
		}
	}
	
	/**
	 * Only the scheduling is stopped; the job stays in the model. The handle is removed before
	 * cancel(true), which interrupts a run in progress, and cancel returns false when the task has
	 * already completed or been cancelled. A null or empty identifier is ignored.
	 */
	public void stopBackupJob(String backupJobIdentifier) {
		LOG.info("stopBackupJob backupJobIdentifier=" + backupJobIdentifier);
		
		if (!StringUtil.isNullOrEmpty(backupJobIdentifier)) {
			ScheduledFuture<?> existingBackupJobHandle = this.backupJobHandles.remove(backupJobIdentifier);
			if (existingBackupJobHandle != null) {
				if (existingBackupJobHandle.cancel(true)) {
					LOG.info(backupJobIdentifier + ": Running BackupJob cancelled");
				} else {
					LOG.warning(backupJobIdentifier + ": Could not cancel the running BackupJob");
				}
			} else {
				LOG.info(backupJobIdentifier + ": There is no existing BackupJob to cancel");
			}
		}
	}
	
	/**
	 * Matches only identifiers that currently have a handle, and leaves the model unchanged.
	 */
	public void stopBackupJobsWithPrefix(String backupJobIdentifierPrefix) {
	  LOG.info("stopBackupJobsWithPrefix backupJobIdentifierPrefix=" + backupJobIdentifierPrefix);
	  
	  for (String backupJobIdentifier : new ArrayList<>(this.backupJobHandles.keySet())) {
	    if (backupJobIdentifier.startsWith(backupJobIdentifierPrefix)) {
	      this.stopBackupJob(backupJobIdentifier);
	    }
	  }
	}
	
	public void deleteBackupJob(String backupJobIdentifier) {
	  LOG.info("stopBackupJob backupJobIdentifier=" + backupJobIdentifier);
	  
	  if (!StringUtil.isNullOrEmpty(backupJobIdentifier)) {
	    // Unschedules outside the lock, and does so even when the identifier is not in the model;
	    // only a job found in the model is removed and saved.
	    this.stopBackupJob(backupJobIdentifier);
	    synchronized (MODEL_LOCK) {
	      BackupJob backupJobToDelete = this.backupJobs.get(backupJobIdentifier);
	      if (backupJobToDelete != null) {
	        this.backupJobs.remove(backupJobToDelete);
	        this.saveBackupJobsBackToSetting();
	      }
	    }
	  }
	}
	
	/**
	 * Modules without BackupSupport are ignored; for the others their setting goes through
	 * scheduleBackupJobWithSettings under their module id.
	 */
	private class BackendModuleLoadedEventHandler extends AbstractEventHandler {
		@Override
		public void processEvent(Event event) {
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			
			Module module = (Module)event.getProperty("module");
			if (module != null) {
				if (module instanceof BackupSupport) {
					scheduleBackupJobWithSettings(module.getModuleId(), ((BackupSupport)module).getBackupSetting());
				}
			} else {
				LOG.severe("Failed to process module provided backup jobs. Hey BPC-devs, someone changed the properties of the \"de/solnotor/bpc/core/backendModuleLoaded\" event. Please correct this ASAP!");
			}
		}
	}
	
	/**
	 * Takes the same path as a load, so a reloaded module whose indices changed gets its job
	 * rescheduled with the new indices.
	 */
	private class BackendModuleReloadedEventHandler extends AbstractEventHandler {
		@Override
		public void processEvent(Event event) {
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			
			Module module = (Module)event.getProperty("module");
			if (module != null) {
				if (module instanceof BackupSupport) {
					scheduleBackupJobWithSettings(module.getModuleId(), ((BackupSupport)module).getBackupSetting());
				}
			} else {
				LOG.severe("Failed to process module provided backup jobs. Hey BPC-devs, someone changed the properties of the \"de/solnotor/bpc/core/backendModuleReloaded\" event. Please correct this ASAP!");
			}
		}
	}
}

/*
 * Drives a backup jobs manager only through setting-updated events: a proxied bundle context
 * records each event handler the manager registers, and the test passes a backupJobs setting to
 * those handlers that extend AbstractSettingUpdatedEventHandler. It checks that a job dropped from
 * the setting leaves both the job list and the schedule, while the job bpc-configuration stays
 * although the setting never names it. The manager is destroyed in a finally block so that it is
 * torn down even when an assertion fails.
 */
package de.solnotor.bpc.core.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

class BackupJobsManagerTest {

    /**
     * Filled by the bundle context proxy as the manager registers handlers; JUnit creates a new
     * test instance, and so a new list, for each test.
     */
    private final List<EventHandler> handlers = new ArrayList<>();

    /** A bundle context that only keeps the registered event handlers. */
    private BundleContext handlerKeepingContext() {
        // The registration proxy answers every call with null; the test never looks at it.
        ServiceRegistration<?> registration = (ServiceRegistration<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServiceRegistration.class}, (proxy, method, args) -> null);
        return (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BundleContext.class},
                (proxy, method, args) -> {
                    // Every call on the context is treated as a service registration whose second
                    // argument is the handler, as in registerService(class, service, properties);
                    // a call with fewer arguments or another kind of second argument would fail
                    // here.
                    handlers.add((EventHandler) args[1]);
                    return registration;
                });
    }

    private void backupJobsSettingWritten(Map<String, Object> backupJobs) {
        // Builds the event that reports the backupJobs setting of the _core module as written; the
        // setting travels under the key "setting".
        Event event = new Event(EventManager.TOPIC_SETTING_UPDATED, Map.of("setting", new SimpleSettingImpl(backupJobs, "backupJobs", "object", "_core")));
        // Handlers of other kinds are skipped, so only the setting-update handlers see the event.
        handlers.stream().filter(handler -> handler instanceof AbstractSettingUpdatedEventHandler).forEach(handler -> handler.handleEvent(event));
    }

    private static Map<String, Object> job(String index) {
        // Each job is due every 60 seconds and backs up the one named index.
        return Map.of("settings", Map.of("backupIntervalInSeconds", 60), "indices", List.of(index));
    }

    @Test
    void aJobRemovedFromTheSettingLeavesTheListAndTheScheduleAndTheMandatoryJobStays() {
        BackupJobsManager manager = new BackupJobsManager(handlerKeepingContext());
        try {
            backupJobsSettingWritten(Map.of("a", job("index-a"), "b", job("index-b")));
            // bpc-configuration appears beside the two jobs from the setting.
            assertEquals(Set.of("a", "b", "bpc-configuration"), manager.getIdentifiersOfBackupJobs());
            assertEquals(Set.of("a", "b", "bpc-configuration"), manager.getIdentifiersOfScheduledBackupJobs());

            // Writing the setting again without b removes b, so the new map replaces the earlier
            // one instead of being merged into it.
            backupJobsSettingWritten(Map.of("a", job("index-a")));
            assertEquals(Set.of("a", "bpc-configuration"), manager.getIdentifiersOfBackupJobs());
            assertEquals(Set.of("a", "bpc-configuration"), manager.getIdentifiersOfScheduledBackupJobs());
            // Two jobs remain: a and bpc-configuration.
            assertEquals(2, manager.getBackupJobs().size());
            // The mandatory job backs up the index of its own name.
            assertEquals(Set.of("bpc-configuration"), manager.getBackupJob("bpc-configuration").getBackupSetting().getIndicesToBackup());
        } finally {
            manager.destroy();
        }
    }
}

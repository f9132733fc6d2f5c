/*
 * Routes an instance's log writes, deletes and reads to one OpenSearchLogService that is built
 * lazily and dropped after any setting change. A write or delete returns a notification task, and
 * inform queues it on the single-thread executor. Callers therefore do not wait for the
 * notifications, and these run in the order they were queued. Asynchronous writes share that
 * queue, so they are serialized with the notifications. destroy shuts the executor down, after
 * which any further execute call is rejected with a RejectedExecutionException.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.OpenSearchConfig;
import de.solnotor.bpc.logservice.opensearch.OpenSearchLogService;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.module.simple.SimpleInstantiableModule;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.util.EntityUtils;
import org.opensearch.client.Request;
import org.opensearch.client.ResponseException;

/**
 * The module "logservice": its instances log entries (parents with children) to OpenSearch through
 * the {@link OpenSearchLogService} it makes from the module settings es_indexCreationSettings and
 * es_dynamicTemplates. The percolator notifications of writes and deletes, and the asynchronous
 * writes, run one after another on the thread "bpc-logservice".
 */
public class LogServiceModule extends SimpleInstantiableModule {

    private static final Logger LOG = Logger.getLogger(LogServiceModule.class.getName());

    public static final String MODULE_ID = "logservice";

    private final OpenSearchService oss;
    private final PercolatorsManager percolatorsManager;
    /**
     * A single thread runs one task at a time, in the order the tasks were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-logservice"));
    /**
     * volatile so that a service built or cleared on one thread is seen by the others; two threads
     * may each build one at once, and the later assignment stays.
     */
    private volatile OpenSearchLogService logService;

    public LogServiceModule(ModuleManager moduleManager, OpenSearchService oss, PercolatorsManager percolatorsManager) {
        super(moduleManager, MODULE_ID, "Log service");
        this.oss = oss;
        this.percolatorsManager = percolatorsManager;
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return LogServiceModuleInstance.class;
    }

    private OpenSearchLogService getLogService() {
        // Read once into a local so that a concurrent reset to null between the check and the
        // return cannot make this method return null.
        OpenSearchLogService service = logService;
        if (service == null) {
            // Optional: without this setting the service gets null for its dynamic templates.
            Setting dynamicTemplates = getConfiguration().getSetting("es_dynamicTemplates");
            service = new OpenSearchLogService(oss, percolatorsManager, getConfiguration().getSettingValue("es_indexCreationSettings").asMap(null),
                    dynamicTemplates == null ? null : (List) dynamicTemplates.getValue());
            logService = service;
        }
        return service;
    }

    /**
     * A changed setting may be one the log service is made from.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Cleared whatever property changed; the next call rebuilds the service from the current
        // settings.
        logService = null;
    }

    /**
     * The existing indices of the instance get the mapping of its (changed) fields.
     */
    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        // Failures are logged and not thrown, so the instance update itself still goes through.
        try {
            getLogService().updateOpenSearchIndexMappings((LogServiceModuleInstance) moduleInstance);
        } catch (LogServiceSettingsException | OpenSearchRelatedException ex) {
            LOG.log(Level.WARNING, "The index mappings of " + moduleInstance + " were not updated", ex);
        }
    }

    /**
     * Writes the entries now, or, with async, later on the module's thread (a failure is then only
     * logged). Nothing is written when the instance does not log to OpenSearch.
     */
    public void log(boolean async, LogServiceModuleInstance moduleInstance, LogData logData, ExternalReferenceData externalReferenceData) throws LogServiceException {
        // Checked before any time is taken or any work is queued.
        if (!moduleInstance.isOpenSearchLoggingEnabled()) {
            return;
        }
        // Taken on the caller's thread, so an asynchronous entry carries the time of the call and
        // not the time the executor reaches it.
        ZonedDateTime now = ZonedDateTime.now();
        if (!async) {
            // Synchronous: the write happens on the caller's thread and its LogServiceException
            // reaches the caller; only the notification is queued.
            inform(getLogService().logData(moduleInstance, now, logData, externalReferenceData));
            return;
        }
        executor.execute(() -> {
            try {
                // Here write and notification both run on the module's thread, and the
                // notification follows the write at once instead of being queued again.
                getLogService().logData(moduleInstance, now, logData, externalReferenceData).run();
            } catch (LogServiceException ex) {
                LOG.log(Level.SEVERE, "Asynchronous logging to " + moduleInstance + " failed", ex);
            }
        });
    }

    public void deleteEntries(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
        inform(getLogService().deleteData(moduleInstance, parentIDs));
    }

    public void deleteEntries(LogServiceModuleInstance moduleInstance, String timeZoneId, String parentQuery, String parentFilter) throws LogServiceException {
        inform(getLogService().deleteData(moduleInstance, timeZoneId, parentQuery, parentFilter));
    }

    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        inform(getLogService().deleteChildData(moduleInstance, parentId, timeZoneId, childQuery, childFilter));
    }

    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
        inform(getLogService().deleteChildData(moduleInstance, parentId, childIDs));
    }

    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        inform(getLogService().deleteChildData(moduleInstance, timeZoneId, childQuery, childFilter));
    }

    /**
     * Runs the percolator notification of a write or delete on the module's thread.
     */
    private void inform(FutureTask<Exception> notification) {
        // null means the operation did nothing, so there is nobody to tell.
        if (notification != null) {
            executor.execute(notification);
        }
    }

    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String timeZoneId, Integer start, Integer limit, String parentQuery,
                                                    String parentFilter, String parentSort, String childSort, boolean addChilds) throws LogServiceException {
        // Passes this module along, which only this read variant of the service takes; addChilds
        // becomes its addChildren.
        return getLogService().getLogDataEntries(this, moduleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);
    }

    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException {
        return getLogService().getLogDataEntries(moduleInstance, parentId);
    }

    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        return getLogService().getLogDataEntries(moduleInstance, parentId, timeZoneId, childQuery, childFilter);
    }

    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException {
        return getLogService().getLogDataEntries(moduleInstance, parentId, childId);
    }

    public void dropIndices(LogServiceModuleInstance moduleInstance) throws LogServiceSettingsException, OpenSearchRelatedException {
        getLogService().dropIndices(moduleInstance);
    }

    /**
     * Whether an index of the instance is closed (as while a backup is restored), so that it takes
     * no entries for now. A missing index is not: the first write creates it.
     */
    public boolean areUsedIndicesTemporaryUnavailable(LogServiceModuleInstance moduleInstance) throws LogServiceException {
        OpenSearchConfig openSearchConfig = moduleInstance.getOpenSearchConfig();
        // && binds tighter than ||, so the child index is checked only when the instance has a
        // child part; the parent index alone decides otherwise.
        return isClosed(openSearchConfig.parent.index) || openSearchConfig.child != null && isClosed(openSearchConfig.child.index);
    }

    private boolean isClosed(String index) throws LogServiceException {
        try {
            // With h=status, _cat/indices returns only the status column, "open" or "close", for
            // each matching index.
            Request request = new Request("GET", "/_cat/indices/" + index);
            request.addParameter("h", "status");
            return EntityUtils.toString(oss.getClient().getLowLevelClient().performRequest(request).getEntity()).contains("close");
        } catch (ResponseException ex) {
            return false;
        } catch (IOException ex) {
            // Any other I/O error, such as a lost connection, leaves the state unknown and is
            // reported as a failure.
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_ES_FAILURE, "Failed to read the state of the index '${index}'.", MapUtil.mapOf("index", index), ex);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // shutdown still runs the tasks already queued but accepts no new ones.
        executor.shutdown();
    }
}

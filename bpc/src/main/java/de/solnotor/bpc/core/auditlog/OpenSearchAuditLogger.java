/*
 * Stores audit entries in OpenSearch. log turns each entry map into a JSON document for the audit
 * log index and sends them all in one synchronous bulk call, and stop makes later calls fail fast.
 * The client comes from the OpenSearchService passed in, and the stopped flag is the only state
 * the logger keeps.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogger;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;

/**
 * Writes each audit entry as one document to the index <code>bpc-auditlog</code>.
 */
public class OpenSearchAuditLogger implements AuditLogger {

    private final OpenSearchService openSearchService;
    /**
     * Volatile so that a stop from one thread is seen by log calls on other threads.
     */
    private volatile boolean stopped;

    public OpenSearchAuditLogger(OpenSearchService openSearchService) {
        this.openSearchService = openSearchService;
    }

    @Override
    public AuditLogLevel getDefaultAuditLogLevel() {
        return AuditLogLevel.INFO;
    }

    /**
     * Writes the entries in one bulk request and throws when any of them was refused.
     */
    @Override
    public FutureTask<Exception> log(List<Map<String, Object>> entries) throws IOException {
        if (stopped) {
            throw new IllegalStateException("The OpenSearch audit logger is stopped");
        }
        BulkRequest bulkRequest = new BulkRequest();
        for (Map<String, Object> entry : entries) {
            bulkRequest.add(new IndexRequest(BpcIndicesMigrator.BPC_AUDITLOG_INDEX)
                    .source(JsonUtil.getInstance().convertPojoToJsonString(entry), XContentType.JSON));
        }
        BulkResponse bulkResponse = openSearchService.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
        // A bulk request is not atomic, so entries that succeeded stay written even when this
        // exception reports the others.
        if (bulkResponse.hasFailures()) {
            throw new IOException("Audit entries not written to " + BpcIndicesMigrator.BPC_AUDITLOG_INDEX + ": " + bulkResponse.buildFailureMessage());
        }
        // No task is handed back. The entries are already written when the method returns
        // normally.
        return null;
    }

    /**
     * The client belongs to the OpenSearch service, so stopping only refuses further entries.
     */
    @Override
    public void stop() {
        stopped = true;
    }
}

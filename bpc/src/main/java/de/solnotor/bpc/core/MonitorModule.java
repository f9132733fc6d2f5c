/*
 * Registers the instantiable module "monitor" and tests a monitor instance's connection by asking
 * OpenSearch whether its configured indices exist. The test gets the OpenSearchService through a
 * tracker that is closed after the loop. It checks the main index setting first and the history
 * index setting second. It stops at the first problem with a validation or system exception that
 * carries the instance id, the setting and the index.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.simple.SimpleInstantiableModule;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.GetIndexRequest;

/**
 * The module "monitor": each instance shows the documents of an OpenSearch index (setting
 * data_index) and, when set, of a history index (data_historyIndex). Its connection test checks
 * that these indices exist.
 */
public class MonitorModule extends SimpleInstantiableModule implements ConnectionTester {

    public static final String MODULE_ID = "monitor";

    public MonitorModule(ModuleManager moduleManager) {
        super(moduleManager, MODULE_ID, "Monitor");
    }

    /**
     * Index names given in the test data stand in for the instance's settings.
     */
    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws Exception {
        try (BpcServicesTracker<OpenSearchService> tracker = new BpcServicesTracker<>(getModuleBundle().getBundleContext(), OpenSearchService.class)) {
            for (String setting : new String[] { "data_index", "data_historyIndex" }) {
                Object given = testData.get(setting);
                // A string in the test data wins, even an empty one. Any other value, or none,
                // falls back to the stored setting, read with "" as asString's default. Example:
                // test data {data_index: "orders"} with no stored history index checks only
                // "orders".
                String index = given instanceof String ? (String) given : moduleInstance.getConfiguration().getSettingValue(setting).asString("");
                Map<String, Object> params = MapUtil.mapOf("instanceId", moduleInstance.getModuleId(), "setting", setting, "index", index);
                // Only the main index is required. An empty history index skips the existence
                // check below.
                if (index.isEmpty() && "data_index".equals(setting)) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "The monitor '${instanceId}' has no index (setting ${setting}).", params);
                }
                if (!index.isEmpty() && !tracker.getService().getClient().indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT)) {
                    throw new SystemException(BpcErrorCode.CONNECTION_TEST_FAILED, "The index '${index}' of the monitor '${instanceId}' (setting ${setting}) does not exist.", params);
                }
            }
        }
    }
}

/*
 * Stores module settings as documents in one configuration index, each keyed by its setting's id.
 * Reads scroll through the hits in pages of 500 and map each hit into a SimpleSettingImpl, either
 * for the whole index or for one module. Writes, single deletes and deleting all settings of an
 * instance refresh immediately, so a following read sees the change. IO failures of writes and
 * deletes become SettingException, while reads pass IOException on.
 */
package de.solnotor.bpc.core.opensearch;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Reads and writes the settings in the configuration index; each setting is one document under its
 * id (<code>moduleId_instanceId_name</code>).
 */
public class ModuleConfigurationPersistenceHandler {

    private static final Logger LOG = Logger.getLogger(ModuleConfigurationPersistenceHandler.class.getName());
    /**
     * One shared Jackson mapper turns each hit's JSON source into a SimpleSettingImpl.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final OpenSearchService openSearchService;
    private final String indexName;

    public ModuleConfigurationPersistenceHandler(OpenSearchService openSearchService, String indexName) {
        this.openSearchService = openSearchService;
        this.indexName = indexName;
    }

    /**
     * Every setting stored in the index.
     */
    public static Settings readAllSettingsFromBpcConfigurationIndex(OpenSearchService openSearchService, String indexName) throws IOException {
        // Static, so the whole index can be read without a handler instance; the list is wrapped
        // in SettingsImpl.
        return new SettingsImpl(read(openSearchService, indexName, QueryBuilders.matchAllQuery()));
    }

    /**
     * The stored settings of the module and of all its instances.
     */
    public List<Setting> readSettingsOfModule(String moduleId) throws IOException {
        // A term query matches the moduleId field exactly, without text analysis.
        return read(openSearchService, indexName, QueryBuilders.termQuery("moduleId", moduleId));
    }

    private static List<Setting> read(OpenSearchService openSearchService, String indexName, QueryBuilder query) throws IOException {
        List<Setting> settings = new ArrayList<>();
        // The scroll context lives one minute between pages of up to 500 settings; 1200 stored
        // settings are read as pages of 500, 500 and 200, then one empty page that ends the loop.
        SearchRequest request = new SearchRequest(indexName).scroll(TimeValue.timeValueMinutes(1))
                .source(new SearchSourceBuilder().query(query).size(500));
        SearchResponse response = openSearchService.getClient().search(request, RequestOptions.DEFAULT);
        try {
            while (response.getHits().getHits().length > 0) {
                for (SearchHit hit : response.getHits().getHits()) {
                    settings.add(MAPPER.readValue(hit.getSourceAsString(), SimpleSettingImpl.class));
                }
                // Each scroll call renews the one-minute keep-alive and returns the next page
                // together with the scroll id for the page after it.
                response = openSearchService.getClient().scroll(new SearchScrollRequest(response.getScrollId())
                        .scroll(TimeValue.timeValueMinutes(1)), RequestOptions.DEFAULT);
            }
        } finally {
            // Runs even when mapping a hit or a scroll call throws, releasing the scroll context
            // of the last response held.
            openSearchService.releaseScrollId(response);
        }
        return settings;
    }

    public void writeSetting(Setting setting) throws SettingException {
        LOG.fine("writeSetting " + setting.getId());
        try {
            // Indexing under the setting's id replaces any document with that id, so a write is
            // either an insert or an overwrite; the JSON comes from the setting itself.
            openSearchService.getClient().index(new IndexRequest(indexName).id(setting.getId())
                    .source(setting.toJsonAsBytes(), XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (IOException ex) {
            // The error carries the MODULE_SETTING_INVALID code, with the setting id filling the
            // ${settingId} placeholder of the message.
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to store the setting '${settingId}'.",
                    MapUtil.mapOf("settingId", setting.getId()), ex);
        }
    }

    public void deleteSetting(Setting setting) throws SettingException {
        LOG.fine("deleteSetting " + setting.getId());
        try {
            openSearchService.getClient().delete(new DeleteRequest(indexName, setting.getId())
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to delete the setting '${settingId}'.",
                    MapUtil.mapOf("settingId", setting.getId()), ex);
        }
    }

    /**
     * Deletes every stored setting of the instance.
     */
    public void deleteInstanceSettings(String moduleId, String instanceId) throws SettingException {
        try {
            // Both term filters must match, so only the documents of that module and that instance
            // are deleted; setRefresh makes the deletion visible to later searches.
            openSearchService.getClient().deleteByQuery(new DeleteByQueryRequest(indexName).setRefresh(true)
                    .setQuery(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("moduleId", moduleId))
                            .filter(QueryBuilders.termQuery("instanceId", instanceId))), RequestOptions.DEFAULT);
        } catch (IOException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to delete the settings of '${instanceId}'.",
                    MapUtil.mapOf("instanceId", instanceId), ex);
        }
    }
}

package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Enriches a record with the fields of a document of another index: the first document whose
 * <code>lookupField</code> holds the record's <code>keyField</code> value (a term match), its
 * fields named with the <code>prefix</code> before them.
 */
public class LookupJoin {

    private final String keyField;
    private final String index;
    private final String lookupField;
    private final String prefix;

    public LookupJoin(String keyField, String index, String lookupField, String prefix) {
        this.keyField = keyField;
        this.index = index;
        this.lookupField = lookupField;
        this.prefix = prefix == null ? "" : prefix;
    }

    public String getKeyField() {
        return keyField;
    }

    /**
     * The prefixed fields of the looked-up document; none when no document matches.
     */
    public Map<String, Object> getAlreadyPrefixedLookupData(OpenSearchService oss, Object keyValue) throws OpenSearchRelatedException {
        SearchRequest request = new SearchRequest(index).source(new SearchSourceBuilder().size(1)
                .query(QueryBuilders.termQuery(lookupField, keyValue)));
        Map<String, Object> prefixed = new LinkedHashMap<>();
        try {
            for (SearchHit hit : oss.getClient().search(request, RequestOptions.DEFAULT).getHits().getHits()) {
                hit.getSourceAsMap().forEach((field, value) -> prefixed.put(prefix + field, value));
            }
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        return prefixed;
    }
}

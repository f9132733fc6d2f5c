package de.solnotor.bpc.api.opensearch.querybuilder;

import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;

/**
 * Builds the query of a search from a query string and filters; every part must match and none
 * scores.
 */
public class BpcQueryBuilder {

    /**
     * The field of the percolator queries that the log service keeps beside its data.
     */
    private static final String PERCOLATOR_QUERY_FIELD = "_percolator_query";

    private final BoolQueryBuilder query = QueryBuilders.boolQuery();

    public BpcQueryBuilder addSkipPercolatorDocumentsQuery() {
        query.mustNot(QueryBuilders.existsQuery(PERCOLATOR_QUERY_FIELD));
        return this;
    }

    public BpcQueryBuilder addQueryBuilder(QueryBuilder queryBuilder) {
        query.filter(queryBuilder);
        return this;
    }

    /**
     * Adds a query in the Lucene query-string syntax, e.g. <code>data.name:Anna AND data.age:[30 TO 40]</code>;
     * all its terms must match. Null or blank adds nothing.
     */
    public BpcQueryBuilder addStringBasedQuery(String queryString) {
        if (queryString != null && !queryString.isBlank()) {
            query.filter(QueryBuilders.queryStringQuery(queryString).defaultOperator(Operator.AND).lenient(true));
        }
        return this;
    }

    /**
     * Adds the filters of a JSON array in the ExtJS form <code>[{"property": "data.name", "operator":
     * "like", "value": "an"}]</code>. Operators: eq (also = and ==; the default), ne (!=), lt (&lt;),
     * le (&lt;=), gt (&gt;), ge (&gt;=), like (contains, in any case), in and notin (the value a list).
     * Exact values of a text field are matched on its keyword sub-field. Values of a date field are
     * read in the time zone (UTC when null), and a date without a time of day stands for the whole day,
     * so eq "2024-05-01" matches that day. Null or blank adds nothing.
     *
     * @throws IllegalArgumentException for a filter that is no such array, lacks its property or value,
     *                                  or has an unknown operator
     */
    public BpcQueryBuilder addQueriesForFilters(String filter, BpcIndexMapping indexMapping, String timeZoneId) {
        if (filter == null || filter.isBlank()) {
            return this;
        }
        List<?> filters;
        try {
            filters = JsonUtil.getInstance().convertJsonStringToPojo(filter, List.class);
        } catch (IOException ex) {
            throw new IllegalArgumentException("The filter is no JSON array: " + filter, ex);
        }
        for (Object entry : filters) {
            Map<?, ?> values = entry instanceof Map ? (Map<?, ?>) entry : Map.of();
            if (!(values.get("property") instanceof String) || values.get("value") == null) {
                throw new IllegalArgumentException("A filter without a property or a value: " + entry);
            }
            Object operator = values.get("operator") == null ? "eq" : values.get("operator");
            addFilter((String) values.get("property"), operator.toString().toLowerCase(Locale.ROOT), values.get("value"), indexMapping, timeZoneId);
        }
        return this;
    }

    private void addFilter(String field, String operator, Object value, BpcIndexMapping indexMapping, String timeZoneId) {
        boolean date = "date".equals(indexMapping.getType(field));
        String exactField = indexMapping.getPreferredQueryFieldForIDs(field);
        switch (operator) {
            case "eq", "=", "==" -> query.filter(equal(exactField, value, date, timeZoneId));
            case "ne", "!=" -> query.mustNot(equal(exactField, value, date, timeZoneId));
            case "lt", "<" -> query.filter(range(exactField, date, timeZoneId).lt(value));
            case "le", "<=" -> query.filter(range(exactField, date, timeZoneId).lte(value));
            case "gt", ">" -> query.filter(range(exactField, date, timeZoneId).gt(value));
            case "ge", ">=" -> query.filter(range(exactField, date, timeZoneId).gte(value));
            case "like" -> query.filter(QueryBuilders.wildcardQuery(exactField,
                    "*" + String.valueOf(value).replaceAll("([*?\\\\])", "\\\\$1") + "*").caseInsensitive(true));
            case "in" -> query.filter(QueryBuilders.termsQuery(exactField, values(value)));
            case "notin" -> query.mustNot(QueryBuilders.termsQuery(exactField, values(value)));
            default -> throw new IllegalArgumentException("Unknown filter operator '" + operator + "' for " + field);
        }
    }

    private static QueryBuilder equal(String field, Object value, boolean date, String timeZoneId) {
        return date ? range(field, true, timeZoneId).gte(value).lte(value) : QueryBuilders.termQuery(field, value);
    }

    private static RangeQueryBuilder range(String field, boolean date, String timeZoneId) {
        RangeQueryBuilder range = QueryBuilders.rangeQuery(field);
        return date && timeZoneId != null ? range.timeZone(timeZoneId) : range;
    }

    private static List<?> values(Object value) {
        return value instanceof List ? (List<?>) value : List.of(value);
    }

    /**
     * The query of all parts added; with none it matches every document.
     */
    public QueryBuilder buildAsBoolFilterQuery() {
        return query;
    }
}

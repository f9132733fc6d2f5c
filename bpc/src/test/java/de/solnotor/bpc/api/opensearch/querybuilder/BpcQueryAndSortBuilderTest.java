/*
 * Drives BpcQueryBuilder and BpcSortBuilder against a fixed index mapping and checks the
 * OpenSearch JSON they produce. Filter strings are JSON arrays of property, operator and value
 * objects, turned into a bool query whose clauses are read back through Jackson JSON pointers. The
 * mapping decides, per field, whether matches and sorts go to the keyword sub-field and whether a
 * time zone is attached.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.search.sort.FieldSortBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Raw types are needed for the List<SortBuilder> that build returns.
 */
@SuppressWarnings("rawtypes")
class BpcQueryAndSortBuilderTest {

    /**
     * owner is a keyword, data.name a text field with a keyword sub-field, data.age a long and
     * data.born a date. The builders look these types up per field.
     */
    private static final BpcIndexMapping MAPPING = new BpcIndexMapping(new MappingMetadata("_doc", Map.of("properties", Map.of(
            "owner", Map.of("type", "keyword"),
            "data", Map.of("properties", Map.of(
                    "name", Map.of("type", "text", "fields", Map.of("keyword", Map.of("type", "keyword", "ignore_above", 256))),
                    "age", Map.of("type", "long"),
                    "born", Map.of("type", "date")))))));

    /**
     * Builds a filter-only bool query for the given filter JSON and time zone, and returns its
     * "bool" object for the JSON-pointer checks.
     */
    private static JsonNode filtered(String filter, String timeZoneId) throws Exception {
        String query = new BpcQueryBuilder().addQueriesForFilters(filter, MAPPING, timeZoneId).buildAsBoolFilterQuery().toString();
        return new ObjectMapper().readTree(query).get("bool");
    }

    @Test
    void exactValuesOfTextFieldsAreMatchedOnTheirKeywordSubFieldAndNegationsExclude() throws Exception {
        // Operators are case-insensitive and default to equality. Positive conditions land in
        // filter and negated ones in must_not, each in input order.
        JsonNode query = filtered("[{\"property\":\"data.name\",\"value\":\"Anna\"},"
                + "{\"property\":\"data.age\",\"operator\":\"!=\",\"value\":3},"
                + "{\"property\":\"data.name\",\"operator\":\"NOTIN\",\"value\":[\"A\",\"B\"]},"
                + "{\"property\":\"owner\",\"operator\":\"in\",\"value\":\"stella\"}]", "Europe/Berlin");
        assertEquals("Anna", query.at("/filter/0/term/data.name.keyword/value").asText());
        assertEquals(3, query.at("/must_not/0/term/data.age/value").asInt());
        assertEquals("[\"A\",\"B\"]", query.at("/must_not/1/terms/data.name.keyword").toString());
        // "in" with a single non-array value still gives a terms query, with a one-element list.
        assertEquals("[\"stella\"]", query.at("/filter/1/terms/owner").toString());
    }

    @Test
    void datesAreReadInTheTimeZoneAndAnEqualDateCoversTheDay() throws Exception {
        JsonNode query = filtered("[{\"property\":\"data.born\",\"operator\":\"eq\",\"value\":\"1993-05-02\"},"
                + "{\"property\":\"data.age\",\"operator\":\">=\",\"value\":30}]", "+02:00");
        JsonNode born = query.at("/filter/0/range/data.born");
        // An equal date becomes a range from and to the same day with include_upper true, so the
        // whole day in +02:00 matches.
        assertEquals("1993-05-02", born.get("from").asText());
        assertEquals("1993-05-02", born.get("to").asText());
        assertEquals(true, born.get("include_upper").asBoolean());
        assertEquals("+02:00", born.get("time_zone").asText());
        // Only date fields get the time zone. The numeric range carries none, and neither does a
        // date range built with a null zone.
        assertEquals(false, query.at("/filter/1/range/data.age").has("time_zone"));
        assertEquals(false, filtered("[{\"property\":\"data.born\",\"operator\":\"lt\",\"value\":\"2000-01-01\"}]", null)
                .at("/filter/0/range/data.born").has("time_zone"));
    }

    @Test
    void likeMatchesAPartInAnyCaseWithWildcardsTakenLiterally() throws Exception {
        JsonNode like = filtered("[{\"property\":\"data.name\",\"operator\":\"like\",\"value\":\"a*b?\"}]", null).at("/filter/0/wildcard/data.name.keyword");
        // The value's own * and ? are escaped and the whole value is wrapped in *, so "a*b?"
        // matches as a literal part anywhere in the name.
        assertEquals("*a\\*b\\?*", like.get("wildcard").asText());
        assertEquals(true, like.get("case_insensitive").asBoolean());
    }

    @Test
    void theQueryStringNeedsAllItsTermsAndPercolatorDocumentsCanBeLeftOut() throws Exception {
        // The blank second query string adds no clause, hence a filter size of 1.
        String query = new BpcQueryBuilder().addSkipPercolatorDocumentsQuery().addStringBasedQuery("anna bert").addStringBasedQuery(" ")
                .buildAsBoolFilterQuery().toString();
        JsonNode bool = new ObjectMapper().readTree(query).get("bool");
        assertEquals("and", bool.at("/filter/0/query_string/default_operator").asText().toLowerCase());
        assertEquals(1, bool.get("filter").size());
        assertEquals("_percolator_query", bool.at("/must_not/0/exists/field").asText());
    }

    @Test
    void filtersThatAreNoArrayOfPropertiesAndValuesOrHaveAnUnknownOperatorAreRefused() {
        // The cases are, in order: not JSON, an object instead of an array, no property, no value,
        // and an unknown operator.
        for (String filter : List.of("not json", "{\"property\":\"owner\"}", "[{\"value\":1}]", "[{\"property\":\"owner\"}]",
                "[{\"property\":\"owner\",\"operator\":\"near\",\"value\":1}]")) {
            assertThrows(IllegalArgumentException.class, () -> filtered(filter, null), filter);
        }
    }

    @Test
    void theCompactSortGivesTheFieldsInOrderTextByKeywordAndUnknownAsMissing() {
        // Entries are comma-separated "field:direction" pairs and are trimmed, and the empty entry
        // is skipped. The direction defaults to ASC and is case-insensitive.
        List<SortBuilder> sorts = BpcSortBuilder.init(MAPPING).addSortFromCompactFormat("data.name:desc, data.age ,,nothing:ASC").build();
        assertEquals(3, sorts.size());
        FieldSortBuilder name = (FieldSortBuilder) sorts.get(0);
        assertEquals("data.name.keyword", name.getFieldName());
        assertEquals(SortOrder.DESC, name.order());
        assertEquals(SortOrder.ASC, sorts.get(1).order());
        assertEquals(null, ((FieldSortBuilder) sorts.get(1)).unmappedType());
        // "nothing" is not in the mapping, so it gets unmappedType keyword, while the mapped
        // data.age gets none.
        assertEquals("keyword", ((FieldSortBuilder) sorts.get(2)).unmappedType());
        // An unknown direction is refused.
        assertThrows(IllegalArgumentException.class, () -> BpcSortBuilder.init(MAPPING).addSortFromCompactFormat("data.age:UP"));
    }
}

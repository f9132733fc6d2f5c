/*
 * Integration tests for the /storage endpoints, covering creating, reading, listing, updating and
 * deleting JSON items in named stores through the started program. Two users are created once
 * before all tests and are logged in again by each test. The helpers create, list and names wrap
 * the HTTP calls and assert 200. names reduces a listing to the data.name values in response
 * order, so filter, sort and paging results can be compared as plain lists. The last test checks
 * which items of one user the other user and the admin can read or change.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /storage jobs through the started program.
 */
class StorageIT extends BpcIT {

    /**
     * Content type sent with every request that has a body.
     */
    private static final String JSON = "application/json";

    /**
     * Runs once for the class. Ending all sessions afterwards drops the admin session used for
     * setup, so the tests start only with the logins they make themselves.
     */
    @BeforeAll
    static void start() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        bpc.createUser(admin, "stella", "Stella-Secret1");
        bpc.createUser(admin, "sam", "Sam-Secret1");
        bpc.endAllSessions();
    }

    /**
     * The response body is the new item's id as a JSON string; removing the quotes gives the bare
     * id used in later paths, so a body of "x1" yields x1.
     */
    private static String create(Login login, String store, String body) throws Exception {
        HttpResponse<String> created = bpc.call(login, "POST", "/storage/store/" + store, JSON, body);
        assertEquals(200, created.statusCode(), created.body());
        return created.body().replace("\"", "");
    }

    /**
     * A page of the store's items.
     */
    private static JsonNode list(Login login, String store, String... params) throws Exception {
        // params are name/value pairs: even indexes are names, appended as they are, and odd
        // indexes are values, which are URL-encoded. An odd count throws an index error. For
        // example ("sort", "data.age:DESC", "start", "1") gives ?sort=data.age%3ADESC&start=1.
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> listed = bpc.call(login, "GET", "/storage/store/" + store + query, null, null);
        assertEquals(200, listed.statusCode(), listed.body());
        return json(listed);
    }

    /**
     * The data names of the listed items, in their order.
     */
    private static List<String> names(Login login, String store, String... params) throws Exception {
        List<String> names = new ArrayList<>();
        // The listing must contain an items array, or the loop fails on null.
        for (JsonNode item : list(login, store, params).get("items")) {
            names.add(item.get("data").get("name").asText());
        }
        return names;
    }

    @Test
    void itemsAreCreatedReadListedUpdatedAndDeleted() throws Exception {
        Login stella = bpc.login("stella", "Stella-Secret1");
        String anna = create(stella, "views", "{\"data\":{\"name\":\"Anna\",\"age\":31,\"born\":\"1993-05-01T23:30:00Z\"}}");
        create(stella, "views", "{\"data\":{\"name\":\"Bert\",\"age\":45,\"born\":\"1979-01-10T12:00:00Z\"}}");
        create(stella, "views", "{\"data\":{\"name\":\"Clara\",\"age\":28,\"born\":\"1996-07-20T12:00:00Z\"}}");

        JsonNode read = json(bpc.call(stella, "GET", "/storage/store/views/" + anna, null, null));
        assertEquals("Anna", read.get("data").get("name").asText());
        assertEquals("stella", read.get("owner").asText());

        // The query term is lower case but still matches the stored name Anna, so the query
        // matching ignores case here.
        assertEquals(List.of("Anna"), names(stella, "views", "query", "data.name:anna"));
        // Ages above 30 keep Anna (31) and Bert (45), and sorting by name descending puts Bert
        // first.
        assertEquals(List.of("Bert", "Anna"), names(stella, "views", "filter", "[{\"property\":\"data.age\",\"operator\":\"gt\",\"value\":30}]",
                "sort", "data.name:DESC"));
        // A like filter with LAR matches Clara, so it is a case-insensitive substring match.
        assertEquals(List.of("Clara"), names(stella, "views", "filter", "[{\"property\":\"data.name\",\"operator\":\"like\",\"value\":\"LAR\"}]"));
        String bornOnMay2nd = "[{\"property\":\"data.born\",\"value\":\"1993-05-02\"}]";
        // The birth time is 23:30 UTC, which is 01:30 of the following day in Berlin summer time.
        // The filter's day therefore matches only when that zone is given, and the next line shows
        // that without a zone there is no match.
        assertEquals(List.of("Anna"), names(stella, "views", "filter", bornOnMay2nd, "timezoneName", "Europe/Berlin"));
        assertEquals(List.of(), names(stella, "views", "filter", bornOnMay2nd));
        // Sorted by age descending the order is Bert 45, Anna 31, Clara 28; start 1 with limit 1
        // gives Anna alone, while total still counts all three matches.
        JsonNode page = list(stella, "views", "sort", "data.age:DESC", "start", "1", "limit", "1");
        assertEquals("Anna", page.at("/items/0/data/name").asText());
        assertEquals(3, page.get("total").asInt());

        // PUT and then POST on an existing id both replace the item's data, and each change is
        // checked by reading the item back.
        assertEquals(200, bpc.call(stella, "PUT", "/storage/store/views/" + anna, JSON, "{\"data\":{\"name\":\"Anna\",\"age\":32}}").statusCode());
        assertEquals(32, json(bpc.call(stella, "GET", "/storage/store/views/" + anna, null, null)).get("data").get("age").asInt());
        assertEquals(200, bpc.call(stella, "POST", "/storage/store/views/" + anna, JSON, "{\"data\":{\"name\":\"Anna\",\"age\":33}}").statusCode());
        assertEquals(33, json(bpc.call(stella, "GET", "/storage/store/views/" + anna, null, null)).get("data").get("age").asInt());
        // A PUT to an id that does not exist yet creates the item under that chosen id.
        assertEquals(200, bpc.call(stella, "PUT", "/storage/store/views/dora", JSON, "{\"data\":{\"name\":\"Dora\"}}").statusCode());
        assertEquals(List.of("Dora"), names(stella, "views", "query", "data.name:dora"));

        assertEquals(200, bpc.call(stella, "DELETE", "/storage/store/views/" + anna, null, null).statusCode());
        HttpResponse<String> gone = bpc.call(stella, "GET", "/storage/store/views/" + anna, null, null);
        assertEquals(404, gone.statusCode());
        assertEquals("STORAGE_ITEM_NOT_FOUND", json(gone).get("errorCode").asText());
    }

    @Test
    void unknownStoreListsEmptyAndBadRequestsAreRefused() throws Exception {
        Login stella = bpc.login("stella", "Stella-Secret1");
        // Listing a store that was never written returns 200 with no items, while reading an item
        // from it returns 404 with a store-specific error code.
        HttpResponse<String> empty = bpc.call(stella, "GET", "/storage/store/nothing", null, null);
        assertEquals(200, empty.statusCode());
        assertEquals(0, json(empty).get("items").size());
        HttpResponse<String> noStore = bpc.call(stella, "GET", "/storage/store/nothing/x", null, null);
        assertEquals(404, noStore.statusCode());
        assertEquals("STORAGE_STORE_NOT_FOUND", json(noStore).get("errorCode").asText());

        // The fields must sit inside a data object; a top-level field alone counts as missing
        // input.
        HttpResponse<String> noData = bpc.call(stella, "POST", "/storage/store/drafts", JSON, "{\"name\":\"Eve\"}");
        assertEquals(400, noData.statusCode());
        assertEquals("VALIDATION_MISSING_INPUT", json(noData).get("errorCode").asText());
        // Creates the store so that the following 400 responses come from the bad parameters and
        // not from an unknown store.
        create(stella, "drafts", "{\"data\":{\"name\":\"Eve\"}}");
        // A filter must be a JSON array of conditions; a plain object is refused.
        assertEquals(400, bpc.call(stella, "GET", "/storage/store/drafts?filter=" + URLEncoder.encode("{\"a\":1}", StandardCharsets.UTF_8), null, null).statusCode());
        // UP is not an accepted sort direction; the test uses DESC elsewhere.
        assertEquals(400, bpc.call(stella, "GET", "/storage/store/drafts?sort=data.name:UP", null, null).statusCode());
        // An unclosed parenthesis makes the query unparsable.
        assertEquals(400, bpc.call(stella, "GET", "/storage/store/drafts?query=" + URLEncoder.encode("data.name:(", StandardCharsets.UTF_8), null, null).statusCode());
        assertEquals(401, bpc.call(null, "GET", "/storage/store/drafts", null, null).statusCode());
    }

    @Test
    void othersReadSharedItemsOnlyAndChangeNone() throws Exception {
        Login stella = bpc.login("stella", "Stella-Secret1");
        String secret = create(stella, "notes", "{\"data\":{\"name\":\"secret\"}}");
        String shared = create(stella, "notes", "{\"data\":{\"name\":\"shared\"},\"shared\":true}");

        Login sam = bpc.login("sam", "Sam-Secret1");
        // The other user's listing contains only the shared item, not the owner's private one.
        assertEquals(List.of("shared"), names(sam, "notes"));
        assertEquals(200, bpc.call(sam, "GET", "/storage/store/notes/" + shared, null, null).statusCode());
        assertEquals(403, bpc.call(sam, "GET", "/storage/store/notes/" + secret, null, null).statusCode());
        // Sharing gives others read access only; they get 403 on both changing and deleting the
        // shared item.
        assertEquals(403, bpc.call(sam, "PUT", "/storage/store/notes/" + shared, JSON, "{\"data\":{\"name\":\"mine\"}}").statusCode());
        assertEquals(403, bpc.call(sam, "DELETE", "/storage/store/notes/" + shared, null, null).statusCode());

        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // The admin lists both items regardless of sharing and may delete the owner's private one.
        assertEquals(2, names(admin, "notes").size());
        assertEquals(200, bpc.call(admin, "DELETE", "/storage/store/notes/" + secret, null, null).statusCode());
    }
}

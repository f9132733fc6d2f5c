/*
 * Checks the data lock endpoints through the running program. One test walks locks through create,
 * list, read, update and delete. The other deletes the backing OpenSearch index directly and shows
 * that listing then fails while the next create works again. Locks are keyed by the id in the
 * path, and a read returns the body that was stored.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The /datalock API on the index bpc-datalock through the started program.
 */
class DataLockIT extends BpcIT {

    private static final String JSON = "application/json";

    @Test
    void lockIsCreatedListedReadUpdatedAndDeletedAndAMissingLockIsNotFound() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        HttpResponse<String> before = bpc.call(admin, "GET", "/datalock", null, null);
        assertEquals(200, before.statusCode());
        // The total before the test is kept because locks from other tests may already exist, so
        // the later total must be exactly two higher.
        int locks = json(before).get("hits").get("total").get("value").asInt();
        assertEquals(200, bpc.call(admin, "POST", "/datalock/order-1", JSON, "{\"owner\":\"anna\"}").statusCode());
        assertEquals(200, bpc.call(admin, "POST", "/datalock/order-2", JSON, "{\"owner\":\"bert\"}").statusCode());
        // a lock that exists is not taken over by a second create
        HttpResponse<String> taken = bpc.call(admin, "POST", "/datalock/order-1", JSON, "{\"owner\":\"bert\"}");
        // Creating an id that already exists fails with 500 and OpenSearch's "document already
        // exists" message, so the first owner keeps the lock.
        assertEquals(500, taken.statusCode());
        assertTrue(json(taken).get("message").asText().contains("document already exists"), taken.body());

        // start and limit page the hits: the total still counts every lock, while only one hit is
        // returned.
        JsonNode page = json(bpc.call(admin, "GET", "/datalock?start=0&limit=1", null, null));
        assertEquals(locks + 2, page.get("hits").get("total").get("value").asInt());
        assertEquals(1, page.get("hits").get("hits").size());
        // A read returns only the stored body; whitespace is stripped before comparing.
        assertEquals("{\"owner\":\"anna\"}", bpc.call(admin, "GET", "/datalock/order-1", null, null).body().replaceAll("\\s", ""));

        // PUT, unlike the POST above, replaces the body of an existing lock.
        assertEquals(200, bpc.call(admin, "PUT", "/datalock/order-1", JSON, "{\"owner\":\"carl\"}").statusCode());
        assertEquals("carl", json(bpc.call(admin, "GET", "/datalock/order-1", null, null)).get("owner").asText());

        assertEquals(200, bpc.call(admin, "DELETE", "/datalock/order-1", null, null).statusCode());
        // After deletion, both a read and a second delete answer 404 DATALOCK_ITEM_NOT_FOUND.
        for (String method : new String[] { "GET", "DELETE" }) {
            HttpResponse<String> missing = bpc.call(admin, method, "/datalock/order-1", null, null);
            assertEquals(404, missing.statusCode(), method);
            assertEquals("DATALOCK_ITEM_NOT_FOUND", json(missing).get("errorCode").asText());
        }
        // Without a login, listing is refused with 401.
        assertEquals(401, bpc.call(null, "GET", "/datalock", null, null).statusCode());
    }

    @Test
    void listingWithoutTheIndexIsIndexNotFoundAndTheNextLockMakesIt() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // The index is deleted straight in OpenSearch, bypassing the program.
        bpc.send(HttpRequest.newBuilder(URI.create(bpc.openSearchUrl() + "/bpc-datalock")).DELETE());
        HttpResponse<String> noIndex = bpc.call(admin, "GET", "/datalock", null, null);
        assertEquals(404, noIndex.statusCode());
        assertEquals("OPENSEARCH_INDEX_NOT_FOUND", json(noIndex).get("errorCode").asText());
        // Creating a lock still works without the index, and the read that follows finds it.
        assertEquals(200, bpc.call(admin, "POST", "/datalock/order-3", JSON, "{\"owner\":\"dora\"}").statusCode());
        assertEquals(200, bpc.call(admin, "GET", "/datalock/order-3", null, null).statusCode());
    }

}

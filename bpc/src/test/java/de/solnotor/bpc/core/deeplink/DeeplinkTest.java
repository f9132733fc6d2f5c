/*
 * Checks the URL built for choosing one of several monitor instances: some parameters go into the
 * query, the rest become a filter encoded in the fragment.
 */
package de.solnotor.bpc.core.deeplink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DeeplinkTest {

    @Test
    void titleAndPromptTextOfTheInstanceChoiceAreQueryParametersAndNoFilters() throws Exception {
        // Linked collections keep insertion order, so the instance ids and parameters appear in
        // the URL in a fixed order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("title", "Audit & more");
        params.put("orderId", "42");
        params.put("promptText", "Pick one");
        String url = new Deeplink("https://bpc.test/app/").createMonitorRedirectUrl(new LinkedHashSet<>(List.of("m1", "m2")), params);

        // title and promptText become form-encoded query parameters (space as +, & as %26) after
        // the comma-joined instance ids, while orderId is left out of the query.
        String prefix = "https://bpc.test/app/?instanceIds=m1,m2&title=Audit+%26+more&promptText=Pick+one#/!-1/action/selectInstance//";
        assertEquals(prefix, url.substring(0, prefix.length()));
        // The part after the prefix is Base64 of JSON whose only filter puts orderId under
        // externalReference with the operator = and negated false.
        assertEquals("{\"storeState\":{\"filters\":[{\"field\":\"externalReference.orderId\",\"operator\":\"=\",\"value\":\"42\",\"negated\":false}]}}",
                new String(Base64.getDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8));
    }
}

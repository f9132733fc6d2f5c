package de.solnotor.bpc.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UriQueryUtil {

    private UriQueryUtil() {
    }

    /**
     * The decoded parameters of a raw query string (<code>a=1&amp;b=x%20y</code>) in their order;
     * the first value of a repeated name wins, a name without '=' gets "". Null gives an empty map.
     */
    public static Map<String, String> getQueryParams(String rawQueryString) {
        if (rawQueryString != null && rawQueryString.startsWith("?")) {
            return parse(rawQueryString.substring(1));
        }
        return parse(rawQueryString);
    }

    /**
     * Parses <code>name=value</code> pairs joined by '&amp;', URL-decoding names and values.
     */
    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!name.isEmpty()) {
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}

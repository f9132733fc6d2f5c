package de.solnotor.bpc.flow;

import de.solnotor.bpc.logservice.ExternalReferenceData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

/**
 * Reads the headers that the Iguasu flow system adds to its requests.
 */
public class IguasuHelper {

    private static final String HEADER_PREFIX = "x-iguasu-";

    private IguasuHelper() {
    }

    /**
     * Every header named <code>X-Iguasu-&lt;name&gt;</code> (any case) with a value, under its
     * &lt;name&gt; in lower case (header names do not keep their case): <code>X-Iguasu-FlowId: 7</code>
     * gives <code>flowid = "7"</code>; the first value of a repeated header wins.
     */
    public static ExternalReferenceData extractIguasuSpecificHeaderValues(HttpHeaders httpHeaders) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (httpHeaders != null) {
            for (Map.Entry<String, List<String>> header : httpHeaders.getRequestHeaders().entrySet()) {
                String name = header.getKey().toLowerCase(Locale.ROOT);
                if (name.startsWith(HEADER_PREFIX) && name.length() > HEADER_PREFIX.length()
                        && !header.getValue().isEmpty() && !header.getValue().get(0).isEmpty()) {
                    values.putIfAbsent(name.substring(HEADER_PREFIX.length()), header.getValue().get(0));
                }
            }
        }
        return new ExternalReferenceData(values);
    }
}

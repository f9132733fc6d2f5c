package de.solnotor.bpc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The SHA-1 of the UTF-8 bytes of the value as 40 lower-case hex characters; null for null.
     */
    public static String toSHA1(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-1 is not available", ex);
        }
    }

    /**
     * Splits the value at every occurrence of the separator, e.g. "A,B" gives [A, B]; the parts are
     * trimmed, empty parts are kept. Null gives an empty list.
     */
    public static List<String> explode(String value, String separator) {
        List<String> parts = new ArrayList<>();
        if (value == null) {
            return parts;
        }
        if (isNullOrEmpty(separator)) {
            parts.add(value.trim());
            return parts;
        }
        for (String part : value.split(Pattern.quote(separator), -1)) {
            parts.add(part.trim());
        }
        return parts;
    }

    /**
     * Joins the values with the separator; null gives "".
     */
    public static String implode(String separator, Collection<String> values) {
        if (values == null) {
            return "";
        }
        return String.join(separator == null ? "" : separator, values);
    }

    /**
     * Joins the values with the separator; null gives "".
     */
    public static String implode(String separator, String[] values) {
        if (values == null) {
            return "";
        }
        return implode(separator, Arrays.asList(values));
    }

    /**
     * Joins two parts with exactly one separator between them, e.g. ("http://h/", "/app", '/')
     * gives "http://h/app". A null or empty part gives the other one.
     */
    public static String glue(String left, String right, char separator) {
        if (isNullOrEmpty(left)) {
            return right;
        }
        if (isNullOrEmpty(right)) {
            return left;
        }
        boolean leftEnds = left.charAt(left.length() - 1) == separator;
        boolean rightStarts = right.charAt(0) == separator;
        if (leftEnds && rightStarts) {
            return left + right.substring(1);
        }
        if (leftEnds || rightStarts) {
            return left + right;
        }
        return left + separator + right;
    }

    /**
     * The decoded fields of an <code>application/x-www-form-urlencoded</code> body as strings; the
     * first value of a repeated name wins. Null gives an empty map.
     */
    public static Map<String, Object> formParamsAsMap(String formEncodedBody) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.putAll(UriQueryUtil.parse(formEncodedBody == null ? null : formEncodedBody.trim()));
        return params;
    }
}

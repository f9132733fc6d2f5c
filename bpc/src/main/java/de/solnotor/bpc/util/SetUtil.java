package de.solnotor.bpc.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetUtil {

    private SetUtil() {
    }

    /**
     * A modifiable set of the given items, in their first-seen order.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        if (items == null) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}

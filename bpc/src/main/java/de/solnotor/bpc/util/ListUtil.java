package de.solnotor.bpc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtil {

    private ListUtil() {
    }

    /**
     * A modifiable list of the given items in their order; null items are kept.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        if (items == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(items));
    }
}

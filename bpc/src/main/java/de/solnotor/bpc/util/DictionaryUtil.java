package de.solnotor.bpc.util;

import java.util.Dictionary;
import java.util.Hashtable;

public class DictionaryUtil {

    private DictionaryUtil() {
    }

    /**
     * A dictionary holding one entry, e.g. as event properties; a null value leaves it empty.
     */
    public static Dictionary<String, Object> dictionaryOf(String key, Object value) {
        Dictionary<String, Object> dictionary = new Hashtable<>();
        if (key != null && value != null) {
            dictionary.put(key, value);
        }
        return dictionary;
    }
}

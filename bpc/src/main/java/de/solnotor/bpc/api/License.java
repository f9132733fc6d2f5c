package de.solnotor.bpc.api;

import java.util.Set;

/**
 * The contents of a licence: named keys with their values (strings, maps or lists of strings).
 */
public interface License {

    /**
     * True when the licence has an expiration date that has passed.
     */
    boolean isExpired();

    /**
     * @return the value of the key (see {@link LicenseKey}), or null when the licence does not have it
     */
    Object getValue(String key);

    Set<String> getLicenseKeys();
}

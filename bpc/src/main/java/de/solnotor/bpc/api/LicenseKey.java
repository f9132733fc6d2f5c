package de.solnotor.bpc.api;

/**
 * The keys of a licence that the program reads. A key's name is the name of its element in the
 * licence file; keys with the prefixes <code>APPLICATION_</code> and <code>MODULE_</code> are
 * grouped by them.
 */
public final class LicenseKey {

    /** The last day on which the licence is valid, an ISO date such as <code>2030-12-31</code>. */
    public static final String LICENSE_EXPIRATION_DATE = "LICENSE_EXPIRATION_DATE";

    /** The number of sessions that may be open at the same time. */
    public static final String CONCURRENT_USER_LIMIT = "CONCURRENT_USER_LIMIT";

    /** A map from module ID to the number of instances the module may have. */
    public static final String MODULE_INSTANCE_LIMIT = "MODULE_INSTANCE_LIMIT";

    /** The list of the IDs of the modules that may be used. */
    public static final String MODULE_ALLOW_LIST = "MODULE_ALLOW_LIST";

    /** The list of the settings that cannot be changed. */
    public static final String NON_WRITEABLE_SETTINGS = "NON_WRITEABLE_SETTINGS";

    private LicenseKey() {
    }
}

package de.solnotor.bpc.api;

/**
 * The settings of the core bundle that come from the host (the framework properties).
 */
public interface CoreBundleConfiguration {

    /**
     * The framework property, else the system property of that name, else the default.
     */
    String getSystemPropertyValueAsString(String name, String defaultValue);

    String getBpcName();

    String getServerUUID();

    boolean isMaintenanceModeEnabled();

    String getMaintenanceModeMessage();

    String getCookieName();

    String getIpPinningCheckHttpHeaderName();

    boolean isSecureCookieFlagSet();
}

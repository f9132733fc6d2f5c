package de.solnotor.bpc.api.service;

import java.util.List;

/**
 * What the core bundle knows about the other bundles of the host.
 */
public interface CoreBundleService {

    /**
     * The manifest header that marks a bundle as a BPC theme bundle; its value is the theme's name.
     */
    String THEME_HEADER = "BPC-Theme";

    /**
     * The names of the themes that the installed and resolved theme bundles offer, sorted and
     * without duplicates.
     */
    List<String> getThemeBundles();
}

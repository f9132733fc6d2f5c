package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.service.CoreBundleService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Finds the theme bundles among the bundles of the host: those with the header
 * {@value CoreBundleService#THEME_HEADER} that are resolved (or starting, or active). A header
 * without a value names the theme after the bundle's symbolic name.
 */
public class CoreBundleServiceImpl implements CoreBundleService {

    private static final int WIRED_STATES = Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE;

    private final BundleContext bundleContext;

    public CoreBundleServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public List<String> getThemeBundles() {
        TreeSet<String> themes = new TreeSet<>();
        for (Bundle bundle : bundleContext.getBundles()) {
            String theme = bundle.getHeaders().get(THEME_HEADER);
            String name = theme == null || theme.isBlank() ? bundle.getSymbolicName() : theme.trim();
            if (theme != null && name != null && (bundle.getState() & WIRED_STATES) != 0) {
                themes.add(name);
            }
        }
        return new ArrayList<>(themes);
    }
}

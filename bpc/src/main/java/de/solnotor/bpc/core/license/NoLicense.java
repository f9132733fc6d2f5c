package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.License;

import java.util.Collections;
import java.util.Set;

/**
 * The placeholder held while no license is set: it has no keys and never expires, so every limit
 * falls back to its default.
 */
public class NoLicense implements License {

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public Object getValue(String key) {
        return null;
    }

    @Override
    public Set<String> getLicenseKeys() {
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        return "NoLicense";
    }
}

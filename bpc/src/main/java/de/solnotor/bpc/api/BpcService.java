package de.solnotor.bpc.api;

import org.osgi.framework.BundleContext;

/**
 * A core service with a lifecycle: created and registered when the bundle starts, shut down when
 * it stops.
 */
public interface BpcService {

    BundleContext getBundleContext();

    void shutdownService();
}

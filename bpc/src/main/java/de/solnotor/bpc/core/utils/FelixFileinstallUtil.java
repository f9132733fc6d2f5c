package de.solnotor.bpc.core.utils;

import java.io.File;

import org.osgi.framework.BundleContext;

/**
 * Reads the settings of Felix FileInstall, which the host runs.
 */
public class FelixFileinstallUtil {

    /** The framework property that names the folder FileInstall watches. */
    public static final String DIR_PROPERTY = "felix.fileinstall.dir";

    /** The folder FileInstall watches when the property is not set. */
    private static final String DEFAULT_DIR = "./load";

    private FelixFileinstallUtil() {
    }

    /**
     * @return the folder that FileInstall watches, as FileInstall reads it from the framework
     * property <code>felix.fileinstall.dir</code>: its default when the property is not set, the
     * first folder when it lists several (separated by commas), relative to the working directory.
     */
    public static File getDeployFolder(BundleContext bundleContext) {
        String dir = bundleContext.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isBlank()) {
            dir = DEFAULT_DIR;
        }
        int comma = dir.indexOf(',');
        if (comma >= 0) {
            dir = dir.substring(0, comma);
        }
        return new File(dir.trim()).getAbsoluteFile();
    }
}

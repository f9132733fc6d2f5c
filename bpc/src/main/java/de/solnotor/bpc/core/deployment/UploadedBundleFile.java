/*
 * Adds to an uploaded file the bundle's symbolic name, read from its jar manifest on the first
 * getSymbolicName call and cached afterwards.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public class UploadedBundleFile extends UploadedFile {

    private String symbolicName;
	private boolean symbolicNameAlreadyEvaluated = false;

    public UploadedBundleFile(Attachment attachment) throws IOException, BundleException {
		super(attachment);
	}

	public String getSymbolicName() throws IOException, BundleException {
		// The flag is set before reading, so if reading throws, later calls do not retry and
		// return null.
		if (!symbolicNameAlreadyEvaluated) {
            symbolicNameAlreadyEvaluated = true;
            symbolicName = getSymbolicNameOfBundle(getInputStream());
        }
		return symbolicName;
	}

    private String getSymbolicNameOfBundle(InputStream inputStream) throws IOException, BundleException {
		// Each read opens a fresh stream on the temporary copy; try-with-resources closes it
		// again.
		try (JarInputStream jar = new JarInputStream(inputStream)) {
			Manifest manifest = jar.getManifest();
			if (manifest == null) {
				throw new BundleException("The uploaded bundle file " + getFileName() + " does not have a META-INF/MANIFEST.MF!");
			}
			String bundleSymbolicName = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			if (StringUtil.isNullOrEmpty(bundleSymbolicName)) {
				// A missing or empty header yields null instead of an exception.
				return null;
			}
			// Only the part before the first ';' is kept, e.g.
			// "com.example.bundle;singleton:=true" gives "com.example.bundle".
			List<String> exploded = StringUtil.explode(bundleSymbolicName, ";");
            return exploded.get(0);
		}
	}

	@Override
    public String toString() {
        // symbolicName appears as null until getSymbolicName has run.
        return "UploadedBundleFile{" + 
            "symbolicName='" + symbolicName + '\'' +
            ", symbolicNameAlreadyEvaluated=" + symbolicNameAlreadyEvaluated +
            ", fileName='" + fileName + '\'' +
            ", contentType=" + contentType +
            '}';
    }
}

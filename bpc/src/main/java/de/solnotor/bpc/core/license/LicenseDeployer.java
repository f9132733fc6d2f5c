package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.BpcServicesTracker;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.fileinstall.ArtifactInstaller;
import org.apache.felix.fileinstall.ArtifactListener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;

/**
 * Registered with Felix File Install as an installer, so only files that canHandle accepts reach
 * install, update and uninstall.
 */
@Component(service = {ArtifactInstaller.class, ArtifactListener.class})
public class LicenseDeployer implements ArtifactInstaller {

	private static final Logger LOG = Logger.getLogger(LicenseDeployer.class.getName());


	@Override
	public void install(File file) throws Exception {
		LOG.info("install file=" + file);
		loadLicense(file);
	}

	@Override
	public void update(File file) throws Exception {
		LOG.info("update file=" + file);
		loadLicense(file);
	}

	/**
	 * When a BPC license is removed then the license previously loaded by the internal {@link LicenseService}
	 * will still be used.
	 */
	@Override
	public void uninstall(File file) throws Exception {
		LOG.info("uninstall file=" + file + " (ignored at the moment, the already loaded license is still in use)");
	}

	@Override
	public boolean canHandle(File file) {
		LOG.finest("canHandle file=" + file);
		// Returns true when the file has one of the well known BPC license file names.
		return XmlFileLicense.isWellKnownLicenseFilename(file.getName());
	}

	private void loadLicense(File file) {
		LOG.info("loadLicense file=" + file);
		BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
		// The license service is looked up again on every call, and the tracker is closed as soon
		// as the license has been set.
		try (BpcServicesTracker<LicenseService> licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class)) {
			licenseServiceTracker.getService().loadAndSetLicense(file);
		}
		catch (Exception ex) {
			// Failures are only logged, so an unreadable file leaves the previously set license in
			// use.
			LOG.log(Level.SEVERE, "Failed to read/set the BPC license '" + file + "'.", ex);
		}
	}
}

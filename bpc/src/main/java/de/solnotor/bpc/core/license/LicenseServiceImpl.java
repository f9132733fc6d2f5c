/*
 * Holds the active license and answers limit and permission queries from its key values. The
 * constructor starts with a NoLicense placeholder. It registers a handler for loaded events of the
 * "_core" backend module and then tries at once to load a license file from the Karaf deploy
 * folder. When the core module loads later, the handler either resends the current license or
 * retries the load. Loading checks the file with a Validator built from a bundled public key,
 * wraps it in an XmlFileLicense and passes it to setLicense. setLicense rejects expired licenses
 * and fires a license changed event. The query methods read raw values through getLicense() and
 * fall back to null, false or a default when a key is missing.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.LicenseKey;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.notification.ExpirationNotificationSettings;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.license.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Implementation of the {@link LicenseService}.
 *
 * In order to load and set the license it listens for <code>_core</code> module loaded events.
 * The license is loaded and set from the Karaf deploy folder.
 */
public class LicenseServiceImpl implements LicenseService, BpcService {

	private static final Logger LOG = Logger.getLogger(LicenseServiceImpl.class.getName());


	public static final Integer DEFAULT_APPLICATION_LIMIT = 0;

	/**
	 * @see LicenseService#getConcurrentUserLimit()
	 */
	public static final Integer DEFAULT_CONCURRENT_USER_LIMIT = 5;

	private final BundleContext bundleContext;
	/**
	 * Created once and reused for every license changed event, rather than opening a tracker for
	 * each send.
	 */
	private final BpcServicesTracker<EventManager> eventManagerTracker;
	/**
	 * Holds the core module handler registration, which shutdownService unregisters.
	 */
	private final EventRegistration eventRegistration;
	/**
	 * Replaced only through setLicense, which turns null into a NoLicense, so query methods can
	 * call getLicense().getValue without a null check.
	 */
	private License license;


	public LicenseServiceImpl(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		// Assigned before any loading, so queries still see a NoLicense if the first load finds no
		// file or fails.
		this.license = new NoLicense();
		this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
		this.eventRegistration = new EventRegistration(bundleContext);
		// The handler is registered before the first load attempt, so a later core module load
		// retries when that attempt leaves no license set.
		this.eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());
		loadAndSetLicenseFromKarafDeployFolder();
	}

	@Override
	public BundleContext getBundleContext() {
		return this.bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		BpcServicesTracker.stopAll(this);
		this.eventRegistration.unregisterAllEventHandler();
	}

	@Override
	public boolean isLicenseSet() {
		// A NoLicense counts as not set, which makes the core module handler retry loading from
		// disk instead of resending.
		return this.license != null && (!(this.license instanceof NoLicense));
	}

	@Override
	public License getLicense() {
		return this.license;
	}

	@Override
	public void setLicense(License license) throws LicenseException {
		LOG.info("setLicense license=" + license);
		if (license == null) {
			license = new NoLicense();
		}
		// An expired license throws before assignment, so the previous license stays active and no
		// event is fired.
		if (license.isExpired()) {
			throw new LicenseException(CoreErrorCode.LICENSE_EXPIRED,
					"License expired on ${expirationDate}",
					MapUtil.mapOf("expirationDate", license.getValue(LicenseKey.LICENSE_EXPIRATION_DATE)));
		}
		this.license = license;
		sendLicenseChangedEvent(license);
	}

	private void sendLicenseChangedEvent(License license) {
		LOG.info("sendLicenseChangedEvent license=...");
		try {
			// If the event manager is missing, this only logs: the license stays set but listeners
			// are not told until the core module handler resends it.
			this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/licenseChanged",
					DictionaryUtil.dictionaryOf("license", license));
		}
		catch (ServiceNotFoundException ex) {
			LOG.log(Level.SEVERE, "Failed to get the event manager service to send the license changed event.", ex);
		}
	}

	private void loadAndSetLicenseFromKarafDeployFolder() {
		LOG.info("loadAndSetLicenseFromKarafDeployFolder");
		File licenseFile = getLicenseFileFromKarafDeployFolder();
		if (licenseFile != null) {
			loadAndSetLicense(licenseFile);
		}
	}

	private File getLicenseFileFromKarafDeployFolder() {
		LOG.info("getLicenseFileFromKarafDeployFolder");
		File licenseFile = null;
		try {
			// The primary file name is checked before the alternative, so the primary file wins
			// when both exist. The method returns null when neither exists or when looking up the
			// deploy folder throws.
			File deployFolder = FelixFileinstallUtil.getDeployFolder(this.bundleContext);
			licenseFile = new File(deployFolder, XmlFileLicense.LICENSE_FILE_NAME);
			if (licenseFile.exists()) {
				return licenseFile;
			}
			licenseFile = new File(deployFolder, XmlFileLicense.ALTERNATIVE_LICENSE_FILE_NAME);
			if (licenseFile.exists()) {
				return licenseFile;
			}
			licenseFile = null;
		}
		catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to get the BPC license file from the Karaf deploy folder.", ex);
			return null;
		}
		return licenseFile;
	}

	@Override
	public void loadAndSetLicense(File licenseFile) {
		LOG.info("loadAndSetLicense licenseFile=" + licenseFile);
		// This sits outside the try, so a null file reaches the caller as a NullPointerException
		// instead of being logged.
		Objects.requireNonNull(licenseFile, "License file cannot be null");
		try {
			URL publicKeyResourcesURL = this.bundleContext.getBundle().getResource("defaults/core/public.key");
			Validator validator = new Validator(publicKeyResourcesURL);
			// The file is parsed and applied only when the validator accepts it; a rejected file
			// leaves the current license unchanged.
			if (validator.isValid(licenseFile)) {
				License license = new XmlFileLicense(licenseFile);
				setLicense(license);
			}
			else {
				LOG.log(Level.SEVERE, "The BPC license '" + licenseFile.getName()
						+ "' loaded from the Karaf deploy folder is invalid.");
			}
		}
		catch (FileNotFoundException ex) {
			LOG.log(Level.WARNING, "The BPC license '" + licenseFile.getName()
					+ "' is missing in the Karaf deploy folder.");
		}
		catch (Throwable ex) {
			LOG.log(Level.SEVERE, "Failed to load the BPC license '" + licenseFile.getName()
					+ "' from the Karaf deploy folder.", ex);
		}
	}

	@Override
	public boolean isModuleWithInstanceLimit(InstantiableModule instantiableModule) {
		LOG.info("isModuleWithInstanceLimit instantiableModule=" + instantiableModule);
		return getInstanceLimit(instantiableModule) != null;
	}

	/**
	 * When an instance limit has been specified as zero or a negative number then it's regarded as being no limit at all.
	 *
	 * @see LicenseService#getInstanceLimit(InstantiableModule)
	 */
	@Override
	public Integer getInstanceLimit(InstantiableModule instantiableModule) {
		LOG.info("getInstanceLimit instantiableModule=" + instantiableModule);
		if (instantiableModule != null) {
			// The value for a module id may be an Integer or a String; XmlFileLicense stores
			// strings. Example: "3" gives 3, while "0" or "-1" gives null, meaning no limit. A
			// value of any other type leaves 0 and also gives null. A non-numeric string throws
			// NumberFormatException to the caller.
			Map<String, Object> moduleInstanceLimitMap = (Map<String, Object>) getLicense()
					.getValue(LicenseKey.MODULE_INSTANCE_LIMIT);
			if (moduleInstanceLimitMap != null && moduleInstanceLimitMap.containsKey(instantiableModule.getModuleId())) {
				int currentLimit = 0;
				Object limitValue = moduleInstanceLimitMap.get(instantiableModule.getModuleId());
				if (limitValue instanceof Integer) {
					currentLimit = (Integer) limitValue;
				} else if (limitValue instanceof String) {
					currentLimit = Integer.parseInt((String) limitValue);
				}
				return currentLimit <= 0 ? null : currentLimit;
			}
		}
		return null;
	}

	/**
	 * @see LicenseService#getConcurrentUserLimit()
	 */
	@Override
	public Integer getConcurrentUserLimit() {
		LOG.info("getConcurrentUserLimit");
		try {
			// A Number is truncated with intValue and a String is parsed. Example: "12" gives 12,
			// while "abc" is logged and gives 5, and a missing key or other type also gives the
			// default of 5.
			Object concurrentUserLimitObject = getLicense().getValue(LicenseKey.CONCURRENT_USER_LIMIT);
			if (concurrentUserLimitObject instanceof Number) {
				return ((Number) concurrentUserLimitObject).intValue();
			} else if (concurrentUserLimitObject instanceof String) {
				return Integer.parseInt((String) concurrentUserLimitObject);
			}
		}
		catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to get the concurrent user limit from the license.", ex);
		}
		return DEFAULT_CONCURRENT_USER_LIMIT;
	}

	/**
	 * @see LicenseService#isOutdatedLicense()
	 */
	@Override
	public boolean isOutdatedLicense() {
		return getLicense().getValue(LicenseKey.MODULE_ALLOW_LIST) == null;
	}

	/**
	 * @see LicenseService#isAllowedModule(InstantiableModule)
	 */
	@Override
	public boolean isAllowedModule(InstantiableModule instantiableModule) {
		LOG.info("isAllowedModule instantiableModule=" + instantiableModule);
		if (instantiableModule != null) {
			// The allow list holds module ids. If the key is absent, no module is allowed, and a
			// null module is always refused.
			List<String> allowedModulesList = (List<String>) getLicense().getValue(LicenseKey.MODULE_ALLOW_LIST);
			return allowedModulesList != null && allowedModulesList.contains(instantiableModule.getModuleId());
		}
		return false;
	}

	@Override
	public ExpirationNotificationSettings getLicenseExpirationNotificationSettings()
			throws ServiceNotFoundException, ModuleNotFoundException {
		LOG.info("getLicenseExpirationNotificationSettings");
		// A tracker is opened per call and closed by try-with-resources. The "_core" module is
		// expected to be a CoreModule, whose "licenseNotifications" setting is converted here.
		try (BpcServicesTracker<ModuleManager> moduleManagerTracker =
					 new BpcServicesTracker<>(this.bundleContext, ModuleManager.class)) {
			CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
			return ExpirationNotificationSettings.of(coreModule.getConfiguration().getSetting("licenseNotifications"));
		}
	}

	/**
	 * @see LicenseService#getLicenseDetails(License)
	 */
	@Override
	public Map<String, Object> getLicenseDetails() {
		LOG.info("getLicenseDetails");
		return getLicenseDetails(this.license);
	}

	/**
	 * @see LicenseService#getLicenseDetails()
	 */
	@Override
	public Map<String, Object> getLicenseDetails(License license) {
		LOG.info("getLicenseDetails license=...");
		// Keys are grouped by prefix: "APPLICATION_X" goes to "application", "MODULE_Y" to
		// "module", and anything else to "other". All three groups are always present, even when
		// empty.
		Map<String, Object> licenceApplicationKeyMap = new HashMap<>();
		Map<String, Object> licenceModuleKeyMap = new HashMap<>();
		Map<String, Object> licenceOtherKeyMap = new HashMap<>();
		for (String lk: license.getLicenseKeys()) {
			if (lk.startsWith("APPLICATION_")) {
				licenceApplicationKeyMap.put(lk, license.getValue(lk));
			} else if (lk.startsWith("MODULE_")) {
				licenceModuleKeyMap.put(lk, license.getValue(lk));
			} else {
				licenceOtherKeyMap.put(lk, license.getValue(lk));
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("application", licenceApplicationKeyMap);
		result.put("module", licenceModuleKeyMap);
		result.put("other", licenceOtherKeyMap);
		return result;
	}

	/**
	 * @see LicenseService#getNonWriteableSettings()
	 */
	@Override
	public Set<String> getNonWriteableSettings() {
		LOG.info("getNonWriteableSettings");
		List<String> nonWriteableSettingsList = (List<String>)
				getLicense().getValue(LicenseKey.NON_WRITEABLE_SETTINGS);
		// Copying into a HashSet drops duplicate entries. Null is kept distinct from an empty set
		// so callers can tell that the key is absent.
		return nonWriteableSettingsList == null ? null : new HashSet<>(nonWriteableSettingsList);
	}


	private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

		@Override
		public void processLoadedModule(de.solnotor.bpc.api.Module module) {
			// the core module has been loaded - resend the current license or try to load one
			LOG.info(getClass().getSimpleName()
					+ ".processLoadedModule module=...");
			// If a license is already set, the event is resent so listeners that came up with the
			// core module receive it; otherwise a file load is tried again.
			if (LicenseServiceImpl.this.isLicenseSet()) {
				sendLicenseChangedEvent(LicenseServiceImpl.this.license);
			} else {
				loadAndSetLicenseFromKarafDeployFolder();
			}
		}
	}
}

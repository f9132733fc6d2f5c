package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.notification.ExpirationNotificationSettings;

import java.io.File;
import java.util.Map;
import java.util.Set;

public interface LicenseService {

	/**
	 * False while only the NoLicense placeholder is held.
	 */
	boolean isLicenseSet();

	License getLicense();

	/**
	 * A null license clears the current one. An expired license is rejected with LicenseException,
	 * and the previous license is kept.
	 */
	void setLicense(License license) throws LicenseException;

	/**
	 * In LicenseServiceImpl, a missing, invalid or expired file is logged and leaves the current
	 * license unchanged; only a null file throws.
	 */
	void loadAndSetLicense(File licenseFile);

	/**
	 * True exactly when getInstanceLimit returns a value, which means a limit above zero.
	 */
	boolean isModuleWithInstanceLimit(InstantiableModule instantiableModule);

	/**
	 * @param instantiableModule
	 * 		The instantiable (module) for which the instance number limit should be returned.
	 * @return
	 * 		The licensed instance limit of the module or null if no such limit exists.
	 */
	Integer getInstanceLimit(InstantiableModule instantiableModule);

	/**
	 * @return
	 * 		The concurrent user limit as specified by the license.
	 * 		When no concurrent user limit has been set at all a
	 * 		default value of {@link LicenseServiceImpl#DEFAULT_CONCURRENT_USER_LIMIT} is returned.
	 */
	Integer getConcurrentUserLimit();

	/**
	 * @return
	 * 		True when the licence is outdated.
	 * 		Licenses are outdated when the {@link LicenseKey#MODULE_ALLOW_LIST} license key is not set.
	 */
	boolean isOutdatedLicense();

	/**
	 * Returns whether the module is included in the modules the license grants usage for.
	 *
	 * @param module The module to check
	 * @return {@code true} if the module is allowed to use by the license, otherwise {@code false}
	 */
	boolean isAllowedModule(InstantiableModule module);

	/**
	 * @return
	 * 		The license expiration notification settings.
	 * @throws ServiceNotFoundException
	 * 		When the module manager service is not available.
	 * @throws ModuleNotFoundException
	 * 		When the core module is not available.
	 */
	ExpirationNotificationSettings getLicenseExpirationNotificationSettings()
			throws ServiceNotFoundException, ModuleNotFoundException;

	/**
	 * @return
	 * 		The details of the current license, grouped into application, module and other license keys.
	 */
	Map<String, Object> getLicenseDetails();

	/**
	 * Same grouping as getLicenseDetails(), but for the given license instead of the current one.
	 */
	Map<String, Object> getLicenseDetails(License license);

	/**
	 * @return
	 * 		The set of settings the license defines as non writeable, or null when none are defined.
	 */
	Set<String> getNonWriteableSettings();

}

package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.auth.BpcAdminRole;
import de.solnotor.bpc.api.auth.BpcUserRole;
import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.util.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public abstract class AbstractUserSession implements UserSession {

    private final static Logger LOG = Logger.getLogger(AbstractUserSession.class.getName());

    private boolean isInitialised = false;
    protected Set<Organisation> organisations = new HashSet<>();
    protected Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
    protected Set<Role> roles = new HashSet<>();
    protected Set<Right> rights = new HashSet<>();
    protected Map<String, List<String>> principals = new HashMap<>();
    protected Map<String, Object> customData = new HashMap<>();
    protected Map<String, Object> sensitiveCustomData = new HashMap<>();

    public AbstractUserSession() {

        // set up CSRF token header
        List<String> tokenList = new ArrayList<String>();

        // adds a URL-safe Base64 string built from 128 random bytes, used as X-CSRF-Token
        tokenList.add(generateRandomBase64Token(128));

        // Kept under principals, so getPrincipals returns the token together with them.
        principals.put("X-Csrf-Token", tokenList);


        // set BPC user role per default for each user
        roles.add(RolesFactory.getBpcUserRole());
    }


    /**
     * Generates a random URL-safe Base64 string without padding.
     * Allowed characters are [A-Z], [a-z], [0-9], [-], and [_]
     *
     * @param byteLength number of random bytes to encode
     * @return Base64 string that can be used as CSRF token
     */
    private String generateRandomBase64Token(int byteLength) {
        SecureRandom secureRandom = new SecureRandom(); // threadsafe
        Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding(); // threadsafe

        byte[] token = new byte[byteLength];
        secureRandom.nextBytes(token);
        return base64Encoder.encodeToString(token); //Base64 encoding
    }

    /**
     * Lazily normalises roles and applies identity provider data on the first check. The flag is
     * set only at the end, so the early returns for a missing bundle, ModuleManager or core module
     * leave it false, and the whole method runs again on the next call. Any other exception is
     * logged and still counts as initialised, and the sets keep whatever state they had reached.
     */
    private void init() {
        if (isInitialised) {
            return;//already done
        }
        LOG.log(Level.FINEST, "init");

        // replace a plain "bpcadmin" role by the BpcAdminRole implementation
        Role existingBpcAdminRole = null;
        // The match ignores case and stops at the first hit, so a role named "BPCAdmin" is swapped
        // too. hasRight looks for the factory admin role with contains, so the plain role is
        // replaced by that instance.
        for (Role role : roles) {
            if (role.getName().equalsIgnoreCase("bpcadmin")) {
                existingBpcAdminRole = role;
                break;
            }
        }
        if (existingBpcAdminRole != null) {
            if (!(existingBpcAdminRole instanceof BpcAdminRole)) {
                roles.remove(existingBpcAdminRole);
                roles.add(RolesFactory.getBpcAdminRole());
            }
        }

        // make sure the BpcUserRole implementation is present
        Role existingBpcUserRole = null;
        // Checked again although the constructor adds the user role, because roles is protected
        // and can change before the first check. A missing user role is added and a plain one is
        // replaced.
        for (Role role : roles) {
            if (role.getName().equalsIgnoreCase("bpcuser")) {
                existingBpcUserRole = role;
                break;
            }
        }

        if (existingBpcUserRole == null) {
            roles.add(RolesFactory.getBpcUserRole());
        } else {
            if (!(existingBpcUserRole instanceof BpcUserRole)) {
                roles.remove(existingBpcUserRole);
                roles.add(RolesFactory.getBpcUserRole());
            }
        }

        //retrieve Mappings
        try {

            // FrameworkUtil.getBundle returns null when the class was not loaded by an OSGi
            // bundle.
            Bundle bundle = FrameworkUtil.getBundle(getClass());
            // in tests there is no Bundle so this would be null
            if (bundle == null) {
                LOG.log(Level.WARNING, "Bundle missing. Maybe a test");
                return;
            }

            BundleContext bundleContext = bundle.getBundleContext();
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
            if (idpConfiguration != null) {
                // fetch additionalInfo if enabled
                if (idpConfiguration.isFetchAdditionalInfoEnabled()) {

                    // The applyer receives this session's own sets and map rather than copies. It
                    // runs before the mappings step below, so the mappings applyer works on the
                    // sets as this step left them.
                    IdentityProviderAdditionalInfoApplyer identityProviderAdditionalInfoApplyer = new IdentityProviderAdditionalInfoApplyer(organisations, inactiveOrganisations, roles, rights, customData);

                    identityProviderAdditionalInfoApplyer.apply(idpConfiguration, getLoginName());
                }
                // apply also mappings
                IdentityProviderMappings identityProviderMappings = idpConfiguration.getIdentityProviderMappings();
                if (identityProviderMappings != null) {

                    IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(organisations, roles, rights);

                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }
        } catch (ServiceNotFoundException ex) {
            // in tests there is no ModuleManager
            LOG.log(Level.WARNING, "ModuleManager missing. Maybe a test");
            return;
        } catch (ModuleNotFoundException ex) {
            // in tests there is no core module
            LOG.log(Level.WARNING, "Core module missing. Maybe a test");
            return;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to initialize user session", e);
        }
        isInitialised = true;
    }

    @Override
    public void destroy() {
        //do nothing

    }

    @Override
    public Map<String, Object> getCustomData() {
        // Returned live, so changes by callers go into the session. getImpersonatorUsername reads
        // this same map.
        return customData;
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return sensitiveCustomData;
    }

    @Override
    public boolean hasRight(String rightName) {

        LOG.fine("hasRight rightName:" + rightName);
        init();

        // Holding the admin role grants every right name, including names that were never defined.
        // Otherwise a right counts only if the set contains what RightFactory returns for that
        // name.
        return rights.contains(RightFactory.getRight(rightName)) || roles.contains(RolesFactory.getBpcAdminRole());
    }

    @Override
    public boolean hasAnyRight(Set<String> rightNames) {

        LOG.fine("hasAnyRight rightNames:" + rightNames);
        init();

        // Null or empty input gives false.
        if (rightNames != null) {
            for (String rightName : rightNames) {
                if (hasRight(rightName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasAllRights(Set<String> rightNames) {

        LOG.fine("hasAllRights rightNames:" + rightNames);
        init();

        // Null or empty input gives true, since no name can fail.
        if (rightNames != null) {
            for (String rightName : rightNames) {
                if (!hasRight(rightName)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean hasRole(String roleName) {
        LOG.fine("hasRole roleName:" + roleName);
        init();

        return roles.contains(RolesFactory.getRole(roleName));
    }

    @Override
    public boolean hasAnyRole(Set<String> roleNames) {
        LOG.fine("hasAnyRole roleNames:" + roleNames);
        init();

        // Null or empty input gives false.
        if (roleNames != null) {
            for (String roleName : roleNames) {
                if (hasRole(roleName)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasAllRoles(Set<String> roleNames) {

        LOG.fine("hasAllRoles roleNames:" + roleNames);
        init();

        // Null or empty input gives true.
        if (roleNames != null) {
            for (String roleName : roleNames) {
                if (!hasRole(roleName)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean hasOrganisation(String orgName) {

        LOG.fine("hasOrganisation orgName:" + orgName);
        init();

        return organisations.contains(OrganisationFactory.getOrganisation(orgName));
    }

    @Override
    public boolean hasAnyOrganisation(Set<String> orgNames) {

        LOG.fine("hasAnyOrganisation orgNames:" + orgNames);
        init();

        // Null or empty input gives false.
        if (orgNames != null) {
            for (String orgName : orgNames) {
                if (hasOrganisation(orgName)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasAllOrganisations(Set<String> orgNames) {

        LOG.fine("hasAllOrganisations orgNames:" + orgNames);
        init();

        // Null or empty input gives true.
        if (orgNames != null) {
            for (String orgName : orgNames) {
                if (!hasOrganisation(orgName)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public final List<Role> getRoles() {
        LOG.finest("getRoles");
        init();

        // A copy, so callers cannot change the session's roles through the list.
        return new ArrayList<>(roles);
    }

    @Override
    public final List<Right> getRights() {
        LOG.finest("getRights");
        init();

        return new ArrayList<>(rights);
    }

    @Override
    public List<Organisation> getOrganisations() {
        LOG.finest("getOrganisations " + organisations.size());
        init();

        return new ArrayList<>(organisations);
    }

    @Override
    public List<InactiveOrganisation> getInactiveOrganisations() {
        LOG.finest("getInactiveOrganisations " + inactiveOrganisations.size());
        init();

        return new ArrayList<>(inactiveOrganisations);
    }

    @Override
    public Map<String, List<String>> getPrincipals() {

        LOG.finest("getPrincipals " + principals.size());
        init();

        // Unlike the role and right getters, this returns the live map, not a copy.
        return principals;
    }

    @Override
    public boolean hasLoadModuleRight(de.solnotor.bpc.api.Module module) {

        LOG.finest("hasLoadModuleRight module=" + module);
        init();

        if (module == null) {
            return false;
        }

        return hasLoadModuleRight(module.getModuleId());
    }

    @Override
    public boolean hasLoadModuleRight(String moduleId) {

        LOG.finest("hasLoadModuleRight moduleId=" + moduleId);
        init();

        if (StringUtil.isNullOrEmpty(moduleId)) {
            return false;
        }

        // Order matters here. An empty id is refused even for admins, and admins then pass every
        // module. "_core" is open to every user before the per-module right is checked. For id
        // "reports" that right is "loadModule_reports".
        if (hasRole("bpcadmin")) {
            return true;
        }

        if ("_core".equals(moduleId)) {
            return true;
        }

        if (hasRight("loadModule_" + moduleId)) {
            LOG.finest("User '" + getLoginName() + "' is allowed to use module '" + moduleId + "'");
            return true;
        } else {
            LOG.finest("User '" + getLoginName() + "' is NOT allowed to use module '" + moduleId + "'");
            return false;
        }
    }

    @Override
    public boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance) {

        LOG.finest("hasUseModuleInstanceRight moduleInstance=" + moduleInstance);
        init();

        if (moduleInstance == null) {
            return false;
        }

        return hasUseModuleInstanceRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    @Override
    public boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String moduleInstanceId) {

        LOG.finest("hasUseModuleInstanceRight instantiableModule=" + instantiableModule + ", moduleInstanceId=" + moduleInstanceId);
        init();

        if (instantiableModule == null || moduleInstanceId == null) {
            return false;
        }
        // The load right is required first. Admins always pass it when the module id is non-empty,
        // so the admin check below only matters for modules with restricted instance access.
        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        if (hasRole("bpcadmin")) {
            return true;
        }

        // check if access to module instance is restricted
        boolean moduleWithRestrictedAccess = (Boolean) instantiableModule.getConfiguration()
                .getSetting("module_restrictInstanceAccess")
                .getValue();

        if (moduleWithRestrictedAccess) {
            // iterate through all rights and find the right starting with "useModuleInstance_"
            for (Right right : getRights()) {
                // The prefix test is case-sensitive but the id after it is compared ignoring case.
                // So "useModuleInstance_Sales1" grants instance "sales1", while
                // "usemoduleinstance_sales1" grants nothing.
                if (right.getName().startsWith("useModuleInstance_")) {
                    String moduleInstanceIdFromRight = right.getName().substring("useModuleInstance_".length());
                    // if the value behind "useModuleInstance_" matches the given moduleInstanceId
                    if (moduleInstanceId.equalsIgnoreCase(moduleInstanceIdFromRight)) {
                        return true;
                    }
                }
            }
            // no matching right found for moduleInstanceId
            return false;
        } else {
            return true;
        }

    }

    @Override
    public boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance) {

        LOG.finest("hasDeleteModuleInstanceRight moduleInstance=" + moduleInstance);
        init();

        if (moduleInstance == null) {
            return false;
        }

        return hasDeleteModuleInstancesRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    @Override
    public boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String moduleInstanceId) {

        LOG.finest("hasDeleteModuleInstanceRight instantiableModule=" + instantiableModule + ", moduleInstanceId=" + moduleInstanceId);
        init();

        if (instantiableModule == null || moduleInstanceId == null) {
            return false;
        }
        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        if (hasRole("bpcadmin")) {
            return true;
        }

        // The delete right is per module, not per instance. "deleteModuleInstances_<moduleId>"
        // allows deleting every instance of that module, and moduleInstanceId is only checked for
        // null.
        String moduleId = instantiableModule.getModuleId();
        // iterate through all rights and find the right starting with "deleteModuleInstances_"
        for (Right right : getRights()) {
            if (right.getName().startsWith("deleteModuleInstances_")) {
                String moduleIdFromRight = right.getName().substring("deleteModuleInstances_".length());
                // if the value behind "deleteModuleInstances_" matches the module id
                if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }
        // no matching right found for moduleId
        return false;
    }

    @Override
    public boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule) {

        LOG.finest("hasCreateModuleInstancesRight instantiableModule=" + instantiableModule);
        init();

        if (instantiableModule == null) {
            return false;
        }
        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        if (hasRole("bpcadmin")) {
            return true;
        }

        // Same pattern as deleting. The right is "createModuleInstances_<moduleId>", with a
        // case-sensitive prefix and the module id compared ignoring case.
        String moduleId = instantiableModule.getModuleId();
        // iterate through all rights and find the right starting with "createModuleInstances_"
        for (Right right : getRights()) {
            if (right.getName().startsWith("createModuleInstances_")) {
                String moduleIdFromRight = right.getName().substring("createModuleInstances_".length());
                // if the value behind "createModuleInstances_" matches the module id
                if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }
        // no matching right found for moduleId
        return false;

    }

    @Override
    public boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {

        LOG.finest("hasReadAccessToSetting targetModule=" + targetModule + ", setting=...");
        init();

        // create settings and call other method, needs module default settings
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasReadAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultSettings, Setting setting) {

        LOG.finest("hasReadAccessToSetting targetModule=" + targetModule + ", targetModuleDefaultSettings=..., setting=...");
        init();

        return hasReadAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {

        LOG.finest("hasReadAccessToSettings targetModule=" + targetModule + ", settings=...");
        init();

        // settings have no restrictiveness level -> need module default settings
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);

        return hasReadAccessToSettings(targetModule, targetModuleDefaultSettings, settings);
    }

    @Override
    public boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultsSettings, List<? extends Setting> settings) {

        LOG.finest("hasReadAccessToSettings targetModule=" + targetModule + ", targetModuleDefaultsSettings=..., settings=...");
        init();

        // A setting with no default entry, or whose default is not a RestrictedSetting, counts as
        // readable. One unreadable setting refuses the whole list, and an empty list gives true.
        for (Setting setting : settings) {
            // get the target module setting (static from java code) by the target setting name
            Setting targetSetting = targetModuleDefaultsSettings.get(setting.getName());

            // if any restricted setting is not readable by the roles -> deny access for the entire setting list
            if (targetSetting instanceof RestrictedSetting) {
                RestrictedSetting restrictedTargetSetting = (RestrictedSetting) targetSetting;
                if (!restrictedTargetSetting.isReadableByRoles(getRoles())) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {

        LOG.finest("hasWriteAccessToSetting targetModule=" + targetModule + ", setting=...");
        init();

        // create settings and call other method, needs module default settings
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasWriteAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultSettings, Setting setting) {

        LOG.finest("hasWriteAccessToSetting targetModule=" + targetModule + ", targetModuleDefaultSettings=..., setting=...");
        init();

        return hasWriteAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, Settings settings) {
        LOG.finest("hasWriteAccessToSettings targetModule=" + targetModule + ", settings=...");
        init();

        // settings have no restrictiveness level -> need module default settings
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasWriteAccessToSettings(targetModule, targetModuleDefaultSettings, settings.asList());
    }

    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {
        LOG.finest("hasWriteAccessToSettings targetModule=" + targetModule + ", settings=...");
        init();

        // settings have no restrictiveness level -> need module default settings
        Map<String, Setting> moduleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasWriteAccessToSettings(targetModule, moduleDefaultSettings, settings);
    }

    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultSettings, List<? extends Setting> settings) {
        LOG.finest("hasWriteAccessToSettings targetModule=" + targetModule + ", targetModuleDefaultSettings=..., settings=...");
        init();

        // Same rule as for reading: one setting that is not writeable refuses the whole list, and
        // an empty list gives true.
        for (Setting setting : settings) {
            // get the target module setting (static from java code) by the target setting name
            Setting targetSetting = targetModuleDefaultSettings.get(setting.getName());
            // if any restricted setting is not writeable by the roles -> deny access for the entire setting list
            if (targetSetting instanceof RestrictedSetting) {
                RestrictedSetting restrictedTargetSetting = (RestrictedSetting) targetSetting;
                if (!restrictedTargetSetting.isWriteableByRoles(getRoles())) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean hasImpersonator() {
        return !StringUtil.isNullOrEmpty(getImpersonatorUsername());
    }

    @Override
    public String getImpersonatorUsername() {
        final Map<String, Object> customData = getCustomData();
        // Expects "impersonator" to be a map holding "username". Any non-null value is turned into
        // text with String.valueOf. A missing entry gives null, and null or an empty string makes
        // hasImpersonator false.
        if (customData != null && customData.containsKey("impersonator")) {
            Object impersonatorObject = customData.get("impersonator");
            if (impersonatorObject instanceof Map<?, ?>) {
                Map<?, ?> impersonator = (Map<?, ?>) impersonatorObject;
                if (impersonator.containsKey("username")) {
                    Object usernameObject = impersonator.get("username");
                    if (usernameObject != null) {
                        return String.valueOf(usernameObject);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        LOG.finest("toString");
        // init runs first so the output shows the normalised roles.
        init();

        return "AbstractUserSession{"
                + "roles=" + roles
                + ", rightList=" + rights
                + '}';
    }

    /**
     * Returns null, after logging, for any ModuleConfiguration that is not a
     * ModuleConfigurationImpl, including a null one. The module itself must not be null.
     */
    public static Map<String, Setting> getModuleDefaultSettings(de.solnotor.bpc.api.Module module) {

        LOG.log(Level.FINEST, "getModuleDefaultSettings module=...");

        // get default values for targetModule to check restrictiveness
        ModuleConfiguration mc = module.getConfiguration();

        if (mc instanceof ModuleConfigurationImpl) {
            return ((ModuleConfigurationImpl) mc).getDefaultSettings();
        } else {
            LOG.severe("Hi BPC devs, I have found a bug in your module model. The module '" + module + "' uses an unexpected ModuleConfiguration implementation: '" + (mc == null ? null : mc.getClass().getName()) + "'. This must be fixed!");
            return null;
        }
    }

}

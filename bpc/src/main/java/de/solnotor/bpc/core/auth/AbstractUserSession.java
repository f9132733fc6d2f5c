/*
 * Base user session that answers authorisation questions from in-memory sets of organisations,
 * roles and rights. The constructor issues a random CSRF token and adds the user role. On the
 * first query, a lazy init() normalises the bpcadmin and bpcuser roles to the instances
 * RolesFactory returns. Inside an OSGi bundle it also fills the sets from the current identity
 * provider configuration. Every query calls init() before reading the sets, and holding the
 * bpcadmin role passes every right check and most module checks. Setting checks look up each given
 * setting by name in the module's default settings, and only a RestrictedSetting found there can
 * deny access.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public abstract class AbstractUserSession implements UserSession {

    private static final Logger LOGGER = LogManager.getLogger(AbstractUserSession.class);


    /**
     * Becomes true once init() finishes, or after it logs an unexpected exception. It stays false
     * when no bundle, module manager or core module is found, so the next query runs init() again.
     */
    private boolean isInitialised = false;

    /**
     * Protected so subclasses can fill the sets before the first query. init() normalises and
     * extends only what is present at that point, because after a successful run it returns at
     * once.
     */
    protected Set<Organisation> organisations = new HashSet<>();
    protected Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
    protected Set<Role> roles = new HashSet<>();
    protected Set<Right> rights = new HashSet<>();
    /**
     * Header-style principals, each name mapped to a list of values. The constructor puts the CSRF
     * token here under "X-Csrf-Token".
     */
    protected Map<String, List<String>> principals = new HashMap<>();
    /**
     * Passed to the identity provider info applyer, and read by getImpersonatorUsername for the
     * "impersonator" entry.
     */
    protected Map<String, Object> customData = new HashMap<>();
    protected Map<String, Object> sensitiveCustomData = new HashMap<>();

    public AbstractUserSession() {
        // issue token
        List<String> tokenList = new ArrayList<>();
        // 128 random bytes become 171 URL-safe Base64 characters: 126 bytes give 168 characters,
        // and the last 2 bytes give 3 more because there is no padding.
        tokenList.add(generateRandomBase64Token(128));
        principals.put("X-Csrf-Token", tokenList);

        // Every session starts with the user role, before any login data is applied.
        roles.add(RolesFactory.getBpcUserRole());
    }

    private String generateRandomBase64Token(int byteLength) {

        // A fresh SecureRandom per call. The encoder is URL-safe and drops '=' padding, so the
        // token can be sent in headers and URLs without escaping.
        SecureRandom secureRandom = new SecureRandom();

        byte[] token = new byte[byteLength];
        secureRandom.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    private void init() {
        if(isInitialised){
            return;
        }
        LOGGER.debug("init");

        // Finds a role named bpcadmin in any letter case. If it is some other Role type, it is
        // swapped for the factory instance, because hasRight and hasRole test membership against
        // RolesFactory objects.
        Role existingBpcAdminRole = null;
        for (Role role : roles) {
            if(role.getName().equalsIgnoreCase("bpcadmin")) {
                existingBpcAdminRole = role;
                break;
            }
        }
        if(existingBpcAdminRole != null && !(existingBpcAdminRole instanceof BpcAdminRole)) {
            roles.remove(existingBpcAdminRole);
            roles.add(RolesFactory.getBpcAdminRole());
        }

        // bpcuser is handled like bpcadmin, except that it is also added when absent, so the role
        // survives a subclass that replaced or cleared the role set.
        Role existingBpcUserRole = null;
        for (Role role : roles) {
            if(role.getName().equalsIgnoreCase("bpcuser")) {
                existingBpcUserRole = role;
                break;
            }
        }
        if(existingBpcUserRole == null) {
            roles.add(RolesFactory.getBpcUserRole());
        } else if(!(existingBpcUserRole instanceof BpcUserRole)) {
            roles.remove(existingBpcUserRole);
            roles.add(RolesFactory.getBpcUserRole());
        }

        try{
            // FrameworkUtil returns null for a class not loaded by an OSGi bundle. The early
            // return leaves isInitialised false, so the next query tries again.
            Bundle bundle = FrameworkUtil.getBundle(this.getClass());
            if(bundle==null){
                LOGGER.warn("Bundle missing. Maybe a test");
                return;
            }
            BundleContext bundleContext = bundle.getBundleContext();

            // get idp configuration
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
            // Without an identity provider configuration the sets stay as the subclass built them,
            // and init still counts as done.
            if (idpConfiguration != null){
                // Additional info is fetched first and may add organisations, inactive
                // organisations, roles, rights and custom data. Its entries are therefore already
                // in the sets when the mappings below are applied.
                if(idpConfiguration.isFetchAdditionalInfoEnabled()) {
                    // fetch additional entry
                    IdentityProviderAdditionalInfoApplyer identityProviderAdditionalInfoApplyer = new IdentityProviderAdditionalInfoApplyer(organisations, inactiveOrganisations, roles, rights, customData);
                    identityProviderAdditionalInfoApplyer.apply(idpConfiguration, getLoginName());
                }

                // The mappings applyer works only on organisations, roles and rights, changing the
                // same set objects this session queries.
                IdentityProviderMappings identityProviderMappings = idpConfiguration.getIdentityProviderMappings();
                if (identityProviderMappings != null){
                    // process idp mappings
                    IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(organisations, roles, rights);
                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }

        } catch (ServiceNotFoundException ex){
            LOGGER.warn("ModuleManager missing. Maybe a test");
            return;
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Core module missing. Maybe a test");
            return;
        } catch (Exception e) { // everything else
            LOGGER.error("Failed to initialize user session", e);
        }
        isInitialised = true;
    }

    @Override
    public void destroy() {
        //can be overridden by implementations
    }

    @Override
    public Map<String, Object> getCustomData(){
        return customData;
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() { return sensitiveCustomData; }

    @Override
    public boolean hasRight(String rightName) {
        LOGGER.debug("hasRight rightName:{}", rightName);
        init();
        // True if the session holds the Right that RightFactory returns for the name, or holds the
        // bpcadmin role. For example, with the admin role, hasRight("anything") is true even with
        // an empty right set.
        return rights.contains(RightFactory.getRight(rightName))
            || roles.contains(RolesFactory.getBpcAdminRole());
    }

    @Override
    public boolean hasAnyRight(Set<String> rightNames){
        LOGGER.debug("hasAnyRight rightNames:{}", rightNames);
        init();
        // A null or empty set yields false. Checking stops at the first right found.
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
    public boolean hasAllRights(Set<String> rightNames){
        LOGGER.debug("hasAllRights rightNames:{}", rightNames);
        init();
        // A null or empty set yields true, because no name fails. The loop stops at the first
        // missing right.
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
        LOGGER.debug("hasRole roleName:{}", roleName);
        init();
        // Membership uses the Role returned by RolesFactory for the name, which is why init()
        // replaces foreign bpcadmin and bpcuser objects.
        return roles.contains(RolesFactory.getRole(roleName));
    }

    @Override
    public boolean hasAnyRole(Set<String> roleNames){
        LOGGER.debug("hasAnyRole roleNames:{}", roleNames);
        init();
        // Same short-circuit as hasAnyRight: null or empty gives false.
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
    public boolean hasAllRoles(Set<String> roleNames){
        LOGGER.debug("hasAllRoles roleNames:{}", roleNames);
        init();
        // Null or empty gives true, and the first missing role ends the check.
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
        LOGGER.debug("hasOrganisation orgName:{}", orgName);
        init();
        // Compares against the Organisation produced by OrganisationFactory. Inactive
        // organisations are kept in a separate set and never match here.
        return organisations.contains(OrganisationFactory.getOrganisation(orgName));
    }

    @Override
    public boolean hasAnyOrganisation(Set<String> orgNames){
        LOGGER.debug("hasAnyOrganisation orgNames:{}", orgNames);
        init();
        // Null or empty gives false, and the first held organisation ends the check.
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
    public boolean hasAllOrganisations(Set<String> orgNames){
        LOGGER.debug("hasAllOrganisations orgNames:{}", orgNames);
        init();
        // Null or empty gives true, and the first missing organisation ends the check.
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
    public final List<Role> getRoles(){
        LOGGER.debug("getRoles");
        init();
        return new ArrayList<>(roles);
    }

    @Override
    public final List<Right> getRights(){
        LOGGER.debug("getRights");
        init();
        return new ArrayList<>(rights);
    }

    @Override
    public List<Organisation> getOrganisations() {
        // The size is logged before init(), so it can differ from the size of the returned copy.
        LOGGER.debug("getOrganisations {}", organisations.size());
        init();
        return new ArrayList<>(organisations);
    }

    @Override
    public List<InactiveOrganisation> getInactiveOrganisations() {
        LOGGER.debug("getInactiveOrganisations {}", inactiveOrganisations.size());
        init();
        return new ArrayList<>(inactiveOrganisations);
    }

    @Override
    public Map<String, List<String>> getPrincipals() {
        LOGGER.debug("getPrincipals {}", principals.size());
        init();
        // Unlike the list getters, this returns the live map, so callers see and can change the
        // session's principals, including the CSRF token list.
        return principals;
    }

    @Override
    public boolean hasLoadModuleRight(Module module) {
        LOGGER.debug("hasLoadModuleRight module={}", module);
        init();
        if(module == null){
            return false;
        }
        // A null module is denied. Otherwise the check is delegated to the id-based overload.
        return hasLoadModuleRight(module.getModuleId());
    }

    @Override
    public boolean hasLoadModuleRight(String moduleId) {
        LOGGER.debug("hasLoadModuleRight moduleId={}", moduleId);
        init();
        // Order of checks: an empty id is denied, then the admin role or the "_core" module is
        // allowed, then the right "loadModule_<id>" decides. For example, id "foo" needs the right
        // "loadModule_foo".
        if (StringUtil.isNullOrEmpty(moduleId)) {
            return false;
        }
        if (hasRole("bpcadmin")) {
            return true;
        }
        if ("_core".equals(moduleId)){
            return true;
        }

        if(this.hasRight("loadModule_"+moduleId)) {
            LOGGER.debug("User '{}' is allowed to use module '{}'", this.getLoginName(), moduleId);
            return true;
        } else {
            LOGGER.debug("User '{}' is NOT allowed to use module '{}'", this.getLoginName(), moduleId);
            return false;
        }
    }

    @Override
    public boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance) {
        LOGGER.debug("hasUseModuleInstanceRight moduleInstance={}", moduleInstance);
        init();
        if(moduleInstance == null){
            return false;
        }
        // Uses the parent module together with the instance's own id, so the load right is checked
        // on the parent module.
        return hasUseModuleInstanceRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    @Override
    public boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOGGER.debug("hasUseModuleInstanceRight instantiableModule={}, moduleInstanceId={}", instantiableModule, moduleInstanceId);
        init();
        // A missing module or instance id is denied before any right is examined.
        if(instantiableModule == null || moduleInstanceId == null){
            return false;
        }

        // The load right is checked before the admin shortcut, though admins pass it anyway.
        if(!hasLoadModuleRight(instantiableModule)){
            return false;
        }

        if (hasRole("bpcadmin")) {
            return true;
        }

        // The module setting "module_restrictInstanceAccess" decides whether instances need
        // per-instance rights. When it is false, anyone with the load right may use every
        // instance.
        boolean moduleWithRestrictedAccess = (Boolean) instantiableModule.getConfiguration().getSetting("module_restrictInstanceAccess").getValue();

        if(moduleWithRestrictedAccess){
            // In restricted mode, each "useModuleInstance_" right is compared, ignoring case, by
            // the text after the prefix. For example, the right "useModuleInstance_Abc" grants
            // instance id "abc".
            for(Right right : getRights()){
                if(right.getName().startsWith("useModuleInstance_")){
                    String moduleInstanceIdFromRight = right.getName().substring("useModuleInstance_".length());
                    if(moduleInstanceId.equalsIgnoreCase(moduleInstanceIdFromRight)){
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance) {
        LOGGER.debug("hasDeleteModuleInstanceRight moduleInstance={}", moduleInstance);
        init();
        if(moduleInstance == null){
            return false;
        }
        // Delegates with the parent module, which is what the delete right is granted on.
        return hasDeleteModuleInstancesRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    @Override
    public boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOGGER.debug("hasDeleteModuleInstanceRight instantiableModule={}, moduleInstanceId={}", instantiableModule, moduleInstanceId);
        init();
        if(instantiableModule == null || moduleInstanceId == null){
            return false;
        }

        // The deletion right is per module, not per instance: "deleteModuleInstances_<moduleId>"
        // matched ignoring case, with the instance id only checked for null.
        if(!hasLoadModuleRight(instantiableModule)){
            return false;
        }

        if (hasRole("bpcadmin")) {
            return true;
        }

        String moduleId = instantiableModule.getModuleId();

        for(Right right : getRights()){
            if(right.getName().startsWith("deleteModuleInstances_")){
                String moduleIdFromRight = right.getName().substring("deleteModuleInstances_".length());
                if(moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule) {
        LOGGER.debug("hasCreateModuleInstancesRight instantiableModule={}", instantiableModule);
        init();
        if(instantiableModule == null){
            return false;
        }

        if(!hasLoadModuleRight(instantiableModule)){
            return false;
        }

        if (hasRole("bpcadmin")) {
            return true;
        }

        String moduleId = instantiableModule.getModuleId();

        // Non-admins need a "createModuleInstances_" right whose suffix equals the module id
        // ignoring case. For example, "createModuleInstances_Foo" allows module "foo".
        for(Right right : getRights()){
            if(right.getName().startsWith("createModuleInstances_")){
                String moduleIdFromRight = right.getName().substring("createModuleInstances_".length());
                if(moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasReadAccessToSetting(Module targetModule, Setting setting) {
        LOGGER.debug("hasReadAccessToSetting targetModule={}, setting=...", targetModule);
        init();
        // Resolves the module's default settings by calling getModuleDefaultSettings, then reuses
        // the list-based check with a one-element list.
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);

        return hasReadAccessToSettings(targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasReadAccessToSetting(Map<String, Setting> targetModuleDefaultSettings, Setting setting) {
        LOGGER.debug("hasReadAccessToSetting targetModuleDefaultSettings=..., setting=...");
        init();

        return hasReadAccessToSettings(targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasReadAccessToSettings(Module targetModule, List<? extends Setting> settings) {
        LOGGER.debug("hasReadAccessToSettings targetModule={}, settings=...", targetModule);
        init();
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);

        return hasReadAccessToSettings(targetModuleDefaultSettings, settings);
    }

    @Override
    public boolean hasReadAccessToSettings(Map<String, Setting> targetModuleDefaultsSettings, List<? extends Setting> settings) {
        LOGGER.debug("hasReadAccessToSettings targetModuleDefaultsSettings=..., settings=...");
        init();

        List<String> missingReadRights = checkReadAccessToSettings(targetModuleDefaultsSettings, settings);

        // Access is granted only when no setting name is reported as unreadable.
        return missingReadRights.isEmpty();
    }

    @Override
    @NotNull
    public List<String> checkReadAccessToSettings(Module targetModule, List<? extends Setting> settings) {
        LOGGER.debug("checkReadAccessToSettings targetModule={}, settings=...", targetModule);
        init();

        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);

        return checkReadAccessToSettings(targetModuleDefaultSettings, settings);
    }

    @Override
    @NotNull
    public List<String> checkReadAccessToSettings(Map<String, Setting> targetModuleDefaultsSettings, List<? extends Setting> settings) {
        LOGGER.debug("checkReadAccessToSettings targetModuleDefaultsSettings=..., settings=...");
        init();

        List<String> missingReadAccess = new ArrayList<>();

        // Each given setting is looked up by name in the defaults. A setting missing from the
        // defaults, or one that is not a RestrictedSetting, is never reported. For example, with
        // settings [a, b] where only b is restricted and not readable by the session's roles, the
        // result is ["b"].
        for(Setting setting : settings){
            Setting targetSetting = targetModuleDefaultsSettings.get(setting.getName());

            if (targetSetting instanceof RestrictedSetting restrictedTargetSetting) {
                // Roles are passed as a fresh copy from getRoles(), once per restricted setting.
                if (!restrictedTargetSetting.isReadableByRoles(getRoles())) {
                    missingReadAccess.add(setting.getName());
                }
            }
        }

        return missingReadAccess;
    }

    @Override
    public boolean hasWriteAccessToSetting(Module targetModule, Setting setting) {
        LOGGER.debug("hasWriteAccessToSetting targetModule={}, setting=...", targetModule);
        init();
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);

        return hasWriteAccessToSettings(targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSetting(Map<String, Setting> targetModuleDefaultSettings, Setting setting) {
        LOGGER.debug("hasWriteAccessToSetting targetModuleDefaultSettings=..., setting=...");
        init();
        return hasWriteAccessToSettings(targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSettings(Module targetModule, Settings settings) {
        LOGGER.debug("hasWriteAccessToSettings targetModule={}, settings=...", targetModule);
        init();
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);

        // Settings is turned into a list with asList() and goes through the same name-based check
        // as the list overloads.
        return hasWriteAccessToSettings(targetModuleDefaultSettings, settings.asList());
    }

    @Override
    public boolean hasWriteAccessToSettings(Module targetModule, List<? extends Setting> settings) {
        LOGGER.debug("hasWriteAccessToSettings targetModule={}, settings=...", targetModule);
        init();
        Map<String, Setting> moduleDefaultSettings = getModuleDefaultSettings(targetModule);

        return hasWriteAccessToSettings(moduleDefaultSettings, settings);
    }

    @Override
    public boolean hasWriteAccessToSettings(Map<String, Setting> targetModuleDefaultSettings, List<? extends Setting> settings) {
        LOGGER.debug("hasWriteAccessToSettings targetModuleDefaultSettings=..., settings=...");
        init();

        List<String> missingWriteRights = checkWriteAccessToSettings(targetModuleDefaultSettings, settings);

        // Write access is granted only when the check reports no setting names.
        return missingWriteRights.isEmpty();
    }

    @Override
    @NotNull
    public List<String> checkWriteAccessToSettings(Module targetModule, Settings settings) {
        LOGGER.debug("checkWriteAccessToSettings targetModule={}, settings=...", targetModule);
        init();

        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);

        return checkWriteAccessToSettings(targetModuleDefaultSettings, settings.asList());
    }

    @Override
    @NotNull
    public List<String> checkWriteAccessToSettings(Module targetModule, List<? extends Setting> settings) {
        LOGGER.debug("checkWriteAccessToSettings targetModule={}, settings=...", targetModule);
        init();

        Map<String, Setting> moduleDefaultSettings = getModuleDefaultSettings(targetModule);

        return checkWriteAccessToSettings(moduleDefaultSettings, settings);
    }

    @Override
    @NotNull
    public List<String> checkWriteAccessToSettings(Map<String, Setting> targetModuleDefaultSettings, List<? extends Setting> settings) {
        LOGGER.debug("checkWriteAccessToSettings targetModuleDefaultSettings=..., settings=...");
        init();

        List<String> missingWriteAccess = new ArrayList<>();

        // Same lookup as the read check, but with isWriteableByRoles. Every unwritable restricted
        // setting is collected, not just the first.
        for(Setting setting : settings){
            Setting targetSetting = targetModuleDefaultSettings.get(setting.getName());

            if (targetSetting instanceof RestrictedSetting restrictedTargetSetting) {
                if (!restrictedTargetSetting.isWriteableByRoles(getRoles())) {
                    missingWriteAccess.add(setting.getName());
                }
            }
        }

        return missingWriteAccess;
    }

    @Override
    public boolean hasReadAccessToSetting(Module targetModule, Map<String, Setting> targetModuleDefaultSettings, Setting setting) {

        LOGGER.trace("hasReadAccessToSetting targetModule=" + targetModule + ", targetModuleDefaultSettings=..., setting=...");
        init();

        // These overloads take the defaults map directly and use the module only in the trace
        // message.
        return hasReadAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasReadAccessToSettings(Module targetModule, Map<String, Setting> targetModuleDefaultsSettings, List<? extends Setting> settings) {

        LOGGER.trace("hasReadAccessToSettings targetModule=" + targetModule + ", targetModuleDefaultsSettings=..., settings=...");
        init();

        // Unlike checkReadAccessToSettings, this returns false at the first unreadable restricted
        // setting instead of collecting names.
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
    public boolean hasWriteAccessToSetting(Module targetModule, Map<String, Setting> targetModuleDefaultSettings, Setting setting) {

        LOGGER.trace("hasWriteAccessToSetting targetModule=" + targetModule + ", targetModuleDefaultSettings=..., setting=...");
        init();

        return hasWriteAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSettings(Module targetModule, Map<String, Setting> targetModuleDefaultSettings, List<? extends Setting> settings) {
        LOGGER.trace("hasWriteAccessToSettings targetModule=" + targetModule + ", targetModuleDefaultSettings=..., settings=...");
        init();

        // Stops at the first restricted setting the roles cannot write. Settings absent from the
        // defaults pass.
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
        // An impersonator is present only when a username resolves to a non-empty string.
        return !StringUtil.isNullOrEmpty(getImpersonatorUsername());
    }

    @Override
    public String getImpersonatorUsername() {
        // Reads through getCustomData(), so a subclass that overrides the getter changes the
        // source. The "impersonator" value must be a Map with a non-null "username". Non-string
        // values are converted with String.valueOf, so 42 becomes "42".
        Map<String,Object> customData = getCustomData();
        if (customData != null && customData.containsKey("impersonator")) {
            Object impersonatorObject = customData.get("impersonator");
            if (impersonatorObject instanceof Map<?,?>) {
                @SuppressWarnings("unchecked")
                final Map<String,Object> impersonator = (Map<String, Object>) impersonatorObject;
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
        LOGGER.debug("toString");
        // Calls init() so the printed roles and rights include the normalised and mapped entries.
        // The first call can therefore trigger the identity provider lookups.
        init();
        return "AbstractUserSession{roles=" + roles +
                ", rightList=" + rights +
                '}';
    }

    public static Map<String, Setting> getModuleDefaultSettings(Module module) {
        LOGGER.debug("getModuleDefaultSettings module=...");
        // Only ModuleConfigurationImpl exposes default settings. Any other configuration type, or
        // none, is logged with its class name and yields null.
        ModuleConfiguration mc = module.getConfiguration();
        if(mc instanceof ModuleConfigurationImpl){
            return ((ModuleConfigurationImpl) mc).getDefaultSettings();
        } else {
            LOGGER.error("Hi BPC devs, I have found a bug in your module model. The module '{}' uses an unexpected ModuleConfiguration implementation: '{}'. This must be fixed!",
                    module, (mc == null ? null : mc.getClass().getName()));
        }

        return null;
    }


}

/*
 * Describes an authenticated session. It holds the session id and login name, an optional
 * impersonator, two custom data maps, and the roles, rights and organisations the session holds.
 * The has* methods test by name, for one name, for any of a set or for all of a set, and the
 * getters return the full lists as objects. The module and setting checks answer whether the
 * session may load a module, use, create or delete its instances, and read or write settings. The
 * check* methods return the names of the refused settings where the has* methods answer only yes
 * or no.
 */
package de.solnotor.bpc.api.auth;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An authenticated session: the user's roles, rights and organisations, and what they allow.
 */
public interface UserSession {

    String getSessionId();

    String getLoginName();

    void destroy();

    Map<String, Object> getCustomData();

    Map<String, Object> getSensitiveCustomData();

    boolean hasRight(String right);

    boolean hasAnyRight(Set<String> rights);

    boolean hasAllRights(Set<String> rights);

    boolean hasRole(String role);

    boolean hasAnyRole(Set<String> roles);

    boolean hasAllRoles(Set<String> roles);

    boolean hasOrganisation(String organisation);

    boolean hasAllOrganisations(Set<String> organisations);

    boolean hasAnyOrganisation(Set<String> organisations);

    List<Role> getRoles();

    List<Right> getRights();

    List<Organisation> getOrganisations();

    List<InactiveOrganisation> getInactiveOrganisations();

    /**
     * The principals of the session, the CSRF token ("X-Csrf-Token") among them.
     */
    Map<String, List<String>> getPrincipals();

    boolean hasLoadModuleRight(Module module);

    /**
     * Asks by module id alone, for callers that have no Module object.
     */
    boolean hasLoadModuleRight(String moduleId);

    boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance);

    /**
     * Asks by module and instance id, so the right can be tested before an instance object is at
     * hand.
     */
    boolean hasUseModuleInstanceRight(InstantiableModule module, String instanceId);

    boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance);

    boolean hasDeleteModuleInstancesRight(InstantiableModule module, String instanceId);

    /**
     * Takes only the module, since a new instance has no id to check yet.
     */
    boolean hasCreateModuleInstancesRight(InstantiableModule module);

    boolean hasReadAccessToSetting(Module module, Setting setting);

    boolean hasReadAccessToSettings(Module module, List<? extends Setting> settings);

    boolean hasWriteAccessToSetting(Module module, Setting setting);

    boolean hasWriteAccessToSettings(Module module, Settings settings);

    boolean hasWriteAccessToSettings(Module module, List<? extends Setting> settings);

    /**
     * The setting overloads name the defaults in one of three ways: by the module, by a map of
     * default settings keyed by name, or by both.
     */
    boolean hasReadAccessToSetting(Map<String, Setting> defaultSettings, Setting setting);

    boolean hasReadAccessToSettings(Map<String, Setting> defaultSettings, List<? extends Setting> settings);

    boolean hasWriteAccessToSetting(Map<String, Setting> defaultSettings, Setting setting);

    boolean hasWriteAccessToSettings(Map<String, Setting> defaultSettings, List<? extends Setting> settings);

    boolean hasReadAccessToSetting(Module module, Map<String, Setting> defaultSettings, Setting setting);

    boolean hasReadAccessToSettings(Module module, Map<String, Setting> defaultSettings, List<? extends Setting> settings);

    boolean hasWriteAccessToSetting(Module module, Map<String, Setting> defaultSettings, Setting setting);

    boolean hasWriteAccessToSettings(Module module, Map<String, Setting> defaultSettings, List<? extends Setting> settings);

    /**
     * The names of the settings the session may not read.
     */
    List<String> checkReadAccessToSettings(Module module, List<? extends Setting> settings);

    List<String> checkReadAccessToSettings(Map<String, Setting> defaultSettings, List<? extends Setting> settings);

    /**
     * The names of the settings the session may not write.
     */
    List<String> checkWriteAccessToSettings(Module module, Settings settings);

    List<String> checkWriteAccessToSettings(Module module, List<? extends Setting> settings);

    List<String> checkWriteAccessToSettings(Map<String, Setting> defaultSettings, List<? extends Setting> settings);

    /**
     * Tells whether another user acts through this session; getImpersonatorUsername gives that
     * user's name.
     */
    boolean hasImpersonator();

    String getImpersonatorUsername();
}

package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A module instance's configuration as the user may see it: without the settings the user's roles
 * may not read. The storage service's data are not part of it yet (the flag is accepted for the
 * callers).
 */
public class UserSessionBasedModuleInstanceConfigImpl extends SimpleModuleConfigImpl {

    public UserSessionBasedModuleInstanceConfigImpl(ModuleInstance moduleInstance, UserSession userSession,
                                                                    boolean onlyMandatoryForFrontend, boolean embedStorageServiceData) {
        super(moduleInstance, readable(userSession, AbstractUserSession.getModuleDefaultSettings(moduleInstance),
                moduleInstance.getConfiguration().getSettings().values(), onlyMandatoryForFrontend));
    }

    /**
     * The settings the session may read by the rules of their defaults; with onlyMandatoryForFrontend
     * only those whose custom field "_mandatoryForFrontend" is true.
     */
    static List<Setting> readable(UserSession userSession, Map<String, Setting> defaults, Collection<Setting> settings,
                                            boolean onlyMandatoryForFrontend) {
        List<String> unreadable = userSession.checkReadAccessToSettings(defaults, new ArrayList<>(settings));
        List<Setting> readable = new ArrayList<>();
        for (Setting setting : settings) {
            if (!unreadable.contains(setting.getName())
                    && (!onlyMandatoryForFrontend || Boolean.TRUE.equals(setting.getCustomFields().getObjectValue("_mandatoryForFrontend", false)))) {
                readable.add(setting);
            }
        }
        return readable;
    }
}

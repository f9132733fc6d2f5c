/*
 * Reports a missing module setting under MODULE_SETTING_NOT_FOUND, passing moduleId and
 * settingName in a map whose keys match the message placeholders.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class SettingNotFoundException extends SystemException {

    public SettingNotFoundException(String moduleId, String settingName) {
        super(CoreErrorCode.MODULE_SETTING_NOT_FOUND, "The module '${moduleId}' has no setting '${settingName}'.",
                MapUtil.mapOf("moduleId", moduleId, "settingName", settingName));
    }
}

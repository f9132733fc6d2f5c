/*
 * An error-code exception for settings, declared by ModuleConfiguration.updateSetting,
 * removeSetting and Setting.toJsonAsBytes.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Map;

public class SettingException extends SystemException {

    public SettingException(ErrorCode errorCode, String message, Map<String, Object> params) {
        super(errorCode, message, params);
    }

    /**
     * Keeps the underlying failure as the cause, through SystemException's four-argument
     * constructor.
     */
    public SettingException(ErrorCode errorCode, String message, Map<String, Object> params, Throwable cause) {
        super(errorCode, message, params, cause);
    }
}

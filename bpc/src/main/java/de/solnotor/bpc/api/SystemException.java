package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the error-code exceptions. The message is either a translation key or a text with
 * <code>${name}</code> placeholders that are filled from the parameters.
 */
public class SystemException extends Exception {

    private final ErrorCode errorCode;
    private final String messageKey;
    private final Map<String, Object> params;
    private String language;

    public SystemException(ErrorCode errorCode, String messageKey) {
        this(errorCode, messageKey, null, null);
    }

    public SystemException(ErrorCode errorCode, String messageKey, Map<String, Object> params) {
        this(errorCode, messageKey, params, null);
    }

    public SystemException(ErrorCode errorCode, String messageKey, Map<String, Object> params, Throwable cause) {
        super(fill(messageKey, params), cause);
        this.errorCode = errorCode;
        this.messageKey = messageKey;
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public boolean isErrorCode(ErrorCode code) {
        return errorCode == code;
    }

    /**
     * The language of the error text, when the code that threw it knows it.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("errorCode", errorCode == null ? null : errorCode.name());
        map.put("status", errorCode == null ? 500 : errorCode.getHttpStatus());
        map.put("message", getMessage());
        map.put("params", params);
        return map;
    }

    /**
     * Replaces each <code>${name}</code> of the text by the parameter of that name.
     */
    public static String fill(String text, Map<String, Object> params) {
        if (text == null || params == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, Object> param : params.entrySet()) {
            result = result.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
        }
        return result;
    }
}

package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

/**
 * A warning found while validating submitted settings: the settings are still stored, and the
 * warnings are shown to the user.
 */
public class FrontendWarningException extends SystemException {

    public FrontendWarningException(String message, Map<String, Object> params) {
        super(BpcErrorCode.FRONTEND_WARNING, message, params);
    }

    /**
     * The response entity that lists the warnings, in the language of the request.
     */
    public static Object asWarningsResponseMap(List<FrontendWarningException> warnings, HttpHeaders httpHeaders) {
        String language = ErrorResponseService.getBpcLanguage(httpHeaders);
        List<Map<String, Object>> list = new ArrayList<>();
        for (FrontendWarningException warning : warnings) {
            warning.setLanguage(language);
            list.add(warning.asMap());
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("warnings", list);
        return map;
    }
}

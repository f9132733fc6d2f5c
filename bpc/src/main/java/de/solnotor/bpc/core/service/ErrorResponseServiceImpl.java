/*
 * getErrorMessage first settles on a language, then looks the text up in that language's
 * translation map and falls back step by step. It keeps no state beyond the internationalization
 * service.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.InternationalizationService;

import java.util.Map;

/**
 * Translates an error: the exception's message key, else the error code's key, else the
 * exception's own text; the parameters are filled in afterwards.
 */
public class ErrorResponseServiceImpl implements ErrorResponseService {

    private final InternationalizationService internationalizationService;

    public ErrorResponseServiceImpl(InternationalizationService internationalizationService) {
        this.internationalizationService = internationalizationService;
    }

    @Override
    public String getErrorMessage(SystemException exception, String language) {
        // A null language, or one that is not among the used languages, is answered in the
        // service's fallback language; for example, "xx" falls back this way.
        String lang = language == null || !internationalizationService.getKeysOfUsedLanguages().contains(language)
                ? internationalizationService.getFallbackLanguage() : language;
        Map<String, Object> translations = internationalizationService.getTranslationsForLanguage(lang, false, true);
        Object text = exception.getMessageKey() == null ? null : translations.get(exception.getMessageKey());
        if (text == null && exception.getErrorCode() != null) {
            text = translations.get(exception.getErrorCode().getMessageKey());
        }
        if (text == null) {
            // When no translation is found, the exception's own message is returned as it is, so
            // its params are not filled in.
            return exception.getMessage();
        }
        return SystemException.fill(text.toString(), exception.getParams());
    }
}

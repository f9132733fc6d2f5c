package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;

import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.HttpHeaders;

/**
 * Gives the text of an error in a language: the translation of its key, with the exception's
 * parameters filled in.
 */
public interface ErrorResponseService {

    /**
     * The language of the error text.
     *
     * @param language a language key such as "de", or null for the fallback language
     */
    String getErrorMessage(SystemException exception, String language);

    /**
     * The primary language of the request's first acceptable language, such as "de" for
     * "de-DE,de;q=0.9", or null when the request names none.
     */
    static String getBpcLanguage(HttpHeaders httpHeaders) {
        if (httpHeaders == null) {
            return null;
        }
        List<Locale> languages = httpHeaders.getAcceptableLanguages();
        if (languages == null || languages.isEmpty() || languages.get(0).getLanguage().isEmpty()
                || "*".equals(languages.get(0).getLanguage())) {
            return null;
        }
        return languages.get(0).getLanguage().toLowerCase();
    }
}

package de.solnotor.bpc.api.service;

import java.util.List;
import java.util.Map;

/**
 * The languages and translations of the program.
 */
public interface InternationalizationService {

    String getFallbackLanguage();

    /**
     * The keys of the languages that have translations, such as "de" and "en".
     */
    List<String> getKeysOfUsedLanguages();

    /**
     * The languages that have translations: key and name.
     */
    List<Map<String, String>> getUsedLanguages();

    /**
     * The keys of all known languages (ISO 639).
     */
    List<String> getKeysOfAllLanguages();

    /**
     * All known languages (ISO 639): key and name.
     */
    List<Map<String, String>> getAllLanguages();

    /**
     * Drops the loaded translations, so they are read again on their next use.
     */
    void forceTranslationsReload();

    /**
     * The translations of a language: the shipped ones, overlaid by the custom ones unless these
     * are ignored, and with the fallback language filling the missing keys when asked to.
     */
    Map<String, Object> getTranslationsForLanguage(String lang, boolean ignoreCustomTranslations, boolean fallbackToDefaultLanguageWhenMissing);
}

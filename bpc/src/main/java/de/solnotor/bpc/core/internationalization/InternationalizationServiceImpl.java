/*
 * Translations are read lazily, one language at a time, and cached in two concurrent maps, one for
 * shipped and one for custom. forceTranslationsReload empties both maps and the cached language
 * list. getTranslationsForLanguage layers the fallback language first, then the shipped and then
 * the custom translations of the language asked for, so a later layer wins on the same key. Read
 * failures are logged and yield empty maps, so the translation calls never throw for a bad file.
 */
package de.solnotor.bpc.core.internationalization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.service.InternationalizationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the translations shipped in the bundle (<code>i18n/&lt;lang&gt;.json</code>, the used
 * languages listed in <code>i18n/languages.json</code>), overlaid by custom translations read from
 * <code>&lt;lang&gt;.json</code> files of a folder.
 */
public class InternationalizationServiceImpl implements InternationalizationService {

    private static final Logger LOG = Logger.getLogger(InternationalizationServiceImpl.class.getName());
    private static final String FALLBACK_LANGUAGE = "en";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final File customTranslationsDir;
    private final Map<String, Map<String, Object>> shippedTranslations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> customTranslations = new ConcurrentHashMap<>();
    /**
     * Null means the list is still to be read; volatile makes a reload's reset visible to other
     * threads.
     */
    private volatile List<String> usedLanguages;

    /**
     * @param customTranslationsDir the folder of the custom translations, may be null
     */
    public InternationalizationServiceImpl(File customTranslationsDir) {
        this.customTranslationsDir = customTranslationsDir;
    }

    @Override
    public String getFallbackLanguage() {
        return FALLBACK_LANGUAGE;
    }

    @Override
    public List<String> getKeysOfUsedLanguages() {
        if (usedLanguages == null) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("i18n/languages.json")) {
                // A missing resource gives ["en"] and is cached. A failed read returns ["en"]
                // without caching it, so the next call reads again.
                usedLanguages = in == null ? List.of(FALLBACK_LANGUAGE) : objectMapper.readValue(in, new TypeReference<List<String>>() {});
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Failed to read the used languages", ex);
                return List.of(FALLBACK_LANGUAGE);
            }
        }
        return usedLanguages;
    }

    @Override
    public List<Map<String, String>> getUsedLanguages() {
        return describe(getKeysOfUsedLanguages());
    }

    @Override
    public List<String> getKeysOfAllLanguages() {
        // Every two-letter ISO 639 code the JVM knows, not only the used ones.
        return Arrays.asList(Locale.getISOLanguages());
    }

    @Override
    public List<Map<String, String>> getAllLanguages() {
        return describe(getKeysOfAllLanguages());
    }

    private List<Map<String, String>> describe(List<String> keys) {
        List<Map<String, String>> languages = new ArrayList<>();
        for (String key : keys) {
            // Each language is named in itself; for example "de" gives "Deutsch".
            Locale locale = new Locale(key);
            Map<String, String> language = new LinkedHashMap<>();
            language.put("key", key);
            language.put("name", locale.getDisplayLanguage(locale));
            languages.add(language);
        }
        return languages;
    }

    @Override
    public void forceTranslationsReload() {
        LOG.info("forceTranslationsReload");
        usedLanguages = null;
        shippedTranslations.clear();
        customTranslations.clear();
    }

    @Override
    public Map<String, Object> getTranslationsForLanguage(String lang, boolean ignoreCustomTranslations, boolean fallbackToDefaultLanguageWhenMissing) {
        Map<String, Object> translations = new HashMap<>();
        // The fallback layer is loaded with its own fallback off, which ends the recursion. For
        // "de" the order is en shipped, en custom, de shipped, de custom, so de shipped overrides
        // en custom.
        if (fallbackToDefaultLanguageWhenMissing && !lang.equals(getFallbackLanguage())) {
            translations.putAll(getTranslationsForLanguage(getFallbackLanguage(), ignoreCustomTranslations, false));
        }
        // computeIfAbsent also caches an empty result, so a missing file is not looked for again
        // until a reload.
        translations.putAll(shippedTranslations.computeIfAbsent(lang, this::readShipped));
        if (!ignoreCustomTranslations) {
            translations.putAll(customTranslations.computeIfAbsent(lang, this::readCustom));
        }
        return translations;
    }

    private Map<String, Object> readShipped(String lang) {
        // A language outside the used list gets no shipped translations, even if its file exists.
        if (!getKeysOfUsedLanguages().contains(lang)) {
            return Map.of();
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("i18n/" + lang + ".json")) {
            return in == null ? Map.of() : objectMapper.readValue(in, new TypeReference<Map<String, Object>>() {});
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to read the translations of " + lang, ex);
            return Map.of();
        }
    }

    private Map<String, Object> readCustom(String lang) {
        File file = customTranslationsDir == null ? null : new File(customTranslationsDir, lang + ".json");
        // A lang holding a path such as "../x" makes the parent differ from the folder, so only
        // files lying directly in the folder are read; a null folder gives nothing.
        if (file == null || !file.isFile() || !file.getParentFile().equals(customTranslationsDir)) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(file, new TypeReference<Map<String, Object>>() {});
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to read the custom translations " + file, ex);
            return Map.of();
        }
    }
}

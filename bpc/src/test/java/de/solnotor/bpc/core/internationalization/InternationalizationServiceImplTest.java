/*
 * Tests a translation service backed by a directory of custom JSON files, one per language code,
 * which JUnit creates fresh for each test. It covers overlaying custom texts on the built-in ones,
 * keeping texts once read until a forced reload, filling missing keys from English, and how an
 * error response service picks the text for an exception from its message key, its error code or
 * its message.
 */
package de.solnotor.bpc.core.internationalization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.util.MapUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternationalizationServiceImplTest {

    @TempDir
    Path customDir;

    @Test
    void customTranslationsOverlayUnlessIgnoredAndAreReadAgainAfterAReload() throws Exception {
        // The service is created before any custom file exists; the file written afterwards is
        // still seen on the first request.
        InternationalizationServiceImpl service = new InternationalizationServiceImpl(customDir.toFile());
        Files.writeString(customDir.resolve("de.json"), "{\"own\": \"eigen\"}");
        assertEquals("eigen", service.getTranslationsForLanguage("de", false, false).get("own"));
        // With the second argument true the custom file is left out.
        assertFalse(service.getTranslationsForLanguage("de", true, false).containsKey("own"));

        Files.writeString(customDir.resolve("de.json"), "{\"own\": \"neu\"}");
        // The changed file is not seen yet, because the texts read earlier are kept.
        assertEquals("eigen", service.getTranslationsForLanguage("de", false, false).get("own"));
        // Only after this reload is the new file content read.
        service.forceTranslationsReload();
        assertEquals("neu", service.getTranslationsForLanguage("de", false, false).get("own"));
    }

    @Test
    void fallbackFillsOnlyTheMissingKeys() throws Exception {
        InternationalizationServiceImpl service = new InternationalizationServiceImpl(customDir.toFile());
        Files.writeString(customDir.resolve("en.json"), "{\"onlyEnglish\": \"x\"}");
        // The third argument true fills keys missing in German from the English custom file, while
        // the built-in German text below keeps its German wording rather than being replaced.
        Map<String, Object> withFallback = service.getTranslationsForLanguage("de", false, true);
        assertEquals("x", withFallback.get("onlyEnglish"));
        assertTrue(withFallback.get("CORE_ERROR_INTERNATIONALIZATION_LANGUAGE_NOT_FOUND").toString().startsWith("Die "));
        // Without fallback the English-only key is absent, so the filled-in result did not alter
        // the plain German texts.
        assertFalse(service.getTranslationsForLanguage("de", false, false).containsKey("onlyEnglish"));
        // An unknown language code gives an empty map, not an error.
        assertTrue(service.getTranslationsForLanguage("xx", false, false).isEmpty());
    }

    @Test
    void errorTextFromTheMessageKeyElseTheCodeElseTheExceptionText() throws Exception {
        InternationalizationServiceImpl service = new InternationalizationServiceImpl(customDir.toFile());
        Files.writeString(customDir.resolve("de.json"), "{\"MY_KEY\": \"Schlüssel ${a}\"}");
        // The error response service reads its texts through this translation service.
        ErrorResponseServiceImpl errors = new ErrorResponseServiceImpl(service);
        // The message is a key found in the German texts, so its text is used with ${a} replaced
        // by the parameter value 1.
        assertEquals("Schlüssel 1", errors.getErrorMessage(
                new InternationalizationException(CoreErrorCode.IM_EXCEPTION, "MY_KEY", MapUtil.mapOf("a", 1)), "de"));
        // The message is no key, so the text of the error code is used with lang filled in;
        // although xx has no texts of its own, the code's text still comes out, in English.
        assertTrue(errors.getErrorMessage(new InternationalizationException(CoreErrorCode.INTERNATIONALIZATION_LANGUAGE_NOT_FOUND,
                "text ${lang}", MapUtil.mapOf("lang", "xx")), "xx").contains("The language 'xx' does not exist"));
        // Neither the message nor IM_EXCEPTION gives a German text here, so the message itself is
        // filled in and returned.
        assertEquals("plain b", errors.getErrorMessage(
                new InternationalizationException(CoreErrorCode.IM_EXCEPTION, "plain ${a}", MapUtil.mapOf("a", "b")), "de"));
    }
}

package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /i18n jobs through the started program.
 */
class InternationalizationIT {

    private static BpcHarness bpc;

    @BeforeAll
    static void start() throws Exception {
        bpc = BpcHarness.get();
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return BpcHarness.JSON.readTree(response.body());
    }

    @Test
    void usedLanguagesWithAndWithoutOnlyKeys() throws Exception {
        JsonNode languages = json(bpc.get("/i18n/languages"));
        assertEquals("de", languages.get(0).get("key").asText());
        assertEquals("Deutsch", languages.get(0).get("name").asText());
        assertEquals("[\"de\",\"en\"]", json(bpc.get("/i18n/languages?only_keys=true")).toString());
    }

    @Test
    void allLanguagesWithAndWithoutOnlyKeys() throws Exception {
        JsonNode keys = json(bpc.get("/i18n/languages/all?only_keys=true"));
        assertTrue(keys.size() > 100);
        JsonNode all = json(bpc.get("/i18n/languages/all"));
        assertEquals(keys.size(), all.size());
        assertEquals(keys.get(0).asText(), all.get(0).get("key").asText());
    }

    @Test
    void translationsSortedAndInTheLanguage() throws Exception {
        HttpResponse<String> response = bpc.get("/i18n/translations/DE");
        assertEquals(200, response.statusCode());
        JsonNode translations = json(response);
        assertTrue(translations.get("CORE_ERROR_INTERNATIONALIZATION_LANGUAGE_NOT_FOUND").asText().startsWith("Die "));
        String previous = "";
        for (var names = translations.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            assertTrue(previous.compareTo(name) < 0);
            previous = name;
        }
    }

    @Test
    void unknownLanguageWithoutFallbackIsAnErrorInTheCallersLanguage() throws Exception {
        HttpResponse<String> response = bpc.get("/i18n/translations/xx?fallback=false", "Accept-Language", "de-DE,de;q=0.9");
        assertEquals(404, response.statusCode());
        JsonNode error = json(response);
        assertEquals("INTERNATIONALIZATION_LANGUAGE_NOT_FOUND", error.get("errorCode").asText());
        assertTrue(error.get("message").asText().contains("Die Sprache 'xx' existiert nicht"), error.toString());

        response = bpc.get("/i18n/translations/xx?fallback=false", "Accept-Language", "en");
        assertTrue(json(response).get("message").asText().contains("The language 'xx' does not exist"));
    }

    @Test
    void unknownLanguageWithFallbackGetsTheFallbackTranslations() throws Exception {
        JsonNode translations = json(bpc.get("/i18n/translations/xx"));
        assertTrue(translations.get("CORE_ERROR_INTERNATIONALIZATION_LANGUAGE_NOT_FOUND").asText().startsWith("Failed"));
    }

    @Test
    void validLanguage() throws Exception {
        assertEquals("de", json(bpc.get("/i18n/language/DE/valid")).get("language").asText());
        assertEquals("en", json(bpc.get("/i18n/language/xx/valid")).get("language").asText());
    }

    @Test
    void translationsReloadNeedsTheRoleOrTheRight() throws Exception {
        HttpResponse<String> response = bpc.send(HttpRequest.newBuilder(URI.create(bpc.url("/i18n/translations"))).DELETE());
        assertEquals(401, response.statusCode());
        try {
            BpcHarness.Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
            bpc.createUser(admin, "translator", "Trans-Secret1", "TRANSLATIONS_RELOAD");
            bpc.createUser(admin, "reader", "Read-Secret1");
            assertEquals(200, bpc.call(bpc.login("translator", "Trans-Secret1"), "DELETE", "/i18n/translations", null, null).statusCode());
            assertEquals(403, bpc.call(bpc.login("reader", "Read-Secret1"), "DELETE", "/i18n/translations", null, null).statusCode());
        } finally {
            bpc.endAllSessions();
        }
    }
}

/*
 * Integration tests of the /bom endpoints against the running program. They sign in as the admin
 * through the shared harness and check four things: the bundle listings, one bundle's CycloneDX
 * document, its file download, and the error answers. The errors are a 404 for an unknown bundle
 * and a 403 when a user without rights sends DELETE /bom.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The /bom jobs through the started program.
 */
class BomIT extends BpcIT {

    private static final String CORE = "de.solnotor.bpc.core";

    @Test
    void theProgramsBundleCarriesItsBillOfMaterials() throws Exception {
        // Maven runs the CycloneDX plugin only online: an offline build without an earlier bom.json has none to bundle.
        assumeFalse("offline=true".equals(System.getProperty("bpc.build.mode")) && !Files.exists(Path.of("target", "bom.json")), "offline build without a BOM");
        Login user = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        // Searching the listing's JSON text for the quoted name matches only a whole string value,
        // so a longer bundle name that merely starts with CORE does not count.
        assertTrue(json(bpc.call(user, "GET", "/bom/bundles", null, null)).toString().contains("\"" + CORE + "\""));
        assertTrue(json(bpc.call(user, "GET", "/bom/all", null, null)).has(CORE));

        JsonNode bom = json(bpc.call(user, "GET", "/bom/bundle/" + CORE, null, null));
        assertEquals("CycloneDX", bom.get("bomFormat").asText());
        // The message argument prints the whole components array, so a failure shows which
        // component names were actually found.
        assertTrue(bom.get("components").findValuesAsText("name").contains("opensearch-rest-high-level-client"), bom.get("components").toString());

        HttpResponse<String> download = bpc.call(user, "GET", "/bom/bundle/download/" + CORE, null, null);
        assertEquals(200, download.statusCode());
        assertEquals("attachment; filename=\"" + CORE + ".json\"", download.headers().firstValue("Content-Disposition").orElseThrow());
        // The downloaded file must carry the same serialNumber as the JSON view, so both endpoints
        // return the same document.
        assertEquals(bom.get("serialNumber"), json(download).get("serialNumber"));
    }

    @Test
    void unknownBundleIsNotFoundAndReloadNeedsItsRight() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        HttpResponse<String> unknown = bpc.call(admin, "GET", "/bom/bundle/no.such.bundle", null, null);
        assertEquals(404, unknown.statusCode());
        assertEquals("BOM_NOT_FOUND", json(unknown).get("errorCode").asText());
        assertEquals(404, bpc.call(admin, "GET", "/bom/bundle/download/no.such.bundle", null, null).statusCode());

        assertEquals(200, bpc.call(admin, "DELETE", "/bom", null, null).statusCode());
        bpc.createUser(admin, "boris", "Boris-Secret1");
        // boris is created with no roles or rights, so the same DELETE that answered 200 for the
        // admin must now be refused with 403.
        assertEquals(403, bpc.call(bpc.login("boris", "Boris-Secret1"), "DELETE", "/bom", null, null).statusCode());
    }
}

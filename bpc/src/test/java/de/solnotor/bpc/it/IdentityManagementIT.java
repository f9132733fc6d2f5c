package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.solnotor.bpc.it.BpcHarness.Login;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The identity management API (/im) against the login form's user store, through the started program.
 */
class IdentityManagementIT extends BpcIT {

    private static final String JSON = "application/json";

    @Test
    void userLifecycleWithOrganisationsRolesAndRights() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        assertEquals(200, bpc.call(admin, "POST", "/im/users", JSON,
                "{\"id\":\"dora\",\"password\":\"Dora-Secret1\",\"firstName\":\"Dora\",\"lastName\":\"Day\",\"email\":\"d@x\"}").statusCode());
        JsonNode dora = json(bpc.call(admin, "GET", "/im/users/dora", null, null));
        assertEquals("Dora Day", dora.get("userName").asText());
        assertEquals(200, bpc.call(admin, "PUT", "/im/users/dora", JSON, "{\"firstName\":\"Dorothea\",\"lastName\":\"Day\",\"email\":\"dd@x\"}").statusCode());
        assertEquals("dd@x", json(bpc.call(admin, "GET", "/im/users/dora", null, null)).get("email").asText());
        assertEquals(200, bpc.call(admin, "PATCH", "/im/users/dora", "application/x-www-form-urlencoded", "password=Dora-Secret2").statusCode());

        for (String kind : new String[] { "organisations", "roles", "rights" }) {
            assertEquals(200, bpc.call(admin, "POST", "/im/users/dora/" + kind, JSON, "{\"id\":\"x-" + kind + "\"}").statusCode());
            assertTrue(bpc.call(admin, "GET", "/im/users/dora/" + kind, null, null).body().contains("x-" + kind), kind);
            assertTrue(bpc.call(admin, "GET", "/im/" + kind, null, null).body().contains("x-" + kind), kind);
        }
        assertTrue(bpc.call(admin, "GET", "/im/users", null, null).body().contains("\"dora\""));
        Login doraLogin = bpc.login("dora", "Dora-Secret2");
        assertTrue(doraLogin.session.get("roles").toString().contains("x-roles"));
        assertTrue(doraLogin.session.get("rights").toString().contains("x-rights"));

        for (String kind : new String[] { "organisations", "roles", "rights" }) {
            assertEquals(200, bpc.call(admin, "DELETE", "/im/users/dora/" + kind + "/x-" + kind, null, null).statusCode());
            assertFalse(bpc.call(admin, "GET", "/im/users/dora/" + kind, null, null).body().contains("x-" + kind), kind);
        }
        assertEquals(200, bpc.call(admin, "DELETE", "/im/users/dora", null, null).statusCode());
        assertEquals(404, bpc.call(admin, "GET", "/im/users/dora", null, null).statusCode());
        assertTrue(bpc.waitForAuditEntry("deleteUser", BpcHarness.ADMIN), "the deletion is audited");
    }

    @Test
    void weakPasswordMissingRightsAndUnknownUserAreRefused() throws Exception {
        Login admin = bpc.login(BpcHarness.ADMIN, BpcHarness.ADMIN_PASSWORD);
        HttpResponse<String> weak = bpc.call(admin, "POST", "/im/users", JSON, "{\"id\":\"weak\",\"password\":\"short\"}");
        assertEquals("IM_EXCEPTION", json(weak).get("errorCode").asText());
        assertTrue(weak.body().contains("does not meet the requirements"), weak.body());

        bpc.createUser(admin, "emil", "Emil-Secret1");
        Login emil = bpc.login("emil", "Emil-Secret1");
        assertEquals(403, bpc.call(emil, "GET", "/im/users", null, null).statusCode());
        assertEquals(403, bpc.call(emil, "POST", "/im/users", JSON, "{\"id\":\"x\",\"password\":\"Xx-Secret1\"}").statusCode());

        HttpResponse<String> unknown = bpc.call(admin, "GET", "/im/users/nobody", null, null);
        assertEquals(404, unknown.statusCode());
        assertEquals("IM_NOT_FOUND", json(unknown).get("errorCode").asText());
    }
}

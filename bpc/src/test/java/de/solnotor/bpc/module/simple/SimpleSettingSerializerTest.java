/*
 * Unit tests for SimpleSettingSerializer, which writes settings differently depending on the user
 * session. Two fixed settings are used: one readable only by the admin role, and one of type
 * password. write builds a customized mapper whose serialization config is bound to a session, and
 * session creates a minimal session with or without the admin role. Comparing this with a plain
 * ObjectMapper shows that hiding and masking happen only through that config.
 */
package de.solnotor.bpc.module.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleSettingSerializerTest {

    private static final SimpleSettingImpl ADMIN_ONLY = new SimpleSettingImpl("secret role", "login_mandatoryRole", "string", "_core");
    private static final SimpleSettingImpl PASSWORD = new SimpleSettingImpl("Db-Secret1", "password", "password", "backendconnection");

    static {
        ((CustomFieldsImpl) ADMIN_ONLY.getCustomFields()).put("_readableByRoles", List.of("bpcadmin"));
    }

    @Test
    void unreadableValuesAreNullAndPasswordsMaskedForTheSession() throws Exception {
        JsonNode forUser = write(session(false));
        assertEquals("null", forUser.get(0).get("value").toString());
        // The password is masked for both sessions, so even the admin role does not reveal it.
        assertEquals("********", forUser.get(1).get("value").asText());
        JsonNode forAdmin = write(session(true));
        assertEquals("secret role", forAdmin.get(0).get("value").asText());
        assertEquals("********", forAdmin.get(1).get("value").asText());
    }

    @Test
    void plainMapperWritesTheValues() throws Exception {
        // Without the session-bound config both raw values are written, including the password.
        JsonNode plain = new ObjectMapper().valueToTree(List.of(ADMIN_ONLY, PASSWORD));
        assertEquals("secret role", plain.get(0).get("value").asText());
        assertEquals("Db-Secret1", plain.get(1).get("value").asText());
    }

    private static JsonNode write(UserSession userSession) throws Exception {
        ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();
        // The serialization config is tied to the given session, so one mapper writes for exactly
        // one session.
        mapper.setConfig(SimpleSettingSerializer.getSerializationConfig(mapper, userSession, null));
        return mapper.readTree(mapper.writeValueAsString(List.of(ADMIN_ONLY, PASSWORD)));
    }

    private static UserSession session(boolean admin) {
        // The instance initializer adds the admin role to the inherited roles collection only for
        // the admin case; the other session has no roles.
        return new AbstractUserSession() {
            {
                if (admin) {
                    roles.add(RolesFactory.getBpcAdminRole());
                }
            }

            @Override
            public String getSessionId() {
                return "s";
            }

            @Override
            public String getLoginName() {
                return admin ? "bpcadmin" : "user";
            }
        };
    }
}

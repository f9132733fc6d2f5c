/*
 * Builds item restrictions from maps with ItemRestrictionFactory.create and checks them against a
 * single proxy user session, and checks which maps are refused. A named user decides on its own.
 * Otherwise every non-empty list of organisations, roles or rights needs at least one entry that
 * the user has.
 */
package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Restrictions from their JSON form, and whom they let in.
 */
class ItemRestrictionFactoryTest {

    /**
     * Ann: login "ann", organisation "north", role "expert", right "upload".
     */
    private static final UserSession ANN = (UserSession) Proxy.newProxyInstance(ItemRestrictionFactoryTest.class.getClassLoader(),
            new Class<?>[] { UserSession.class }, (proxy, method, args) -> switch (method.getName()) {
                // Each has-any check reports a match when the given set contains Ann's single
                // value.
                case "getLoginName" -> "ann";
                case "hasAnyOrganisation" -> ((Set<?>) args[0]).contains("north");
                case "hasAnyRole" -> ((Set<?>) args[0]).contains("expert");
                case "hasAnyRight" -> ((Set<?>) args[0]).contains("upload");
                // Any other session method fails the test.
                default -> throw new UnsupportedOperationException(method.getName());
            });

    private static boolean letsAnnIn(Map<String, Object> restriction) throws SystemException {
        return ItemRestrictionFactory.create(restriction).isFulfilledBy(ANN);
    }

    @Test
    void aNamedUserDecidesAloneElseEachListedFieldNeedsOneMatch() throws SystemException {
        // An empty restriction lets everyone in.
        assertTrue(letsAnnIn(Map.of()));
        // The matching user name lets Ann in even though her role is not listed.
        assertTrue(letsAnnIn(Map.of("user", "ann", "roles", List.of("other"))));
        assertFalse(letsAnnIn(Map.of("user", "bob", "roles", List.of("expert"))));
        // north matches among the two organisations and expert among the roles. The empty rights
        // list imposes no condition.
        assertTrue(letsAnnIn(Map.of("organisations", List.of("south", "north"), "roles", List.of("expert"), "rights", List.of())));
        // Both listed fields must match, and the right "delete" is missing.
        assertFalse(letsAnnIn(Map.of("organisations", List.of("north"), "rights", List.of("delete"))));
    }

    @Test
    void unknownFieldsAndWrongTypesAreRefused() {
        // The cases are an unknown key "role", a list as user, a string as roles, and a number
        // among the rights.
        for (Map<String, Object> restriction : List.<Map<String, Object>>of(Map.of("role", List.of("expert")),
                Map.of("user", List.of("ann")), Map.of("roles", "expert"), Map.of("rights", List.of(1)))) {
            SystemException refused = assertThrows(SystemException.class, () -> ItemRestrictionFactory.create(restriction));
            assertEquals(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, refused.getErrorCode());
        }
        // A null map is refused too.
        assertThrows(SystemException.class, () -> ItemRestrictionFactory.create(null));
    }
}

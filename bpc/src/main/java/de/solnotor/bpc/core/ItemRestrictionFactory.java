/*
 * Turns a restriction given as a map into an ItemRestriction after checking its shape: create
 * rejects a null map, unknown keys and a non-string user, then names checks each of the three list
 * fields, so every bad input ends in the same SystemException code.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes a restriction of its JSON form <code>{"user": …, "organisations": […], "roles": […], "rights": […]}</code>.
 */
public final class ItemRestrictionFactory {

    /**
     * The allowed keys; any other key fails create, so {"role": […]} is rejected rather than
     * ignored.
     */
    private static final Set<String> FIELDS = Set.of("user", "organisations", "roles", "rights");

    private ItemRestrictionFactory() {
    }

    /**
     * @throws SystemException for no restriction, an unknown field (a misspelt field would let
     *         everybody in) or a value of another type
     */
    public static ItemRestriction create(Map<String, Object> restriction) throws SystemException {
        // && binds tighter than ||, so the user check applies only when a user is given; a missing
        // or null user passes and becomes null.
        if (restriction == null || !FIELDS.containsAll(restriction.keySet())
                || restriction.get("user") != null && !(restriction.get("user") instanceof String)) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST,
                    "A restriction is an object with a string 'user' and the string lists 'organisations', 'roles' and 'rights': " + restriction);
        }
        return new ItemRestriction((String) restriction.get("user"), names(restriction, "organisations"),
                names(restriction, "roles"), names(restriction, "rights"));
    }

    private static List<String> names(Map<String, Object> restriction, String field) throws SystemException {
        Object value = restriction.get(field);
        if (value == null) {
            return List.of();
        }
        // Elements are checked before the cast, so ["a", null] or ["a", 1] is rejected, while an
        // empty list gives an empty result.
        if (value instanceof List<?> list && list.stream().allMatch(String.class::isInstance)) {
            return list.stream().map(String.class::cast).toList();
        }
        throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "The restriction's '" + field + "' is not a list of strings: " + value);
    }
}

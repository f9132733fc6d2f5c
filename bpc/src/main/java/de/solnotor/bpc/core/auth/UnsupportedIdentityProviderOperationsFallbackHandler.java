/*
 * Reads the "*" entry of each mapping kind and turns its names into organisation, role or right
 * objects with the matching factory. Without mappings, or without a "*" entry, the result is an
 * empty list, and a new list is built on every call. The exception check tells callers when to
 * fall back to these lists.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Answers the list questions a provider cannot answer with what its mappings give every user
 * (the entries under "*").
 */
public class UnsupportedIdentityProviderOperationsFallbackHandler {

    private final IdentityProviderMappings mappings;

    public UnsupportedIdentityProviderOperationsFallbackHandler(IdentityProviderMappings mappings) {
        this.mappings = mappings;
    }

    public Collection<? extends Organisation> getManuallySetOrganisationsFromIdpMappings() {
        return manuallySet(mappings == null ? null : mappings.getOrganisations(), OrganisationFactory::getOrganisation);
    }

    public Collection<? extends Role> getManuallySetRolesFromIdpMappings() {
        return manuallySet(mappings == null ? null : mappings.getRoles(), RolesFactory::getRole);
    }

    public Collection<? extends Right> getManuallySetRightsFromIdpMappings() {
        return manuallySet(mappings == null ? null : mappings.getRights(), RightFactory::getRight);
    }

    /**
     * Whether the failure says the provider does not support the operation.
     */
    public boolean isUnsupportedOperationException(Exception ex) {
        // Looks at the exception and its direct cause only, so an UnsupportedOperationException
        // wrapped two levels deep gives false.
        return ex instanceof UnsupportedOperationException || ex.getCause() instanceof UnsupportedOperationException;
    }

    private static <T> List<T> manuallySet(Map<String, List<String>> mapping, Function<String, T> factory) {
        List<T> result = new ArrayList<>();
        if (mapping != null) {
            // Only the names under "*" are used: roles {"*": ["reader"], "admin": ["writer"]} give
            // one role, reader.
            mapping.getOrDefault(IdentityProviderMappings.ANY, List.of()).forEach(name -> result.add(factory.apply(name)));
        }
        return result;
    }
}

/*
 * Collects the names of the organisations, roles and rights already in three sets the caller
 * passes in, then adds back into those same sets the objects that the matching mapping entries
 * name. Each kind is looked up only in its own mapping, and the factories turn the mapped names
 * into objects.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds to a session what the identity provider's mappings give for the organisations, roles and
 * rights it already holds, and what they give every user.
 */
public class IdentityProviderMappingsApplyer {

    /**
     * These are the caller's own sets, not copies; applyIdentityProviderMappings adds to them in
     * place.
     */
    private final Set<Organisation> organisations;
    private final Set<Role> roles;
    private final Set<Right> rights;

    public IdentityProviderMappingsApplyer(Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
        this.organisations = organisations;
        this.roles = roles;
        this.rights = rights;
    }

    public void applyIdentityProviderMappings(IdentityProviderMappings mappings) {
        // The names are taken before anything is added, so mappings do not chain: with roles {"a":
        // ["b"], "b": ["c"]} and role a held, only b is added, not c.
        Set<String> organisationNames = new HashSet<>();
        organisations.forEach(organisation -> organisationNames.add(organisation.getName()));
        Set<String> roleNames = new HashSet<>();
        roles.forEach(role -> roleNames.add(role.getName()));
        Set<String> rightNames = new HashSet<>();
        rights.forEach(right -> rightNames.add(right.getName()));

        mapped(mappings.getOrganisations(), organisationNames).forEach(name -> organisations.add(OrganisationFactory.getOrganisation(name)));
        mapped(mappings.getRoles(), roleNames).forEach(name -> roles.add(RolesFactory.getRole(name)));
        mapped(mappings.getRights(), rightNames).forEach(name -> rights.add(RightFactory.getRight(name)));
    }

    private static List<String> mapped(Map<String, List<String>> mapping, Set<String> held) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : mapping.entrySet()) {
            // An entry counts when its key is "*" or a name already held; a name given by several
            // entries is listed several times, and adding an equal object to the set again changes
            // nothing.
            if (IdentityProviderMappings.ANY.equals(entry.getKey()) || held.contains(entry.getKey())) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }
}

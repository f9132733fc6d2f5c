package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;

import java.util.Objects;

/**
 * Hands out organisations (tenants) by name; users without one belong to "default".
 */
public class OrganisationFactory {

    public static final String DEFAULT_ORGANISATION = "default";

    private OrganisationFactory() {
    }

    public static Organisation getOrganisation(String name) {
        return new OrganisationImpl(name);
    }

    public static Organisation getDefaultOrganisation() {
        return new OrganisationImpl(DEFAULT_ORGANISATION);
    }

    public static InactiveOrganisation getInactiveOrganisation(String name) {
        return new InactiveOrganisationImpl(name);
    }

    /**
     * An organisation that is only its name.
     */
    public static class OrganisationImpl extends NamedValue implements Organisation {

        public OrganisationImpl(String name) {
            super(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OrganisationImpl && Objects.equals(getName(), ((OrganisationImpl) o).getName());
        }
    }

    /**
     * An organisation of the user that is not active in the session.
     */
    public static class InactiveOrganisationImpl extends NamedValue implements InactiveOrganisation {

        public InactiveOrganisationImpl(String name) {
            super(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof InactiveOrganisationImpl && Objects.equals(getName(), ((InactiveOrganisationImpl) o).getName());
        }
    }
}

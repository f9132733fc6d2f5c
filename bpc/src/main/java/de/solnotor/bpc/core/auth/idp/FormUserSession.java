/*
 * A session for a form sign-in that adds the given organisations, inactive organisations, roles
 * and rights to the collections inherited from AbstractUserSession, and gets a random UUID as its
 * id when created.
 */
package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.util.Collection;
import java.util.UUID;

/**
 * The session of a user who signed in with the login form.
 */
public class FormUserSession extends AbstractUserSession {

    /**
     * Fresh for each instance, so two sessions with the same login name still get different ids.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final String loginName;

    public FormUserSession(String loginName, Collection<Organisation> organisations, Collection<InactiveOrganisation> inactiveOrganisations,
                                Collection<Role> roles, Collection<Right> rights) {
        this.loginName = loginName;
        // Every collection argument must be non-null, because addAll with a null collection throws
        // a NullPointerException.
        this.organisations.addAll(organisations);
        this.inactiveOrganisations.addAll(inactiveOrganisations);
        this.roles.addAll(roles);
        this.rights.addAll(rights);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }
}

package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.HashSet;
import java.util.List;

/**
 * Who may read or write a stored item: the one user named, else every user who has one of the
 * organisations, one of the roles and one of the rights listed (an empty or missing list asks for
 * nothing).
 */
public record ItemRestriction(String user, List<String> organisations, List<String> roles, List<String> rights) {

    public boolean isFulfilledBy(UserSession userSession) {
        if (user != null && !user.isEmpty()) {
            return user.equals(userSession.getLoginName());
        }
        return (organisations == null || organisations.isEmpty() || userSession.hasAnyOrganisation(new HashSet<>(organisations)))
                && (roles == null || roles.isEmpty() || userSession.hasAnyRole(new HashSet<>(roles)))
                && (rights == null || rights.isEmpty() || userSession.hasAnyRight(new HashSet<>(rights)));
    }
}

/*
 * Builds a UserImpl from the six profile values, passed in the order of its constructor.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.User;

public class UserFactory {

    private UserFactory() {
    }

    public static User getUser(String id, String userName, String displayName, String firstName, String lastName, String email) {
        return new UserImpl(id, userName, displayName, firstName, lastName, email);
    }
}

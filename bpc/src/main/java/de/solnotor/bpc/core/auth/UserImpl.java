/*
 * Holds the six profile values of a user, set through the constructor, with equality and hash over
 * all six. Jackson's convertValue reads it through its getters, which is how FormIdentityProvider
 * turns a user into a stored document with the keys id, userName, displayName, firstName, lastName
 * and email.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.User;

import java.util.Objects;

/**
 * A user of the identity manager.
 */
public class UserImpl implements User {

    private String id;
    private String userName;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * Leaves every field null; nothing in this class sets them afterwards.
     */
    public UserImpl() {
    }

    public UserImpl(String id, String userName, String displayName, String firstName, String lastName, String email) {
        this.id = id;
        this.userName = userName;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        // Only UserImpl objects are compared, and two are equal only when all six values match,
        // nulls included, so a changed e-mail makes a different value.
        if (!(o instanceof UserImpl)) {
            return false;
        }
        UserImpl that = (UserImpl) o;
        return Objects.equals(id, that.id) && Objects.equals(userName, that.userName) && Objects.equals(displayName, that.displayName)
                && Objects.equals(firstName, that.firstName) && Objects.equals(lastName, that.lastName) && Objects.equals(email, that.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userName, displayName, firstName, lastName, email);
    }

    @Override
    public String toString() {
        // Prints only the id and the user name.
        return "UserImpl{" + id + ", " + userName + "}";
    }
}

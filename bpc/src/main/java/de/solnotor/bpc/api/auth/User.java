package de.solnotor.bpc.api.auth;

/**
 * A user of the identity manager.
 */
public interface User {

    String getId();

    String getUserName();

    String getDisplayName();

    String getFirstName();

    String getLastName();

    String getEmail();
}

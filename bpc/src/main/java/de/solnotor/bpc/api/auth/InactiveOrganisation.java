package de.solnotor.bpc.api.auth;

/**
 * An organisation of a user that is not the active one of the session.
 */
public interface InactiveOrganisation {

    String getName();
}

package de.solnotor.bpc.api.auth;

/**
 * A role of a user; roles are equal by name.
 */
public interface Role {

    String getName();
}

package de.solnotor.bpc.api.auth;

/**
 * A right of a user; rights are equal by name.
 */
public interface Right {

    String getName();
}

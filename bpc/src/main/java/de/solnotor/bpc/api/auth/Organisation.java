package de.solnotor.bpc.api.auth;

/**
 * An organisation (tenant) of a user; organisations are equal by name.
 */
public interface Organisation {

    String getName();
}

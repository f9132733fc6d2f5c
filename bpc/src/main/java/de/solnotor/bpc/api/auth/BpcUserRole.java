/*
 * Gives the role every user holds a fixed name, and makes it equal to any Role that reports that
 * name, whatever its class.
 */
package de.solnotor.bpc.api.auth;

import java.util.Objects;

/**
 * The role "bpcuser" of every user of the program.
 */
public class BpcUserRole implements Role {

    public static final String NAME = "bpcuser";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && NAME.equals(((Role) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(NAME);
    }

    @Override
    public String toString() {
        return NAME;
    }
}

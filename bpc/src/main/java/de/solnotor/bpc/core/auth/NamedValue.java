package de.solnotor.bpc.core.auth;

import java.util.Objects;

/**
 * A role, right or organisation that is only its name; each kind says which values it equals.
 */
public abstract class NamedValue {

    private final String name;

    protected NamedValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Creates a new RightImpl for every name asked for; rights compare by name only.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;

import java.util.Objects;

/**
 * Hands out rights by name.
 */
public class RightFactory {

    private RightFactory() {
    }

    public static Right getRight(String name) {
        return new RightImpl(name);
    }

    /**
     * A right that is only its name.
     */
    public static class RightImpl extends NamedValue implements Right {

        public RightImpl(String name) {
            super(name);
        }

        @Override
        public boolean equals(Object o) {
            // Equal to any Right object with the same name, not only to another RightImpl.
            return o instanceof Right && Objects.equals(getName(), ((Right) o).getName());
        }
    }
}

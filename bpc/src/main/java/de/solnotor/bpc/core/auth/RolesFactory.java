/*
 * Maps role names to role objects: the names of the admin and user roles give the two shared
 * instances held in static fields, and any other name gives a new RoleImpl.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.BpcAdminRole;
import de.solnotor.bpc.api.auth.BpcUserRole;
import de.solnotor.bpc.api.auth.Role;

import java.util.Objects;

/**
 * Hands out roles by name; "bpcadmin" and "bpcuser" are their own classes.
 */
public class RolesFactory {

    private static final Role BPC_ADMIN_ROLE = new BpcAdminRole();
    private static final Role BPC_USER_ROLE = new BpcUserRole();

    private RolesFactory() {
    }

    public static Role getBpcAdminRole() {
        return BPC_ADMIN_ROLE;
    }

    public static Role getBpcUserRole() {
        return BPC_USER_ROLE;
    }

    /**
     * A name matching neither constant, null included, falls through to a new RoleImpl.
     */
    public static Role getRole(String name) {
        if (BpcAdminRole.NAME.equals(name)) {
            return BPC_ADMIN_ROLE;
        }
        if (BpcUserRole.NAME.equals(name)) {
            return BPC_USER_ROLE;
        }
        return new RoleImpl(name);
    }

    /**
     * A role that is only its name.
     */
    public static class RoleImpl extends NamedValue implements Role {

        public RoleImpl(String name) {
            super(name);
        }

        @Override
        public boolean equals(Object o) {
            // Any Role with the same name is equal, so a RoleImpl named like the admin role is
            // equal to the shared admin instance.
            return o instanceof Role && Objects.equals(getName(), ((Role) o).getName());
        }
    }
}

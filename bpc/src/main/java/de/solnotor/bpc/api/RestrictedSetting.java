package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.Role;

import java.util.Arrays;
import java.util.List;

/**
 * A setting whose value a setting control may only read or write for callers holding one of the
 * configured roles. Both role lists default to bpcadmin and bpcuser.
 */
public interface RestrictedSetting extends Setting {

    /**
     * Names of the settings fields that replace the default role lists below. The defaults come
     * from Arrays.asList, so they are fixed-size and add or remove throws.
     */
    String WRITEABLE_BY_ROLES_KEY = "_writeableByRoles";
    /**
     * Read-access counterpart of WRITEABLE_BY_ROLES_KEY.
     */
    String READABLE_BY_ROLES_KEY = "_readableByRoles";

    /**
     * The default roles that are allowed to write a setting value from a setting control.
     *
     * The roles allowed to write the value of a setting can be changed by using the
     * {@link #WRITEABLE_BY_ROLES_KEY} settings field.
     */
    List<String> DefaultWriteableByRoles = Arrays.asList("bpcadmin", "bpcuser");

    /**
     * The default roles that are allowed to read a setting value by a setting control.
     *
     * The roles allowed to read the value of a setting can be changed by using the
     * {@link #READABLE_BY_ROLES_KEY} settings field.
     */
    List<String> DefaultReadableByRoles = Arrays.asList("bpcadmin", "bpcuser");

    /**
     * Checks if a role of the given {@code roles} is in the list of writable by roles.
     *
     * The property can be modified by using the {@link #WRITEABLE_BY_ROLES_KEY} key. The default value is
     * {@link #DefaultWriteableByRoles}.
     *
     * @param roles The roles to look for.
     * @return Returns {@code true} if the given {@code roles} are allowed to write the setting.
     *
     * @see #isWriteableByRoles(java.util.List, de.solnotor.bpc.api.Module)
     */
    @Deprecated(since = "4.1.15", forRemoval = true)
    public boolean isWriteableByRoles(List<Role> roles);

    /**
     * Checks if a role of the given {@code roles} is allowed to write the setting of the given module.
     *
     * @see #isWriteableByRoles(java.util.List)
     */
    public boolean isWriteableByRoles(List<Role> roles, Module module);

    /**
     * Checks if a role of the given {@code roles} is in the list of readable by roles.
     *
     * The property can be modified by using the {@link #READABLE_BY_ROLES_KEY} key. The default value is
     * {@link #DefaultReadableByRoles}
     *
     * @param roles The roles to look for.
     * @return Returns {@code true} if the given {@code roles} are allowed to read the setting.
     */
    public boolean isReadableByRoles(List<Role> roles);

}

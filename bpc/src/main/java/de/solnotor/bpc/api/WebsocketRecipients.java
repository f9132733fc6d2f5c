/*
 * A mutable holder of three recipient sets; each starts empty and keeps insertion order as a
 * LinkedHashSet.
 */
package de.solnotor.bpc.api;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The recipients of a websocket message: users by login name, roles and organisations.
 */
public class WebsocketRecipients {

    private Set<String> users = new LinkedHashSet<>();
    private Set<String> roles = new LinkedHashSet<>();
    private Set<String> organizations = new LinkedHashSet<>();

    /**
     * Returns the live set, so a caller can add recipients to it directly.
     */
    public Set<String> getUsers() {
        return users;
    }

    /**
     * Stores the given set itself, not a copy, so later changes by the caller show here; null
     * replaces the empty default.
     */
    public void setUsers(Set<String> users) {
        this.users = users;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public Set<String> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(Set<String> organizations) {
        this.organizations = organizations;
    }
}

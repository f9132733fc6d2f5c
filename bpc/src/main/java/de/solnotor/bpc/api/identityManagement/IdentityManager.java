/*
 * Declares the user administration of one identity provider. Through it, callers list, create,
 * read, change and delete users, list the organisations, roles and rights it knows, and grant or
 * withdraw them per user. Users are addressed by id; organisations, roles and rights are addressed
 * by name in the grant and withdraw calls. Every method may fail with IdentityManagerException, so
 * callers handle that on each call.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;

import java.util.Collection;
import java.util.Set;

/**
 * The administration of the users of an identity provider.
 */
public interface IdentityManager {

    Collection<? extends User> getUsers() throws IdentityManagerException;

    void addUser(User user, String password) throws IdentityManagerException;

    /**
     * The user, or null when unknown.
     */
    User getUser(String userId) throws IdentityManagerException;

    void updateUser(User user) throws IdentityManagerException;

    /**
     * Changes only the password, since updateUser takes none.
     */
    void updateUserPassword(String userId, String password) throws IdentityManagerException;

    void deleteUser(String userId) throws IdentityManagerException;

    Collection<? extends Organisation> getOrganisations() throws IdentityManagerException;

    Collection<? extends Role> getRoles() throws IdentityManagerException;

    Collection<? extends Right> getRights() throws IdentityManagerException;

    void addOrganisation(String userId, String organisationName) throws IdentityManagerException;

    void deleteOrganisation(String userId, String organisationName) throws IdentityManagerException;

    void addRole(String userId, String roleName) throws IdentityManagerException;

    void deleteRole(String userId, String roleName) throws IdentityManagerException;

    void addRight(String userId, String rightName) throws IdentityManagerException;

    void deleteRight(String userId, String rightName) throws IdentityManagerException;

    /**
     * These give one user's assignments as sets, unlike the collections of everything the provider
     * knows.
     */
    Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException;

    Set<Role> getUserRoles(String userId) throws IdentityManagerException;

    Set<Right> getUserRights(String userId) throws IdentityManagerException;
}

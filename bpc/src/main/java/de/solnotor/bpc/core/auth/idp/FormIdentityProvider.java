/*
 * Serves as both the login provider and the user administration, and every access to the user
 * store goes through read, readAll or write. Each of these first calls ensureStore, which creates
 * the index and the first administrator once per instance. A user is one document keyed by the
 * user id, holding the profile values, the password hash and three lists of names; sessions and
 * the list queries are built from those lists through the organisation, role and right factories.
 * Failures of the store are logged and rethrown as IdentityManagerException by failure.
 */
package de.solnotor.bpc.core.auth.idp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserImpl;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * The identity provider of the login form, and its user administration: users with their
 * organisations, roles and rights are kept in the OpenSearch index <code>bpc-users</code>, their
 * passwords as salted PBKDF2 hashes. A user signs in with the form fields "username" (the user id),
 * "password" and, optionally, "tenant" (the organisation to be active). The first administrator
 * (framework properties <code>bpc.admin.username</code>, <code>bpc.admin.password</code>) is
 * created when the store has no such user.
 */
public class FormIdentityProvider implements IdentityProvider, IdentityManager {

    private static final Logger LOG = Logger.getLogger(FormIdentityProvider.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Used only for new hashes; matches takes the count from the stored value, so changing this
     * keeps existing hashes valid.
     */
    private static final int HASH_ITERATIONS = 65536;

    public static final String USERS_INDEX = "bpc-users";

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    /**
     * Becomes true once ensureStore has run, and is never reset, so later calls skip the index and
     * administrator checks.
     */
    private volatile boolean storeReady;

    public FormIdentityProvider(BpcServicesTracker<OpenSearchService> openSearchServiceTracker,
                                    BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker) {
        this.openSearchServiceTracker = openSearchServiceTracker;
        this.coreBundleConfigurationTracker = coreBundleConfigurationTracker;
    }

    // ---- identity provider ----

    @Override
    public UserSession requestUserSession(HttpUserSessionRequest request) throws IdentityProviderException, IdentityManagerException {
        // The form's "username" is the document id of the user, not the userName field.
        String userId = request.getFormParam("username");
        String password = request.getFormParam("password");
        // Returns null rather than failing when either field is missing; an empty password still
        // goes on to the hash check.
        if (StringUtil.isNullOrEmpty(userId) || password == null) {
            return null;
        }
        Map<String, Object> user = read(userId);
        // An unknown user and a wrong password end in the same exception and message.
        if (user == null || !matches(password, (String) user.get("passwordHash"))) {
            LOG.info("Login refused for '" + userId + "'");
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
        }
        return createSession(userId, user, request.getFormParam("tenant"));
    }

    @Override
    public UserSession updateSession(UserSession userSession, String tenantName) throws IdentityProviderException, IdentityManagerException {
        // Rereads the stored document, so changes to the user's lists since login show in the new
        // session.
        Map<String, Object> user = read(userSession.getLoginName());
        if (user == null) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
        }
        return createSession(userSession.getLoginName(), user, tenantName);
    }

    /**
     * The session with the tenant as the active organisation and the user's others inactive; all
     * of them active when no tenant is given.
     */
    private UserSession createSession(String userId, Map<String, Object> user, String tenant) throws IdentityProviderException {
        // A user with no stored organisations belongs to the default organisation.
        List<String> organisationNames = names(user, "organisations");
        if (organisationNames.isEmpty()) {
            organisationNames = List.of(OrganisationFactory.DEFAULT_ORGANISATION);
        }
        List<Organisation> active = new ArrayList<>();
        List<InactiveOrganisation> inactive = new ArrayList<>();
        // An empty tenant counts as no tenant.
        boolean hasTenant = tenant != null && !tenant.isEmpty();
        // With organisations [a, b], tenant b gives active [b] and inactive [a], tenant c is
        // refused, and no tenant gives active [a, b].
        if (hasTenant && !organisationNames.contains(tenant)) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
        }
        for (String name : organisationNames) {
            if (!hasTenant || name.equals(tenant)) {
                active.add(OrganisationFactory.getOrganisation(name));
            } else {
                inactive.add(OrganisationFactory.getInactiveOrganisation(name));
            }
        }
        // Role and right names map to objects in stored order; the admin and user role names give
        // the shared role instances.
        return new FormUserSession(userId, active, inactive, map(names(user, "roles"), RolesFactory::getRole),
                map(names(user, "rights"), RightFactory::getRight));
    }

    @Override
    public void logout(String sessionId) {
        // the form provider keeps no sessions of its own
    }

    @Override
    public boolean canUpdateUserPasswords() {
        return true;
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException, IdentityManagerException {
        // The old password must match before the two-argument overload rereads the user and stores
        // the new hash.
        Map<String, Object> user = read(userName);
        if (user == null || !matches(oldPassword, (String) user.get("passwordHash"))) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
        }
        updateUserPassword(userName, newPassword);
    }

    // ---- user administration ----

    @Override
    public Collection<? extends User> getUsers() throws IdentityManagerException {
        // Built from readAll, so at most 10000 users are returned.
        List<User> users = new ArrayList<>();
        for (Map<String, Object> user : readAll()) {
            users.add(toUser(user));
        }
        return users;
    }

    @Override
    public void addUser(User user, String password) throws IdentityManagerException {
        // A new user starts with a hashed password and three empty lists, and the user id becomes
        // the document id.
        if (read(user.getId()) != null) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "The user '" + user.getId() + "' exists already.");
        }
        Map<String, Object> document = fromUser(user);
        document.put("passwordHash", hash(password));
        document.put("organisations", new ArrayList<>());
        document.put("roles", new ArrayList<>());
        document.put("rights", new ArrayList<>());
        write(user.getId(), document);
    }

    @Override
    public User getUser(String userId) throws IdentityManagerException {
        Map<String, Object> user = read(userId);
        return user == null ? null : toUser(user);
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        // Only the profile keys are overwritten; the password hash and the lists of the stored
        // document are kept.
        Map<String, Object> document = existing(user.getId());
        document.putAll(fromUser(user));
        write(user.getId(), document);
    }

    @Override
    public void updateUserPassword(String userId, String password) throws IdentityManagerException {
        // Replaces only the hash; existing throws UserNotFoundException for an unknown id.
        Map<String, Object> document = existing(userId);
        document.put("passwordHash", hash(password));
        write(userId, document);
    }

    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        // Called for its check alone, so an unknown id gives UserNotFoundException instead of a
        // delete of nothing.
        existing(userId);
        try {
            getOpenSearchService().getClient().delete(new DeleteRequest(USERS_INDEX, userId)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (Exception ex) {
            throw failure(ex);
        }
    }

    @Override
    public Collection<? extends Organisation> getOrganisations() throws IdentityManagerException {
        // The distinct names over all users, sorted by the TreeSet in allNames.
        return map(allNames("organisations"), OrganisationFactory::getOrganisation);
    }

    @Override
    public Collection<? extends Role> getRoles() throws IdentityManagerException {
        return map(allNames("roles"), RolesFactory::getRole);
    }

    @Override
    public Collection<? extends Right> getRights() throws IdentityManagerException {
        return map(allNames("rights"), RightFactory::getRight);
    }

    @Override
    public void addOrganisation(String userId, String organisationName) throws IdentityManagerException {
        change(userId, "organisations", organisationName, true);
    }

    @Override
    public void deleteOrganisation(String userId, String organisationName) throws IdentityManagerException {
        change(userId, "organisations", organisationName, false);
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        change(userId, "roles", roleName, true);
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        change(userId, "roles", roleName, false);
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        change(userId, "rights", rightName, true);
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        change(userId, "rights", rightName, false);
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        // The LinkedHashSet keeps the stored order and drops names that give equal objects.
        return new LinkedHashSet<>(map(names(existing(userId), "organisations"), OrganisationFactory::getOrganisation));
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        return new LinkedHashSet<>(map(names(existing(userId), "roles"), RolesFactory::getRole));
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        return new LinkedHashSet<>(map(names(existing(userId), "rights"), RightFactory::getRight));
    }

    // ---- store ----

    private void change(String userId, String field, String name, boolean add) throws IdentityManagerException {
        // Adding a name already present or removing one that is absent leaves the list as it was,
        // but the document is still written.
        Map<String, Object> document = existing(userId);
        List<String> names = new ArrayList<>(names(document, field));
        if (add && !names.contains(name)) {
            names.add(name);
        } else if (!add) {
            // List.remove(Object) drops only the first occurrence of the name.
            names.remove(name);
        }
        document.put(field, names);
        write(userId, document);
    }

    private Map<String, Object> existing(String userId) throws IdentityManagerException {
        Map<String, Object> document = read(userId);
        if (document == null) {
            throw new UserNotFoundException(userId);
        }
        return document;
    }

    private Map<String, Object> read(String userId) throws IdentityManagerException {
        try {
            ensureStore();
            GetResponse response = getOpenSearchService().getClient().get(new GetRequest(USERS_INDEX, userId), RequestOptions.DEFAULT);
            // The source is copied into a LinkedHashMap so callers can put into it before writing
            // it back.
            return response.isExists() ? new LinkedHashMap<>(response.getSourceAsMap()) : null;
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw failure(ex);
        }
    }

    private List<Map<String, Object>> readAll() throws IdentityManagerException {
        try {
            ensureStore();
            List<Map<String, Object>> users = new ArrayList<>();
            for (SearchHit hit : getOpenSearchService().getClient().search(new SearchRequest(USERS_INDEX)
                    .source(new SearchSourceBuilder().size(10000)), RequestOptions.DEFAULT).getHits().getHits()) {
                users.add(hit.getSourceAsMap());
            }
            return users;
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw failure(ex);
        }
    }

    private void write(String userId, Map<String, Object> document) throws IdentityManagerException {
        try {
            ensureStore();
            // Indexing by id replaces the whole document, which is why callers read, change and
            // write the full map; the IMMEDIATE refresh makes the write visible to the next
            // search.
            getOpenSearchService().getClient().index(new IndexRequest(USERS_INDEX).id(userId).source(document)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (IdentityManagerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw failure(ex);
        }
    }

    /**
     * Creates the index and the first administrator when they are missing.
     */
    private synchronized void ensureStore() throws Exception {
        // Synchronized, so concurrent first calls create the index and the administrator only
        // once.
        if (storeReady) {
            return;
        }
        OpenSearchService openSearchService = getOpenSearchService();
        if (!openSearchService.getClient().indices().exists(new GetIndexRequest(USERS_INDEX), RequestOptions.DEFAULT)) {
            // With "dynamic" false only id and the three lists are indexed as keywords; other
            // fields stay in the stored source.
            openSearchService.getClient().indices().create(new CreateIndexRequest(USERS_INDEX)
                    .settings(Map.of("number_of_replicas", 0))
                    .mapping(Map.of("dynamic", false, "properties", Map.of("id", Map.of("type", "keyword"),
                            "organisations", Map.of("type", "keyword"), "roles", Map.of("type", "keyword"),
                            "rights", Map.of("type", "keyword")))), RequestOptions.DEFAULT);
        }
        CoreBundleConfiguration configuration = coreBundleConfigurationTracker.getService();
        String adminName = configuration.getSystemPropertyValueAsString("bpc.admin.username", null);
        String adminPassword = configuration.getSystemPropertyValueAsString("bpc.admin.password", null);
        // Set before read, addUser and addRole, which call ensureStore again in the same thread;
        // the monitor is reentrant, so without the flag set first these calls would recurse
        // without end.
        storeReady = true;
        // Nothing is created unless both properties are set, and an existing administrator keeps
        // its password even when the property changes.
        if (adminName != null && adminPassword != null && read(adminName) == null) {
            LOG.info("Creating the first administrator '" + adminName + "'");
            // The id, user name and display name are all the configured name; the other values are
            // empty strings.
            addUser(new UserImpl(adminName, adminName, adminName, "", "", ""), adminPassword);
            // The role is stored by the name of the shared admin role, so later sessions map it
            // back to that instance.
            addRole(adminName, RolesFactory.getBpcAdminRole().getName());
        }
    }

    private OpenSearchService getOpenSearchService() throws IdentityManagerException {
        try {
            return openSearchServiceTracker.getService();
        } catch (Exception ex) {
            throw failure(ex);
        }
    }

    /**
     * Logs and returns the exception rather than throwing it, so callers write throw failure(ex)
     * and the compiler sees that the branch ends.
     */
    private static IdentityManagerException failure(Exception ex) {
        LOG.log(Level.SEVERE, "The user store failed", ex);
        return new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "The user store failed: " + ex.getMessage());
    }

    private List<String> allNames(String field) throws IdentityManagerException {
        Set<String> names = new TreeSet<>();
        for (Map<String, Object> user : readAll()) {
            names.addAll(names(user, field));
        }
        return new ArrayList<>(names);
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Map<String, Object> document, String field) {
        Object names = document.get(field);
        // A field that is missing or not a list gives an empty list; a stored list is returned as
        // it is, so change copies it before modifying it.
        return names instanceof List ? (List<String>) names : List.of();
    }

    private static <T> List<T> map(List<String> names, Function<String, T> factory) {
        List<T> result = new ArrayList<>();
        names.forEach(name -> result.add(factory.apply(name)));
        return result;
    }

    private static User toUser(Map<String, Object> user) {
        // Each missing key becomes a null value in the user.
        return new UserImpl((String) user.get("id"), (String) user.get("userName"), (String) user.get("displayName"),
                (String) user.get("firstName"), (String) user.get("lastName"), (String) user.get("email"));
    }

    private static Map<String, Object> fromUser(User user) {
        // The user is first copied into a UserImpl so that any User implementation converts to the
        // same six keys.
        Map<String, Object> document = MAPPER.convertValue(new UserImpl(user.getId(), user.getUserName(), user.getDisplayName(),
                user.getFirstName(), user.getLastName(), user.getEmail()), new TypeReference<Map<String, Object>>() {});
        // The id key is set straight from the user; it is the field toUser reads back and the one
        // the index maps as a keyword.
        document.put("id", user.getId());
        return document;
    }

    /**
     * "pbkdf2$iterations$salt$hash", salt and hash in Base64.
     */
    static String hash(String password) {
        // A fresh 16-byte salt for each hash makes two hashes of the same password differ.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return "pbkdf2$" + HASH_ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, HASH_ITERATIONS));
    }

    static boolean matches(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        // The dollar sign is escaped because split takes a regular expression; Base64 has no
        // dollar sign, so a stored "pbkdf2$65536$salt$hash" splits into exactly four parts.
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !"pbkdf2".equals(parts[0])) {
            return false;
        }
        byte[] expected = Base64.getDecoder().decode(parts[3]);
        // The salt and iteration count come from the stored value, not from HASH_ITERATIONS.
        byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
        return java.security.MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            // A 256-bit key gives 32 bytes of hash, which Base64 encodes as 44 characters.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception ex) {
            throw new IllegalStateException("PBKDF2 is not available", ex);
        }
    }
}

/*
 * A JAX-RS resource under the "im" path that lets callers list, create, change and delete users
 * and the organisations, roles and rights attached to them, passing each request to the
 * IdentityManager that the core module exposes through the ModuleManager service. onStartup must
 * run before any request is served, because it creates the service trackers that every lookup goes
 * through; onShutdown stops them again. Each handler checks its input, calls the identity manager
 * and, for changes, writes an audit entry once that call has returned. Any exception is turned
 * into an ErrorResponse. Single-user reads assemble a UserResponse that merges defaults and
 * identity provider mappings into the stored data.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.IdentityProviderMappings;
import de.solnotor.bpc.core.auth.IdentityProviderMappingsApplyer;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.PasswordValidatorImpl;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

/**
 * Um Users, Organizations, Roles und Rights zu ändern.
 */
@Path("im")
public class IdentityManagementEndpoint {

    /**
     * Shared by all instances; handlers log their own name and often the user id at INFO, while
     * the provider and manager lookups log at FINEST.
     */
    private static final Logger LOG = Logger.getLogger(IdentityManagementEndpoint.class.getName());

    private static final String APPLICATION_JSON_UTF8 = MediaType.APPLICATION_JSON + "; charset=UTF-8";

    /**
     * Kept only so that onStartup can build the service trackers from it; nothing else in this
     * class reads it.
     */
    private final BundleContext bundleContext;

    /**
     * Both trackers stay null until onStartup assigns them. A handler that runs earlier fails with
     * a NullPointerException inside its try block, so the client gets an error response rather
     * than a result. The error response tracker is passed to every ErrorResponse so it can render
     * the failure.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only stores the context and logs it; the trackers are created later in onStartup, so a
     * freshly built instance cannot yet serve requests.
     */
    public IdentityManagementEndpoint(BundleContext bundleContext) {
        LOG.info("IdentityManagementEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Builds the ModuleManager and ErrorResponseService trackers from the stored bundle context.
     * Every identity lookup goes through getCoreModule, which needs the ModuleManager tracker, so
     * this must be called before the endpoint receives traffic. Calling it twice replaces the
     * trackers with new ones.
     */
    public void onStartup() {
        LOG.info("onStartup");
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Hands this endpoint instance to BpcServicesTracker.stopAll, which is the only teardown this
     * class performs for the trackers created in onStartup.
     */
    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Asks the tracked ModuleManager for the module registered under the id "_core" and casts it
     * to CoreModule. A missing ModuleManager surfaces as ServiceNotFoundException, and an unknown
     * id as ModuleNotFoundException; callers translate both into their own exception types.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * Returns null whenever the current identity provider does not implement
     * IdentityProviderWithUnsupportedOperationsFallbackHandler. The organisation, role and right
     * list endpoints use that null to choose between plain delegation and merging manually mapped
     * entries. Failures of getIdentityProvider are not caught here.
     */
    private UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() throws IdentityProviderException {
        LOG.log(Level.FINEST, "getUnsupportedIdentityProviderOperationsFallbackHandler");
        final IdentityProvider idp = getIdentityProvider();
        if (idp instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
            return ((IdentityProviderWithUnsupportedOperationsFallbackHandler) idp).getUnsupportedIdentityProviderOperationsFallbackHandler();
        }
        return null;
    }

    /**
     * Turns the two checked lookup failures into IdentityProviderException with the IM_EXCEPTION
     * code, and a null provider into IDENTITY_PROVIDER_NOT_FOUND, so a caller receives a non-null
     * provider or this single exception type.
     */
    private IdentityProvider getIdentityProvider() throws IdentityProviderException {
        LOG.log(Level.FINEST, "getIdentityProvider");
        try {
            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
            }
            return identityProvider;
        } catch (ModuleNotFoundException e) {
            throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
        } catch (ServiceNotFoundException e) {
            throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
        }
    }

    /**
     * Same pattern as getIdentityProvider, but for the identity manager: a null manager yields
     * IM_NOT_FOUND and lookup failures yield IM_EXCEPTION. Every handler calls it per request, so
     * no manager reference is cached between calls.
     */
    private IdentityManager getIdentityManager() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getIdentityManager");
        try {
            IdentityManager identityManager = getCoreModule().getIdentityManager();
            if (identityManager == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_NOT_FOUND, "No identity manager found");
            }
            return identityManager;
        } catch (ModuleNotFoundException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
        } catch (ServiceNotFoundException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
        }
    }

    /**
     * Prüft, ob das angegebene Passwort den Anforderungen entspricht.
     *
     * @param password Das Passwort, das geprüft werden soll.
     * @return true, das Passwort dem Sicherheitsniveau entspricht. false, wenn das Passwort nicht dem Sicherheitsniveau entspricht oder ein Fehler auftritt.
     */
    private boolean isValidPassword(final String password) {
        // We do not log the password.
        LOG.info("isValidPassword password=...");
        try {
            // A validator is built on every call from the identity provider configuration that is
            // current at that moment, so a changed configuration applies to the next password
            // check without a restart.
            PasswordValidator passwordValidator = new PasswordValidatorImpl(getCoreModule().getCurrentIdentityProviderConfiguration());
            return passwordValidator.isValid(password);
        } catch (Exception ex) {
            // Any failure, including a failed core module lookup, is logged and treated as an
            // invalid password. The calling endpoint then reports "does not meet the requirements"
            // and does not create the user or change the password.
            LOG.log(Level.SEVERE, "Failed to check the given password.", ex);
            return false;
        }
    }

    /**
     * Returns the identity manager's user list as it comes back, without the default organisation,
     * default role or mapping enrichment that getUserResponse applies to single users.
     */
    @GET
    @Path("/users")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_READ", role = "IDENTITY_MANAGER_ADMIN")
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getUsers(@Context HttpHeaders hh) {
        LOG.info("getUsers");
        try {
            return Response
                    .ok(getIdentityManager().getUsers())
                    .build();
        } catch (Exception ex) {
            // The same conversion closes every handler: the caught exception, the language taken
            // from the request headers and the error response tracker go into ErrorResponse, whose
            // build result becomes the HTTP response.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Creates a user from a JSON object with the keys id, password, firstName, lastName and email.
     * The id and a password that passes isValidPassword are required; the name parts and email are
     * optional.
     */
    @POST
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_ADD", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory password not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUser(Map<String, Object> jsonMap, @Context UserSession userSession,
                            @Context HttpHeaders hh) {
        LOG.info("addUser");
        try {
            // The casts assume string values. A number or another JSON type under any of these
            // keys throws a ClassCastException, which the outer catch turns into an error response
            // before anything is created.
            final String userId = (String) jsonMap.get("id");
            final String password = (String) jsonMap.get("password");
            // getOrDefault supplies "" only when the key is absent from the map, so a request
            // without firstName and lastName yields empty name parts.
            final String firstName = (String) jsonMap.getOrDefault("firstName", "");
            final String lastName = (String) jsonMap.getOrDefault("lastName", "");
            final String email = (String) jsonMap.getOrDefault("email", "");

            // The id check runs before the password check, so a request missing both reports the
            // missing id.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            // The password is validated before the User object is built or the identity manager is
            // looked up, so a rejected password leaves no partial user behind.
            if (!isValidPassword(password)) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User password does not meet the requirements");
            }

            // The combined name is passed twice. Example: firstName "Anna" and lastName "Berg"
            // give "Anna Berg"; with both keys absent it is a single space, " ".
            final User user = UserFactory.getUser(userId, firstName + " " + lastName, firstName + " " + lastName, firstName, lastName, email);
            // The plain password goes to the identity manager together with the user; it is not
            // logged here and not put into the audit entry.
            getIdentityManager().addUser(user, password);
            // Reached only if addUser returned normally. The old-value argument is null because no
            // previous user exists, and the new value is the created user.
            UserAuditLog.info(userSession, "addUser", "New user added", null, user);
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Replaces the name and email of the user named in the path with the values in the JSON body.
     * Keys missing from the body become empty strings, so fields the caller omits are cleared
     * rather than kept.
     */
    @PUT
    @Path("/users/{userId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response updateUser(
            @PathParam("userId") String userId, Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("updateUser");
        try {
            // Same defaulting as in addUser: an absent key yields "", and a value that is not a
            // string fails the cast and ends in an error response.
            final String firstName = (String) jsonMap.getOrDefault("firstName", "");
            final String lastName = (String) jsonMap.getOrDefault("lastName", "");
            final String email = (String) jsonMap.getOrDefault("email", "");

            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            // The previous state is read first, for the audit entry only. If that read fails, the
            // failure is logged and oldUser stays null, and the update still goes ahead.
            User oldUser = null;
            try {
                oldUser = getIdentityManager().getUser(userId);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to get the old user data (" + userId + ") for audit logging.", ex);
            }

            // The replacement user carries only the id from the path plus the body fields, built
            // the same way as in addUser.
            final User user = UserFactory.getUser(userId, firstName + " " + lastName, firstName + " " + lastName, firstName, lastName, email);
            getIdentityManager().updateUser(user);
            // Gets the earlier snapshot, which may be null, and the new user, so the audit log can
            // record both states.
            UserAuditLog.info(userSession, "updateUser", "User '" + userId + "' updated", oldUser, user);
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Sets a new password taken from the form field "password" for the user in the path. It runs
     * the same isValidPassword check as user creation, so a failing validator also blocks the
     * change.
     */
    @PATCH
    @Path("/users/{userId}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory user password not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response updateUserPassword(
            @PathParam("userId") String userId, @FormParam("password") String newPassword, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("updateUserPassword");
        try {
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            // Validation happens before the identity manager lookup, so an invalid password never
            // reaches the manager.
            if (!isValidPassword(newPassword)) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Password does not meet the requirements");
            }

            getIdentityManager().updateUserPassword(userId, newPassword);
            // The audit text names only the user id; the new password is not recorded.
            UserAuditLog.info(userSession, "updateUserPassword", "Password of user '" + userId + "' changed.");
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Deletes the user named in the path by delegating to the identity manager; the audit entry is
     * written only after deleteUser returns without throwing.
     */
    @DELETE
    @Path("/users/{userId}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response deleteUser(
            @PathParam("userId") String userId, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("deleteUser userId=" + userId);
        try {
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            getIdentityManager().deleteUser(userId);
            UserAuditLog.info(userSession, "deleteUser", "User '" + userId + "' deleted");
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /** Das {@link BpcUserSessionRequired} ermöglich das alle bei der Rollenverwaltungen asuwählen. */
    @GET
    @Path("/organisations")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getOrganisations(@Context HttpHeaders hh) {
        LOG.info("getOrganisations");
        try {
            // A HashSet collects the result so that an organisation that is both manually mapped
            // and reported by the identity manager appears once, under the set's equality.
            final Set<Organisation> organisations = new HashSet<>();

            // A non-null handler means the current identity provider supplies manually configured
            // organisations from its mappings. These are added first, so they are already present
            // if the identity manager call fails.
            final UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
            if (handler != null) {
                organisations.addAll(handler.getManuallySetOrganisationsFromIdpMappings());
                try {
                    organisations.addAll(getIdentityManager().getOrganisations());
                } catch (Exception ex) {
                    // Only the handler decides whether the exception counts as an unsupported
                    // operation. Anything else is rethrown, even when mapped organisations are
                    // already in the set.
                    if (!handler.isUnsupportedOperationException(ex)) {
                        throw ex;
                    }
                    // An unsupported operation is tolerated only if the mappings supplied
                    // something. Example: mappings give {Sales} and the manager throws an
                    // unsupported-operation exception, so the response is {Sales}; with no
                    // mappings the exception is rethrown and the client gets an error response.
                    if (organisations.isEmpty()) {
                        throw ex;
                    }
                }
            } else {
                // Without a fallback handler, the manager's organisations are the whole result and
                // any failure propagates to the outer catch.
                organisations.addAll(getIdentityManager().getOrganisations());
            }

            return Response.ok(organisations).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /** Das {@link BpcUserSessionRequired} ermöglich das alle bei der Rollenverwaltungen asuwählen. */
    @GET
    @Path("/roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getRoles(@Context HttpHeaders hh) {
        LOG.info("getRoles");
        try {
            final Set<Role> roles = new HashSet<>();

            // Follows the same merge as getOrganisations: roles manually set in the identity
            // provider mappings come first, and a manager failure is swallowed only if the handler
            // marks it unsupported and the set is not empty.
            final UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
            if (handler != null) {
                roles.addAll(handler.getManuallySetRolesFromIdpMappings());
                try {
                    roles.addAll(getIdentityManager().getRoles());
                } catch (Exception ex) {
                    if (!handler.isUnsupportedOperationException(ex)) {
                        throw ex;
                    }
                    // Example: mappings supply {Editor} and getRoles is unsupported, so {Editor}
                    // is returned; mappings supply nothing, so the unsupported exception reaches
                    // the error response.
                    if (roles.isEmpty()) {
                        throw ex;
                    }
                }
            } else {
                roles.addAll(getIdentityManager().getRoles());
            }

            return Response.ok(roles).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /** Das {@link BpcUserSessionRequired} ermöglich das alle bei der Rollenverwaltungen asuwählen. */
    @GET
    @Path("/rights")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getRights(@Context HttpHeaders hh) {
        LOG.info("getRights");
        try {
            final Set<Right> rights = new HashSet<>();

            // Rights go through the same fallback path as organisations and roles, using the
            // rights manually set in the identity provider mappings.
            final UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
            if (handler != null) {
                rights.addAll(handler.getManuallySetRightsFromIdpMappings());
                try {
                    rights.addAll(getIdentityManager().getRights());
                } catch (Exception ex) {
                    if (!handler.isUnsupportedOperationException(ex)) {
                        throw ex;
                    }
                    // With the manager unable to list rights, the rights from the mappings are the
                    // answer; an empty set at this point means there is nothing to show, so the
                    // exception is rethrown.
                    if (rights.isEmpty()) {
                        throw ex;
                    }
                }
            } else {
                rights.addAll(getIdentityManager().getRights());
            }
            return Response.ok(rights).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Returns the organisations of the enriched user view, so a user with no stored organisation
     * still gets the default one, plus any organisation added by the identity provider mappings.
     */
    @GET
    @Path("/users/{userId}/organisations")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ORGANISATIONS_READ", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "User does not exist"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getUserOrganisations(@PathParam("userId") String userId, @Context HttpHeaders hh) {
        LOG.info("getUserOrganisations userId:" + userId);
        try {
            // The user is resolved through getUserResponse, so an unknown user raises
            // UserNotFoundException, which becomes an error response.
            return Response.ok(getUserResponse(userId).getOrganisations()).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Adds the organisation whose name is under the "id" key of the JSON body to the user in the
     * path. Both values are required before the identity manager is contacted.
     */
    @POST
    @Path("/users/{userId}/organisations")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory organisation not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserOrganisation(
            @PathParam("userId") String userId, Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("addUserOrganisation");
        try {
            // The organisation is identified by the body's "id" value, which is passed on to the
            // identity manager as the organisation name.
            final String organisationName = (String) jsonMap.get("id");

            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            if (organisationName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "organisationName missing");
            }

            // Existence of the user or the organisation is not checked here; any such rejection
            // has to come from the identity manager as an exception.
            getIdentityManager().addOrganisation(userId, organisationName);
            UserAuditLog.info(userSession, "addUserOrganisation", "Organisation '" + organisationName + "' added to user '" + userId + "'.");
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Removes one organisation from a user, with both taken from the path. The null checks run
     * before the identity manager is looked up.
     */
    @DELETE
    @Path("/users/{userId}/organisations/{organisationName}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory organisation not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response deleteUserOrganisation(@PathParam("userId") String userId,
                                           @PathParam("organisationName") String organisationName,
                                           @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("deleteUserOrganisation");
        try {
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            if (organisationName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "organisationName missing");
            }

            // The audit entry that follows is written only if this call returns normally.
            getIdentityManager().deleteOrganisation(userId, organisationName);
            UserAuditLog.info(userSession, "deleteUserOrganisation", "Organisation '" + organisationName + "' deleted from user '" + userId + "'.");
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Lists the user's roles from the enriched view, which always contains the BPC user role that
     * getUserResponse adds, whatever the identity manager stores.
     */
    @GET
    @Path("/users/{userId}/roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ROLES_READ", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "User does not exist"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getUserRoles(@PathParam("userId") String userId, @Context HttpHeaders hh) {
        LOG.info("getUserRoles userId:" + userId);
        try {
            // A failure to read stored roles is absorbed inside getUserResponse, so in that case
            // this still returns 200 with the added role and any mapped roles.
            return Response.ok(getUserResponse(userId).getRoles()).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Adds the role named under the body's "id" key to the user in the path, in the same way that
     * organisations are added.
     */
    @POST
    @Path("/users/{userId}/roles")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory role not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserRole(@PathParam("userId") String userId, Map<String, Object> jsonMap,
                                @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("addUserRole");
        try {
            final String roleName = (String) jsonMap.get("id");

            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            if (roleName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "roleName missing");
            }

            // The role name goes to the identity manager unchanged; the audit text records both
            // the role and the user.
            getIdentityManager().addRole(userId, roleName);
            UserAuditLog.info(userSession, "addUserRole", "Role '" + roleName + "' added to user '" + userId + "'.");
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Removes the role named in the path from the user. Both identifiers come from path
     * parameters, and the request body is not read even though a JSON body is declared.
     */
    @DELETE
    @Path("/users/{userId}/roles/{roleName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory role not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response deleteUserRole(
            @PathParam("userId") String userId, @PathParam("roleName") String roleName,
            @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("deleteUserRole");
        try {
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            if (roleName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "roleName missing");
            }

            // Delegates the removal. Any exception from the manager skips the audit entry and
            // becomes an error response.
            getIdentityManager().deleteRole(userId, roleName);
            UserAuditLog.info(userSession, "deleteUserRole", "Role '" + roleName + "' deleted from user '" + userId + "'.");
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Lists the user's rights from the enriched view. Unlike organisations and roles, no default
     * right is added, so a user without stored or mapped rights yields an empty set.
     */
    @GET
    @Path("/users/{userId}/rights")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_RIGHTS_READ", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "User does not exist"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getUserRights(@PathParam("userId") String userId, @Context HttpHeaders hh) {
        LOG.info("getUserRights userId:" + userId);
        try {
            // Uses the full getUserResponse build, including the organisation and role lookups,
            // although only the rights are returned.
            return Response.ok(getUserResponse(userId).getRights()).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Adds the right named under the body's "id" key to the user in the path.
     */
    @POST
    @Path("/users/{userId}/rights")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory right not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserRight(@PathParam("userId") String userId, Map<String, Object> jsonMap,
                                 @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("addUserRight userId=" + userId);
        try {
            final String rightName = (String) jsonMap.get("id");

            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            if (rightName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "rightName missing");
            }

            getIdentityManager().addRight(userId, rightName);
            UserAuditLog.info(userSession, "addUserRight", "Right '" + rightName + "' added to user '" + userId + "'.");
            return Response.ok().build();
        } catch (Exception ex) {
            // Unlike the other handlers, this one also writes the failure to the log at SEVERE
            // before turning it into an error response.
            LOG.log(Level.SEVERE, "Failed to add user right.", ex);
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Removes the right named in the path from the user, using the same check-then-delegate order
     * as the role and organisation deletions.
     */
    @DELETE
    @Path("/users/{userId}/rights/{rightName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Mandatory user id not given"),
            @ApiResponse(responseCode = "500", description = "Mandatory right not given"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response deleteUserRight(
            @PathParam("userId") String userId, @PathParam("rightName") String rightName,
            @Context UserSession userSession, @Context HttpHeaders hh) {
        LOG.info("deleteUserRight");
        try {
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            if (rightName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "rightName missing");
            }

            // The audit entry below is reached only when deleteRight returns normally.
            getIdentityManager().deleteRight(userId, rightName);
            UserAuditLog.info(userSession, "deleteUserRight", "Right '" + rightName + "' deleted from user '" + userId + "'.");
            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Returns the whole enriched UserResponse: the stored base fields together with the merged
     * organisations, roles and rights.
     */
    @GET
    @Path("/users/{userId}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_READ", role = "IDENTITY_MANAGER_ADMIN")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "User does not exist"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response getUser(@PathParam("userId") String userId, @Context HttpHeaders hh) {
        LOG.info("getUser userId:" + userId);
        try {
            return Response
                    .ok(getUserResponse(userId))
                    .build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Builds the full view of one user: base data from the identity manager plus organisations,
     * roles and rights, with defaults and identity provider mappings applied. It throws only when
     * the identity manager cannot be obtained or the user does not exist; every other lookup
     * failure is logged and absorbed.
     */
    private UserResponse getUserResponse(String userId) throws IdentityManagerException {
        LOG.info("getUserResponse userId:" + userId);
        // The manager is looked up once and reused for all four reads below. Failures of this
        // lookup and of getUser are not caught, so they propagate to the calling endpoint.
        final IdentityManager identityManager = getIdentityManager();
        final User user = identityManager.getUser(userId);
        if (user == null) {
            // A null user is turned into UserNotFoundException, so the per-user endpoints fail for
            // unknown ids instead of returning an empty view.
            throw new UserNotFoundException(userId);
        }
        final Set<Organisation> userOrganisations = new HashSet<>();
        // Any failure while reading the user's organisations is logged and absorbed, even an
        // Error, and a null result counts as none. In both cases the set simply stays empty here.
        try {
            final Set<Organisation> fetchedOrganisations = identityManager.getUserOrganisations(userId);
            if (fetchedOrganisations != null) {
                userOrganisations.addAll(fetchedOrganisations);
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Failed to read the organisations of the user " + userId, t);
        }
        // The default organisation is added only when nothing was read, either because the user
        // has none or because the read failed or returned null.
        if (userOrganisations.isEmpty()) {
            userOrganisations.add(OrganisationFactory.getDefaultOrganisation());
        }
        final Set<Role> userRoles = new HashSet<>();
        try {
            final Set<Role> fetchedRoles = identityManager.getUserRoles(userId);
            if (fetchedRoles != null) {
                userRoles.addAll(fetchedRoles);
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Failed to read the roles of the user " + userId, t);
        }
        // The BPC user role is added unconditionally, after the stored roles, so even a failed
        // role read leaves a set with one entry.
        userRoles.add(RolesFactory.getBpcUserRole());
        final Set<Right> userRights = new HashSet<>();
        // Rights get the same absorb-and-log handling as organisations and roles, but there is no
        // default right to fall back on.
        try {
            final Set<Right> fetchedRights = identityManager.getUserRights(userId);
            if (fetchedRights != null) {
                userRights.addAll(fetchedRights);
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Failed to read the rights of the user " + userId, t);
        }
        // Mappings are applied after the defaults have been added, so they work on sets that
        // already contain the default organisation, where one was added, and the BPC user role.
        // Any failure here is logged and the unmapped sets are returned.
        try {
            final IdentityProviderConfiguration idpConfiguration = getCoreModule().getCurrentIdentityProviderConfiguration();
            if (idpConfiguration != null) {
                final IdentityProviderMappings identityProviderMappings = idpConfiguration.getIdentityProviderMappings();
                if (identityProviderMappings != null) {
                    final IdentityProviderMappingsApplyer identityProviderMappingsApplyer
                            = new IdentityProviderMappingsApplyer(userOrganisations, userRoles, userRights);
                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to apply the identity provider mappings.", ex);
        }
        // The sets are passed without copying; the three list getters of the result return these
        // very instances.
        return new UserResponse(user, userOrganisations, userRoles, userRights);
    }

    /**
     * A User view that pairs the stored user with the organisations, roles and rights assembled in
     * getUserResponse. The six base getters forward to the wrapped user, while the three set
     * getters exist only on this type.
     */
    private static class UserResponse implements User {

        /**
         * The wrapped user is checked for null in getUserResponse before construction, so the
         * forwarding getters can call it directly.
         */
        private final User user;
        private final Set<Organisation> organisations;
        private final Set<Role> roles;
        private final Set<Right> rights;

        /**
         * Stores the references as given; the constructor neither copies the sets nor checks them
         * for null.
         */
        public UserResponse(User user, Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
            this.user = user;
            this.organisations = organisations;
            this.roles = roles;
            this.rights = rights;
        }

        /**
         * Each base getter returns whatever the wrapped user returns for that field, unchanged.
         */
        @Override
        public String getId() {
            return user.getId();
        }

        @Override
        public String getUserName() {
            return user.getUserName();
        }

        @Override
        public String getDisplayName() {
            return user.getDisplayName();
        }

        @Override
        public String getFirstName() {
            return user.getFirstName();
        }

        @Override
        public String getLastName() {
            return user.getLastName();
        }

        @Override
        public String getEmail() {
            return user.getEmail();
        }

        /**
         * These set getters are what the per-user organisation, role and right endpoints return,
         * giving them the enriched data rather than the raw identity manager results.
         */
        public Set<Organisation> getOrganisations() {
            return this.organisations;
        }

        public Set<Role> getRoles() {
            return this.roles;
        }

        public Set<Right> getRights() {
            return this.rights;
        }
    }
}

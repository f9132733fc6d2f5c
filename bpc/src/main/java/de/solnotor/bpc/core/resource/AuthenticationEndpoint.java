/*
 * Serves a JAX-RS resource under "authentication" that checks, creates, updates and ends user
 * sessions. It also lets admins remove sessions, changes a user's language, changes or resets
 * passwords (locally or by forwarding), impersonates users and looks up user info by access token.
 * Every collaborator is fetched per request through service trackers that onStartup creates, so
 * onStartup must run before any request is served and onShutdown releases them. Session check and
 * login both go through getUserSession, which reuses a cached session from the
 * ClientSessionManager or asks the identity provider for a new one, then enforces the concurrent
 * user limit and the access role check and sets the session cookie. Each endpoint catches its own
 * failures and turns them into error responses whose language comes from the request headers.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.PasswordValidatorImpl;
import de.solnotor.bpc.core.auth.UserIdentification;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.oidc.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.jaxrs.ApiResponse;
import de.solnotor.bpc.jaxrs.ApiResponses;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.osgi.framework.BundleContext;

@Path("authentication")
public class AuthenticationEndpoint {

	private final static Logger LOG = Logger.getLogger(AuthenticationEndpoint.class.getName());
	/**
	 * Separate logger that receives only failed authentications where the request carried a
	 * "username" form parameter, so those events can be routed apart from the general log.
	 */
	private final static Logger AUTHENTICATION_LOGGER = Logger.getLogger("authentication");
	private final BundleContext bundleContext;
	/**
	 * The trackers stay null until onStartup assigns them, so an endpoint invoked before that
	 * would fail with a NullPointerException, which its catch block turns into an error response.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
	private BpcServicesTracker<LicenseService> licenseServiceTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	/**
	 * Only stores the bundle context; no services are looked up here, because the trackers are
	 * created in onStartup.
	 */
	public AuthenticationEndpoint(BundleContext bundleContext) {
		LOG.info("AuthenticationEndpoint bundleContext=" + bundleContext);
		this.bundleContext = bundleContext;
	}

	public void onStartup() {
		LOG.info("onStartup");
		moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
		coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
		clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
		licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	public void onShutdown() {
		LOG.info("onShutdown");
		// Passes this endpoint to BpcServicesTracker.stopAll so the trackers created in onStartup
		// are stopped together.
		BpcServicesTracker.stopAll(this);
	}

	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return getCoreModule(moduleManagerTracker);
	}

	/**
	 * Static so that the static setting helpers below can reach the core module with only a
	 * tracker. The cast assumes the module registered under "_core" is a CoreModule; any other
	 * type throws ClassCastException.
	 */
	private static CoreModule getCoreModule(BpcServicesTracker<ModuleManager> moduleManagerTracker) throws ServiceNotFoundException, ModuleNotFoundException {
		return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
	}


	@Produces(MediaType.APPLICATION_JSON)
	@GET @BpcEndpoint(skipIpPinningCheck = true)
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "OK"),
		@ApiResponse(responseCode = "401", description = "Unauthorized")
	})
	public Response checkSession(@Context HttpHeaders hh, @Context HttpServletRequest req) {
		LOG.finest("checkSession");
		try {
			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			// A missing provider is turned into an IdentityProviderException so the shared catch
			// block reports it like any other failure.
			if (identityProvider == null) {
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
			}
			return getUserSession(hh, req, identityProvider, null);

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Check session failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@DELETE @BpcEndpoint
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "OK when no user flow identity provider is in use"),
		@ApiResponse(responseCode = "205", description = "OK when a user flow identity provider is in use")
	})
	public Response destroySession(@Context HttpHeaders hh, @Context HttpServletRequest req) {
		LOG.info("destroySession");
		try {
			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			UserSession userSession = clientSessionManager.getUserSession(hh);
			// When no session is cached for the headers, sessionId stays null; the audit entry and
			// the removal are skipped, but the logout response is still built.
			String sessionId = userSession == null ? null : userSession.getSessionId();
			UserIdentification userIdentification = new UserIdentification(req, coreBundleConfiguration.getIpPinningCheckHttpHeaderName());

			if (userSession != null) {
				UserAuditLog.info(userSession, "logout", userIdentification.toString());
			}

			// User-flow providers answer 205 with the provider's logout URI in the Location
			// header, while all others answer 200. The two branches also pass a different boolean
			// to removeSession (false here, true below).
			if (identityProvider instanceof UserFlowIdentityProvider) {
				UserFlowIdentityProvider userFlowIdentityProvider = (UserFlowIdentityProvider) identityProvider;
				// The logout URI is built from the session before the session is removed.
				// userSession may be null at this point and is passed through as is.
				URI logoutUri = userFlowIdentityProvider.createLogoutURI(userSession, req);
				LOG.log(Level.FINEST, "logoutUri = " + logoutUri);
				if (sessionId != null) {
					clientSessionManager.removeSession(sessionId, false, identityProvider);
				}

				return Response.status(Response.Status.RESET_CONTENT).cookie(CookiesList.add(createDeleteCookie()).asArray()).location(logoutUri).build();
			} else {
				if (sessionId != null) {
					clientSessionManager.removeSession(sessionId, true, identityProvider);
				}

				return Response.ok().cookie(CookiesList.add(createDeleteCookie()).asArray()).build();
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Destroying session failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@DELETE
	@Path("/sessions/all")
	@BpcRoleOrRightRequired(role = "USER_ADMIN", right = "USER_DELETE_SESSIONS", message = "Not allowed to delete all sessions")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	public Response deleteAllSessions(@Context HttpHeaders hh, @Context HttpServletRequest req) {
		LOG.info("deleteAllSessions");
		try {
			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();

			// removeAllSessions runs only when at least one session exists; with zero sessions the
			// endpoint just answers 200.
			if (clientSessionManager.getSessionCount() > 0) {
				clientSessionManager.removeAllSessions(true);
			}

			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Deleting all sessions failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@DELETE
	@Path("/sessions/{sessionId}")
	@BpcRoleOrRightRequired(role = "USER_ADMIN", right = "USER_DELETE_SESSIONS", message = "Not allowed to delete sessions")
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	public Response deleteSession(@PathParam("sessionId") String nonHijackableSessionId, @Context HttpHeaders hh, @Context HttpServletRequest req) {
		LOG.info("deleteSession sessionId=...");
		try {
			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			String sessionId = clientSessionManager.getSessionIdFromNonHijackableSessionId(nonHijackableSessionId);

			if (sessionId != null && clientSessionManager.existsSession(sessionId)) {
				clientSessionManager.removeSession(sessionId, true, identityProvider);
			}

			return Response.ok().build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Deleting session failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcEndpoint(skipIpPinningCheck = true)
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	public Response login(MultivaluedMap<String, String> formParams, @Context HttpHeaders hh, @Context HttpServletRequest req) {
		LOG.info("login");
		try {
			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			if (identityProvider == null) {
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
			}
			if (identityProvider instanceof UserFlowIdentityProvider) {
				throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED, "CORE_ERROR_IDENTITY_PROVIDER_FORM_BASED_LOGIN_NOT_SUPPORTED");
			}
			// The form parameters reach the identity provider inside an HttpUserSessionRequest
			// that getUserSession builds, and they are also read again there to log failed
			// attempts.
			return getUserSession(hh, req, identityProvider, formParams);

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Login failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	public Response update(
		@FormParam("tenantname") String tenantname,
		@Context HttpHeaders hh
	) {
		LOG.info("update");
		try {
			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			if (identityProvider == null) {
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
			}
			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			UserSession userSession = clientSessionManager.getUserSession(hh);
			// The old session is removed before the new one is null-checked. If updateSession
			// returns null, the caller is left without any session and receives an unauthorized
			// error.
			userSession = identityProvider.updateSession(userSession, tenantname);
			String sessionId = clientSessionManager.getSessionId(hh);
			if (sessionId != null) {
				clientSessionManager.removeSession(sessionId, false, identityProvider);
			}
			if (userSession == null) {
				throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_CLIENT_SESSION_MISSING");
			}
			// The new session is registered under its own id, which may differ from the removed
			// one, and the returned cookie points to that id.
			clientSessionManager.addSession(userSession.getSessionId(), userSession);
			return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession)).asArray()).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "User session update failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@PUT
	@Path("/language/{lang}")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcEndpoint
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	public Response setUserLanguage(@PathParam("lang") String lang, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("setUserLanguage lang=" + lang);
		try {
			if (userSession != null) {
				if (lang != null) {
					String currentLocale = (String) userSession.getCustomData().get("locale");
					if (!lang.equalsIgnoreCase(currentLocale)) {
						// An impersonated session may not change the language; this returns an
						// error directly instead of throwing, so the catch block's logging is
						// bypassed.
						if (userSession.hasImpersonator()) {
							return ErrorResponse.forException(new IdentityProviderException(
								CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
								"CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_LANGUAGE_AS_IMPERSONATOR"
							)).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
						} else {
							// The locale is always written to the session's custom data first;
							// only a KeycloakIdentityProvider also receives the new language for
							// the login name.
							userSession.getCustomData().put("locale", lang);
							IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
							if (identityProvider instanceof KeycloakIdentityProvider) {
								((KeycloakIdentityProvider) identityProvider).updateUserLanguage(userSession.getLoginName(), lang);
							}
						}
					}
				}
			}

			return Response.ok().build();
		} catch (Exception ex) {
			// SystemException failures also log their asMap() content next to the stack trace.
			if (ex instanceof SystemException) {
				LOG.log(Level.SEVERE, "Updating user language failed: " + ((SystemException)ex).asMap(), ex);
			} else {
				LOG.log(Level.SEVERE, "Updating user language failed.", ex);
			}
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}


	@POST
	@Path("/reset")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcEndpoint
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "OK"),
		@ApiResponse(responseCode = "500", description = "Something wrong with the identity provider settings")
	})
	public Response reset(@Context HttpHeaders hh, byte[] body) {
		LOG.info("reset");
		try {
			return forwardToUserSelfService(hh, body);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Reset failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@POST
	@Path("/changepassword")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	@ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
	public Response changePassword(@Context HttpHeaders hh, byte[] body) {
		LOG.info("changePassword");
		try {
			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			if (identityProvider == null) {
				throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
			}
			if (identityProvider.canUpdateUserPasswords()) {
				// The body bytes are decoded with the platform's default charset before being
				// parsed as form parameters.
				Map<String, Object> formParams = StringUtil.formParamsAsMap(new String(body));
				String userName = (String) formParams.get("username");
				String oldPassword = (String) formParams.get("oldPassword");
				String newPassword = (String) formParams.get("newPassword");
				UserSession userSession = clientSessionManagerTracker.getService().getUserSession(hh);
				// Only the logged-in user may change their own password. The login name must equal
				// the form's "username", ignoring case; a missing "username" is null, which
				// equalsIgnoreCase treats as unequal, so the request is rejected.
				if (userSession == null || !userSession.getLoginName().equalsIgnoreCase(userName)) {
					throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_ONLY_USER_ITSELF_CAN");
				}
				// The new password is checked against the current identity provider configuration
				// before the provider receives the old and new passwords.
				if (!isValidPassword(newPassword)) {
					throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_VALIDATION_FAILED");
				}
				identityProvider.updateUserPassword(userName, oldPassword, newPassword);
				return Response.ok().build();
			}
			return forwardToUserSelfService(hh, body);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Change password failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Any failure while building or running the validator counts as an invalid password, so the
	 * change is refused rather than skipping validation.
	 */
	private boolean isValidPassword(String password) {
		LOG.info("isValidPassword password=...");
		try {
			PasswordValidator passwordValidator = new PasswordValidatorImpl(getCoreModule().getCurrentIdentityProviderConfiguration());
			return passwordValidator.isValid(password);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to check the given password.", ex);
			return false;
		}
	}

	@POST
	@Path("/{userName}/impersonate")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_IMPERSONATE", role = "IDENTITY_MANAGER_ADMIN")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "OK"),
		@ApiResponse(responseCode = "500", description = "No username given"),
		@ApiResponse(responseCode = "500", description = "No user session provided"),
		@ApiResponse(responseCode = "500", description = "Current identity provider does not support impersonation")
	})
	public Response impersonateUser(@PathParam("userName") String userName, @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req) {
		try {

			if (userName == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User name missing");
			}

			if (userSession == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No user session");
			}

			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			// Only a KeycloakIdentityProvider offers impersonateUser, so any other provider, or
			// none, is rejected.
			if (!(identityProvider instanceof KeycloakIdentityProvider)) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Impersonation is not supported");
			}
			KeycloakIdentityProvider keycloakIdP = (KeycloakIdentityProvider) identityProvider;

			// The admin's tokens are refreshed first so the access token read next is usable for
			// the impersonation call.
			keycloakIdP.refreshTokensWithFocusOnExpiredAccessToken(userSession);

			// get current logged in admin user JWT token
			String currentUserAccessToken = userSession.getSensitiveCustomData().get("oidc.accessToken").toString();

			UserSession impersonatedUserSession = keycloakIdP.impersonateUser(req, currentUserAccessToken, userName);

			// Copies the admin session's user identification into the new session so the
			// impersonated session keeps the same identification.
			impersonatedUserSession.getSensitiveCustomData().put("userIdentificationObject", userSession.getSensitiveCustomData().get("userIdentificationObject"));

			UserAuditLog.info(userSession, "ImpersonateUser", "Impersonation of the user '" + userName + "'.");

			// Order matters: the new session is added before websocket connections are moved to
			// it, and only then is the admin's session removed, so the connections always have a
			// registered session to move to.
			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			clientSessionManager.addSession(impersonatedUserSession.getSessionId(), impersonatedUserSession);
			clientSessionManager.transferWebsocketConnections(userSession, impersonatedUserSession);
			clientSessionManager.removeSession(userSession.getSessionId(), true, identityProvider);

			// The Location header points at the frontend URL built from the base URL and client
			// path settings.
			URI redirectURI = getBpcFrontendUrl(req);
			LOG.info("Post user impersonation redirectURI=" + redirectURI);

			return Response.ok(impersonatedUserSession).cookie(CookiesList.add(createSessionCookie(impersonatedUserSession)).asArray()).location(redirectURI).build();

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "impersonateUser failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/user/info/{accessTokenType}/token")
	@BpcRoleOrRightRequired(role = "USER_ADMIN", right = "GET_USER_INFO_BY_TOKEN", message = "Not allowed to get user info by token.")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "OK"),
		@ApiResponse(responseCode = "500", description = "Access token type missing or not supported"),
		@ApiResponse(responseCode = "500", description = "Access token missing"),
		@ApiResponse(responseCode = "500", description = "Current identity provider does not support token exchange")
	})
	public Response getUserInfo(@PathParam("accessTokenType") String accessTokenType, @FormParam("accessToken") String accessToken, @Context HttpHeaders hh, @Context HttpServletRequest req) {
		LOG.info("getUserInfo accessTokenType=" + accessTokenType + ", accessToken=...");
		try {
			if (accessTokenType == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Token type missing");
			}

			// The type is upper-cased before lookup, so "bearer", "Dpop" and "MAC" are all
			// accepted; anything outside those three is rejected.
			if (!SetUtil.setOf("BEARER", "DPOP", "MAC").contains(accessTokenType.toUpperCase())) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Invalid token type provided");
			}

			if (accessToken == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Access token missing");
			}

			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			if (!(identityProvider instanceof OidcIdentityProvider)) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Not supported");
			}

			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			// Existing sessions holding the same token under "oidc.accessToken" are preferred.
			// Only when none exists does the provider build a session from the token, and that
			// session is returned without being registered with the session manager.
			List<UserSession> userSessions = clientSessionManager.findUserSessionBySensitiveCustomData("oidc.accessToken", accessToken);
			UserSession userSession;
			if (userSessions.size() == 0) {
				LOG.info("no existing session found for accessToken; create pseudo UserSession");
				userSession = ((OidcIdentityProvider) identityProvider).getUserInfo(req, accessTokenType, accessToken);
			} else {
				// Several matches are tolerated: the first in list order wins and only a warning
				// is logged.
				if (userSessions.size() > 1) {
					LOG.warning("found multiple UserSessions for accessToken; use first UserSession and ignore the rest");
				}
				userSession = userSessions.get(0);
			}

			return Response.ok(userSession).build();

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "getUserInfo failed", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Posts the raw body, with all incoming request headers copied, to the configured user self
	 * service URL and returns whatever response comes back.
	 */
	private Response forwardToUserSelfService(HttpHeaders headers, byte[] body) throws ModuleInstanceNotFoundException, ModuleNotFoundException, ServiceNotFoundException, IdentityProviderException, NoSuchAlgorithmException, KeyStoreException {
		LOG.log(Level.FINEST, "forwardToUserSelfService headers=..., body=...");

		IdentityProviderConfiguration idpConfiguration = getCoreModule().getCurrentIdentityProviderConfiguration();
		String url = idpConfiguration.getUserSelfServiceUrl();
		// A missing or empty self service URL fails with a configuration error that names the
		// setting field "identityProvider_ussUrl".
		if (StringUtil.isNullOrEmpty(url)) {
			throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING", MapUtil.mapOf("field", "identityProvider_ussUrl"));
		}
		WebClient webClient = null;
		try {
			webClient = WebClient.create(url);
			// The trust store is applied to the client before any request is sent through it.
			BpcTrustStore.getInstance().setTo(webClient, false);
			// When the request has no Content-Type, the body is sent with an empty media type
			// string instead.
			MediaType mediaType = headers.getMediaType();
			if (mediaType != null) {
				return webClient
					.accept("*")
					.headers(headers.getRequestHeaders())
					.post(
						Entity.entity(body, mediaType)
					);
			} else {
				return webClient
					.accept("*")
					.headers(headers.getRequestHeaders())
					.post(
						Entity.entity(body, "")
					)
				;
			}
		} finally {
			// The client is closed in finally after the post has returned, whether the post
			// succeeded or threw.
			if (webClient != null) {
				webClient.close();
			}
		}
	}

	/**
	 * Shared by checkSession and login: it returns the cached session for the headers or a new one
	 * from the identity provider, and sets the session cookie in both cases.
	 */
	private Response getUserSession(HttpHeaders hh, HttpServletRequest httpServletRequest, IdentityProvider identityProvider, MultivaluedMap<String, String> formParams) {
		LOG.log(Level.FINEST, "getUserSession hh=..., httpServletRequest=..., identityProvider=..., formParams=...");
		UserIdentification userIdentification;
		try {
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
			// The user identification is built first because it is needed for audit entries and
			// failure logs. If the configuration service is missing, this returns an error before
			// any session lookup.
			userIdentification = new UserIdentification(httpServletRequest, coreBundleConfiguration.getIpPinningCheckHttpHeaderName());
		} catch (ServiceNotFoundException ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
		HttpUserSessionRequest httpUserSessionRequest = new HttpUserSessionRequest(httpServletRequest, formParams);
		try {
			ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			UserSession userSession = clientSessionManager.getUserSession(hh);
			// A cached session is returned as is, with its cookie set again.
			if (userSession != null) {
				LOG.log(Level.FINEST, "found cached userSession");
				return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession)).asArray()).build();
			} else {
				LOG.log(Level.FINEST, "no cached userSession found; check IdentityProvider");
				userSession = identityProvider.requestUserSession(httpUserSessionRequest);
				if (userSession == null) {
					throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
				} else {
					// An identification the provider already stored is kept; the one built from
					// this request is inserted only when none exists.
					if (!userSession.getSensitiveCustomData().containsKey("userIdentificationObject")) {
						// insert API User Identification
						userSession.getSensitiveCustomData().put("userIdentificationObject", userIdentification);
					}
					// Impersonated sessions are audited under the impersonator's name instead of
					// as an ordinary login.
					if (userSession.hasImpersonator()) {
						UserAuditLog.info(userSession.getImpersonatorUsername(), "ImpersonateUser", "Impersonation of the user '" + userSession.getLoginName() + "'.");
					} else {
						UserAuditLog.info(userSession, "login", userIdentification.toString());
					}
				}

				// The count is taken before the new session is added. Example with a limit of 10
				// and 10 sessions: a user without "bpcadmin" is rejected. A "bpcadmin" user
				// removes the first existing session whose user has "bpcadmin" and is admitted. If
				// no such session exists, that user is still admitted, making 11 sessions.
				if (clientSessionManager.getSessionCount() >= licenseServiceTracker.getService().getConcurrentUserLimit()) {
					if (!userSession.hasRole("bpcadmin")) {
						throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED, "AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED");
					}

					for (ClientSession session : clientSessionManager.getAllSessions()) {
						if (session.getUserSession().hasRole("bpcadmin")) {
							// The forced logout is audited under the incoming user's session, not
							// under the session that is removed.
							UserAuditLog.warning(userSession, "logout", "Forced CCU limit logout");
							clientSessionManager.removeSession(session.getUserSession().getSessionId(), true, identityProvider);
							break;
						}
					}
				}

				// The session is registered before the access check and removed again if the check
				// fails, so a rejected user never keeps a session.
				clientSessionManager.addSession(userSession.getSessionId(), userSession);
				CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
				if (!coreModule.isUserAllowedToAccessBPC(userSession)) {
					clientSessionManager.removeSession(userSession.getSessionId(), true, identityProvider);
					throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "AUTHENTICATION_MANDATORY_ROLE_TO_ACCESS_BPC_MISSING");
				}

				return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession)).asArray()).build();
			}
		} catch (Exception ex) {
			// Unauthorized failures are logged as warnings without a stack trace; everything else
			// is logged as severe with one.
			if (ex instanceof SystemException && ((SystemException) ex).isErrorCode(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED)) {
				LOG.log(Level.WARNING, "Check session failed: " + ex);
			} else {
				LOG.log(Level.SEVERE, "Check session failed", ex);
			}
			// Only identity provider failures for requests that carried a "username" form
			// parameter are written to the authentication logger and the user audit log.
			if (ex instanceof IdentityProviderException) {
				if (httpUserSessionRequest.getFormParam("username") != null) {
					AUTHENTICATION_LOGGER.log(Level.WARNING, "user authentication failed - " + userIdentification.toString());
				}
			}
			if (ex instanceof IdentityProviderException) {
				if (httpUserSessionRequest.getFormParam("username") != null) {
					UserAuditLog.error(httpUserSessionRequest.getFormParam("username"), "login", userIdentification.toString());
				}
			}
			// For user-flow providers, identity provider failures become a 500 JSON body with a
			// cookie that deletes the session cookie, and the message language is taken from the
			// headers.
			if (ex instanceof IdentityProviderException && identityProvider instanceof UserFlowIdentityProvider) {
				IdentityProviderException idpException = (IdentityProviderException) ex;
				idpException.setLanguage(ErrorResponseService.getBpcLanguage(hh));
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).cookie(CookiesList.add(createDeleteCookie()).asArray()).entity(idpException.asErrorResponseMap()).build();
			} else {
				return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
			}
		}
	}

	/**
	 * Builds the cookie that clears the session cookie, using the configured name and client path,
	 * so it matches the cookie createSessionCookie sets.
	 */
	private NewCookie createDeleteCookie() {
		LOG.log(Level.FINEST, "createDeleteCookie");
		String bpcCookieName = getBpcCookieName();
		String bpcClientPath = getBpcClientPathFromRelatedSetting(moduleManagerTracker);
		BpcCookieCreator bpcCookieCreator = new BpcCookieCreator(bpcCookieName, bpcClientPath);
		return bpcCookieCreator.createDeleteCookie();
	}

	/**
	 * Same name and path as the delete cookie; the secure flag comes from configuration and is
	 * false when that cannot be read.
	 */
	private NewCookie createSessionCookie(UserSession userSession) {
		LOG.log(Level.FINEST, "createSessionCookie userSession=...");
		String bpcCookieName = getBpcCookieName();
		String bpcClientPath = getBpcClientPathFromRelatedSetting(moduleManagerTracker);
		boolean secureBpcCookie = isSecureCookieFlagSetInRelatedSetting();
		BpcCookieCreator bpcCookieCreator = new BpcCookieCreator(bpcCookieName, bpcClientPath);
		return bpcCookieCreator.createSessionCookie(userSession, secureBpcCookie);
	}

	private String getBpcCookieName() {
		LOG.log(Level.FINEST, "getBpcCookieName");
		return getBpcCookieName(coreBundleConfigurationTracker);
	}

	/**
	 * Public and static so it can be used with only a tracker. When the configuration service is
	 * missing it falls back to the fixed name "BPC_J_S" and logs the failure.
	 */
	public static String getBpcCookieName(BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker) {
		LOG.log(Level.FINEST, "getBpcCookieName coreBundleConfigurationTracker=...");
		String bpcCookieName;
		try {
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
			bpcCookieName = coreBundleConfiguration.getCookieName();
		} catch (ServiceNotFoundException e) {
			LOG.log(Level.SEVERE, "Failed to get coreBundleConfiguration service", e);
			bpcCookieName = "BPC_J_S";
		}
		return bpcCookieName;
	}

	/**
	 * A missing configuration service yields false, so the cookie is then sent without the secure
	 * flag.
	 */
	private boolean isSecureCookieFlagSetInRelatedSetting() {
		LOG.log(Level.FINEST, "isSecureCookieFlagSetInRelatedSetting");
		boolean secure;
		try {
			CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
			secure = coreBundleConfiguration.isSecureCookieFlagSet();
			LOG.log(Level.FINEST, "Secure cookie flag: " + secure);
		} catch (ServiceNotFoundException e) {
			LOG.log(Level.SEVERE, "Failed to get coreBundleConfiguration service", e);
			secure = false;
		}
		return secure;
	}

	/**
	 * Joins the base URL and client path with '/' as separator; req is only logged and does not
	 * affect the result.
	 */
	private URI getBpcFrontendUrl(HttpServletRequest req) throws URISyntaxException {
		LOG.log(Level.FINEST, "getBpcFrontendUrl req=" + req);
		String bpcBaseUrl = getBpcBaseUrlFromRelatedSetting(moduleManagerTracker);
		String bpcClientPath = getBpcClientPathFromRelatedSetting(moduleManagerTracker);
		return new URI(StringUtil.glue(bpcBaseUrl, bpcClientPath, '/'));
	}

	/**
	 * Falls back to a fixed local default URL when the core module or service cannot be found.
	 * Other failures, such as a missing setting, are not caught here.
	 */
	private static String getBpcBaseUrlFromRelatedSetting(BpcServicesTracker<ModuleManager> moduleManagerTracker) {
		LOG.log(Level.FINEST, "getBpcBaseUrlFromRelatedSetting moduleManagerTracker=...");
		String bpcBaseUrl;
		try {
			bpcBaseUrl = (String) getCoreModule(moduleManagerTracker).getConfiguration().getSetting("bpcBaseUrl").getValue();
			LOG.log(Level.FINEST, "Found the 'bpcBaseUrl' value: " + bpcBaseUrl);
		} catch (ServiceNotFoundException | ModuleNotFoundException ex) {
			LOG.log(Level.SEVERE, "Failed to get the value of the core setting 'bpcBaseUrl'.", ex);
			bpcBaseUrl = "http://localhost:8181";
		}
		return bpcBaseUrl;
	}

	/**
	 * Public and static so it can be used with only a tracker. It falls back to "/" only for
	 * missing services or modules, and the value is cast to String without a check.
	 */
	public static String getBpcClientPathFromRelatedSetting(BpcServicesTracker<ModuleManager> moduleManagerTracker) {
		LOG.log(Level.FINEST, "getBpcClientPathFromRelatedSetting moduleManagerTracker=...");
		String bpcClientPath;
		try {
			bpcClientPath = (String) getCoreModule(moduleManagerTracker).getConfiguration().getSetting("clientPath").getValue();
			LOG.log(Level.FINEST, "Found the 'clientPath' value: " + bpcClientPath);
		} catch (ServiceNotFoundException | ModuleNotFoundException ex) {
			LOG.log(Level.SEVERE, "Failed to get the value of the core setting 'clientPath'.", ex);
			bpcClientPath = "/";
		}
		return bpcClientPath;
	}
}

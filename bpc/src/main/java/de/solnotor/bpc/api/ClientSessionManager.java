/*
 * Declares the contract for client sessions keyed by a session id string. It covers registering a
 * websocket Session or a UserSession under an id, and removing, counting and listing sessions. It
 * also covers sending text to one session, to the sessions of given user roles or to all of them,
 * and resolving the session id or UserSession from a servlet request, cookies or JAX-RS headers.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.eclipse.jetty.websocket.api.Session;

/**
 * The client sessions of the program: their user sessions and websocket connections.
 */
public interface ClientSessionManager {

    boolean existsSession(String sessionId);

    void addSession(String sessionId, Session websocketSession);

    void addSession(String sessionId, UserSession userSession);

    /**
     * Removal with the alsoInformIdentityProvider flag comes in pairs: this form declares
     * ModuleNotFoundException and ServiceNotFoundException, while the form taking an
     * IdentityProvider declares no checked exception.
     */
    void removeAllSessions(boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException;

    void removeAllSessions(boolean alsoInformIdentityProvider, IdentityProvider identityProvider);

    void removeSession(String sessionId, boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException;

    void removeSession(String sessionId, boolean alsoInformIdentityProvider, IdentityProvider identityProvider);

    /**
     * Unlike the flag-based forms, this overload takes the websocket Session itself and declares
     * no checked exception.
     */
    void removeSession(String sessionId, Session websocketSession);

    int getSessionCount();

    int getUserDistinctSessionCount();

    boolean isUserLoggedIn(String loginName);

    List<ClientSession> getAllSessions();

    void transferWebsocketConnections(UserSession fromUserSession, UserSession toUserSession);

    int getOpenWebsocketConnectionsCount();

    void sendByWebsocket(String sessionId, String message);

    void sendByWebsocket(ClientSession clientSession, String message);

    void sendToUserRolesByWebsocket(Set<String> userRoles, String message);

    /**
     * The two async overloads differ only in carrying one info map or a list of them with an event
     * topic; sendToUserRolesByWebsocket takes a ready message string instead.
     */
    void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, Map<String, Object> info);

    void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, List<Map<String, Object>> infos);

    void broadcastMessage(String message);

    void broadcastMessage(String message, WebsocketRecipients websocketRecipients);

    void addBlacklistEventFilter(EventFilter eventFilter);

    String getSessionId(HttpServletRequest httpServletRequest);

    String getSessionId(List<HttpCookie> httpCookies);

    String getSessionId(HttpHeaders httpHeaders);

    String getAuthenticationBearerToken(HttpServletRequest httpServletRequest);

    /**
     * These two convert in both directions between a session id and its non-hijackable form.
     */
    String getSessionIdFromNonHijackableSessionId(String nonHijackableSessionId);

    String getNonHijackableSessionIdFromSessionId(String sessionId);

    UserSession getUserSession(String sessionId);

    /**
     * The request and header forms may throw APIKeyException or IdentityProviderException, unlike
     * the form taking a plain session id.
     */
    UserSession getUserSession(HttpServletRequest httpServletRequest) throws APIKeyException, IdentityProviderException;

    UserSession getUserSession(HttpHeaders httpHeaders) throws APIKeyException, IdentityProviderException;

    List<UserSession> findUserSessionByCustomData(String key, Object value);

    List<UserSession> findUserSessionBySensitiveCustomData(String key, Object value);
}

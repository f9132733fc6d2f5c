/*
 * Keeps an in-memory registry of client sessions keyed by session id, plus a reverse index from
 * login name to that user's session ids. Both maps, and the reads of each session's websocket
 * list, are guarded by one static lock. Sessions are created or rebound by addSession, gain and
 * lose websockets, and are torn down by the removeSession variants: these edit the maps under the
 * lock, then run cleanup outside it (identity-provider logout, audit entry, events, closing
 * sockets). Sends first collect the target client sessions under the lock and then write to each
 * open socket outside it, waiting up to 15 seconds per socket. Requests resolve to a UserSession
 * by trying the X-APIKey header, then the session cookie, then an Authorization bearer token.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventFilter;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CatchAllBpcEventsHandler;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.apikey.APIKeys;
import de.solnotor.bpc.core.apikey.APIKeysModule;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Serves as the ClientSessionManager and as a BpcService. The service side ties its lifecycle to
 * the bundle: shutdownService undoes what the constructor set up.
 */
public class ClientSessionManagerImpl implements ClientSessionManager, BpcService {

  private final static Logger LOGGER = LogManager.getLogger(ClientSessionManagerImpl.class);

  /**
   * Static, so every instance of this class shares one monitor. It guards sessionMap and
   * userToSessionIdsMap, and the two maps must only be changed together under it so the index
   * never points at ids that are gone.
   */
  private final static Object SESSIONS_LOCK = new Object();

  private final BundleContext bundleContext;
  private final ModuleManager moduleManager;
  private final CoreBundleConfiguration coreBundleConfiguration;

  /**
   * Resolved on each use through getService(), which throws ServiceNotFoundException when no
   * EventManager is registered. Callers either log that or let it propagate. The tracker is
   * stopped by BpcServicesTracker.stopAll(this) during shutdown.
   */
  private final BpcServicesTracker<EventManager> eventManagerTracker;

  //Key = sessionId, value = client session
  private final Map<String, ClientSession> sessionMap;

  //Key = user loginName, value = set of client session ids
  private final Map<String, Set<String>> userToSessionIdsMap;


  /**
   * Not final because shutdownService sets it to null after shutdownNow().
   */
  private ExecutorService executorService;

  private final CatchAllBpcEventsHandler catchAllBpcEventsHandler;
  private final EventRegistration eventRegistration;


  /**
   * Creates both maps empty and the notification pool. It also registers a catch-all handler for
   * every bpc event, so events can start reaching that handler as soon as construction ends.
   */
  public ClientSessionManagerImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration) {
    LOGGER.info("ClientSessionManagerImpl");
    this.bundleContext = bundleContext;
    this.moduleManager = moduleManager;
    this.coreBundleConfiguration = coreBundleConfiguration;
    this.sessionMap = new HashMap<>();
    this.userToSessionIdsMap = new HashMap<>();
    this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    // Sends notifications asynchronously; the executor service has 3 threads to handle the async tasks.
    this.executorService = Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-websocket-notifications"));
    // The handler is handed this manager and the module manager. addBlacklistEventFilter later
    // forwards its filters to it.
    catchAllBpcEventsHandler = new CatchAllBpcEventsHandler(this, moduleManager);
    eventRegistration = new EventRegistration(bundleContext);
    // Undone by eventRegistration.unregisterAllEventHandler() in shutdownService.
    eventRegistration.forAllBpcEvents(catchAllBpcEventsHandler);

  }


  @Override
  public BundleContext getBundleContext() {
    return this.bundleContext;
  }

  @Override
  public void shutdownService() {
    LOGGER.info("shutdownService");
    // A failure to reach the core module or its identity provider is only logged, so the remaining
    // shutdown steps still run.
    try {
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      removeAllSessions(true, identityProvider);
    } catch (Exception ex) {
      LOGGER.warn("Failed to remove all user sessions", ex);
    }
    eventRegistration.unregisterAllEventHandler();
    BpcServicesTracker.stopAll(this);
    if (executorService != null) {
      executorService.shutdownNow();
      executorService = null;
    }
  }

  private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
    // The module registered under "_core" is cast to CoreModule. The identity provider used for
    // logout, bearer tokens and token refresh is always taken from it.
    return (CoreModule) moduleManager.getModuleById("_core");
  }

  private APIKeysModule getAPIKeysModule() throws ModuleNotFoundException {
    return (APIKeysModule) moduleManager.getModuleById("apikeys");
  }


  @Override
  public boolean existsSession(String sessionId) {
    LOGGER.debug("existsSession sessionId=...");
    synchronized (SESSIONS_LOCK) {
      // A null id is answered false without consulting the map.
      return (sessionId != null && sessionMap.containsKey(sessionId));
    }
  }

  @Override
  public void addSession(String sessionId, Session websocketSession) {
    LOGGER.info("addSession sessionId=..., websocketSession=...");
      synchronized (SESSIONS_LOCK) {
          if (sessionMap.containsKey(sessionId)) {
              ClientSession clientSession = sessionMap.get(sessionId);
              clientSession.addWebsocketSession(websocketSession);
              UserSession userSession = clientSession.getUserSession();
              if (userSession != null && userSession.getLoginName() != null) {
                  // Runs while SESSIONS_LOCK is held. getWebSocketCountForUser locks it again,
                  // which works because Java monitors are reentrant. Example: alice holds no
                  // socket yet; this first socket makes her count 1, so the online-users event
                  // fires.
                  fireOnlineUserUpdateEventOnAddedWs(userSession.getLoginName());
              }
          } else {
              LOGGER.warn("There is something wrong, a websocket session cannot be added for an not existing client session: " + sessionId);
          }
      }
  }


  @Override
  public void addSession(String sessionId, UserSession userSession) {
      LOGGER.info("addSession sessionId=..., userSession=...");
      try {
      boolean sessionAdded = false;
      synchronized (SESSIONS_LOCK) {
          if (sessionMap.containsKey(sessionId)) {
              ClientSession clientSession = sessionMap.get(sessionId);
              UserSession oldUserSession = clientSession.getUserSession();
              String oldLoginName = oldUserSession != null ? oldUserSession.getLoginName() : null;
              String newLoginName = userSession != null ? userSession.getLoginName() : null;
              // The UserSession object is always replaced, even when the login name is unchanged;
              // the index is only touched when the name differs.
              clientSession.setUserSession(userSession);
              // Example: s1 is alice's only session and is rebound to bob. alice's set {s1}
              // becomes empty and is removed, so isUserLoggedIn("alice") turns false; bob then
              // gets {s1}. Removing empty sets is what keeps getUserDistinctSessionCount exact.
              if (!Objects.equals(oldLoginName, newLoginName)) {
                  if (oldLoginName != null) {
                      Set<String> sessionIds = userToSessionIdsMap.get(oldLoginName);
                      if (sessionIds != null) {
                          sessionIds.remove(sessionId);
                          if (sessionIds.isEmpty()) {
                              userToSessionIdsMap.remove(oldLoginName);
                          }
                      }
                  }
                  if (newLoginName != null) {
                      userToSessionIdsMap.computeIfAbsent(newLoginName, k -> new HashSet<>()).add(sessionId);
                  }
              }
          } else {

              // The session object builds its own state from the id and the possibly null user
              // session.
              ClientSession cs = new ClientSessionImpl(sessionId, userSession);
              sessionMap.put(sessionId, cs);
              sessionAdded = true;
              if (userSession != null && userSession.getLoginName() != null) {
                  userToSessionIdsMap.computeIfAbsent(userSession.getLoginName(), k -> new HashSet<>()).add(sessionId);
              }
          }
      }
      // Fired outside the lock and only for a brand-new session; rebinding an existing id fires
      // nothing. If the event manager is missing, the session stays registered and only the error
      // is logged.
      if(sessionAdded) {
        eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionAdded", "SessionId", sessionId);
      }
    } catch (ServiceNotFoundException ex) {
        LOGGER.error("Failed to fire add session event", ex);
    }
  }

  @Override
  public void removeAllSessions(boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException {
    LOGGER.info("removeAllSessions alsoInformIdentityProvider={}", alsoInformIdentityProvider);
    IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
    removeAllSessions(alsoInformIdentityProvider, identityProvider);
  }

  @Override
  public void removeAllSessions(boolean alsoInformIdentityProvider, IdentityProvider identityProvider) {
    LOGGER.info("removeAllSessions alsoInformIdentityProvider={}, identityProvider=...", alsoInformIdentityProvider);
    Set<ClientSession> removedClientSessions = new HashSet<>();
    synchronized (SESSIONS_LOCK) {
      // The ids are copied first because removing from the map while iterating its own keySet
      // would throw ConcurrentModificationException.
      Set<String> clientSessionIDs = new HashSet<>(sessionMap.keySet());
      for (String clientSessionID : clientSessionIDs) {
        ClientSession removedClientSession = sessionMap.remove(clientSessionID);
        if (removedClientSession != null) {
          removedClientSessions.add(removedClientSession);
        }
      }
      userToSessionIdsMap.clear();
    }
    // The index is already cleared here, so fireOnlineUserUpdateEventOnLogout finds no entry for
    // any user. Example: alice has three sessions, so three online-users events fire, one per
    // session.
    for (ClientSession removedClientSession : removedClientSessions) {
      try {
        cleanupRemovedSession(removedClientSession, alsoInformIdentityProvider, identityProvider);
      } catch (Exception ex) {
        LOGGER.error("Failed to remove session.", ex);
      }
    }
  }

  @Override
  public void removeSession(String sessionId, boolean alsoInformIdentityProvider) throws ModuleNotFoundException, ServiceNotFoundException {
    LOGGER.info("removeSession sessionId=..., alsoInformIdentityProvider={}", alsoInformIdentityProvider);
    IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
    removeSession(sessionId, alsoInformIdentityProvider, identityProvider);
  }

  @Override
  public void removeSession(String sessionId, boolean alsoInformIdentityProvider, IdentityProvider identityProvider) {
    LOGGER.info("removeSession sessionId=..., alsoInformIdentityProvider={}, identityProvider=...", alsoInformIdentityProvider);
    ClientSession removedClientSession;
    synchronized (SESSIONS_LOCK) {
      removedClientSession = sessionMap.remove(sessionId);
      if (removedClientSession != null) {
        UserSession userSession = removedClientSession.getUserSession();
        if (userSession != null && userSession.getLoginName() != null) {
          Set<String> sessionIds = userToSessionIdsMap.get(userSession.getLoginName());
          // Removing the emptied set keeps the rule that every set in the index is non-empty.
          if (sessionIds != null) {
            sessionIds.remove(sessionId);
            if (sessionIds.isEmpty()) {
              userToSessionIdsMap.remove(userSession.getLoginName());
            }
          }
        }
      }
    }
    if (removedClientSession != null) {
      try {
        cleanupRemovedSession(removedClientSession, alsoInformIdentityProvider, identityProvider);
      } catch (Exception ex) {
        LOGGER.error("Failed to remove session.", ex);
      }
    }
  }

  /**
   * The caller must already have removed the session from both maps, because the online-users
   * check relies on the index. The identity-provider logout uses the client session id, and any
   * Throwable from it is only logged so local teardown still proceeds.
   */
  private void cleanupRemovedSession(ClientSession clientSession, boolean alsoInformIdentityProvider, IdentityProvider identityProvider) throws ServiceNotFoundException {
    LOGGER.info("cleanupRemovedSession clientSession={}, alsoInformIdentityProvider={}, identityProvider=...", clientSession, alsoInformIdentityProvider);
    String clientSessionId = clientSession.getSessionId();
    if (alsoInformIdentityProvider && identityProvider != null) {
      try {
        identityProvider.logout(clientSessionId);
      } catch (Throwable ex) {
        LOGGER.warn("Failed to logout from identity provider: " + ex.getMessage());
      }
    }
    UserSession userSession = clientSession.getUserSession();
    if (userSession != null) {
      UserAuditLog.debug(userSession, "UserLogout", "Logout");
    }
    // The websockets are closed also when the events cannot be fired.
    try {
      // If getService() throws here, the finally block still closes the sockets, and the
      // ServiceNotFoundException then propagates to the removeSession caller, which logs it.
      eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/auth/sessionRemoved", "SessionId", clientSessionId);
      if (userSession != null && userSession.getLoginName() != null) {
        // Fires only when no other session of this user remains in the index.
        fireOnlineUserUpdateEventOnLogout(userSession.getLoginName());
      }
    } finally {
      clientSession.closeAndRemoveAllWebsocketSessions();
    }
  }

  @Override
  public void removeSession(String sessionId, Session websocketSession) {
    LOGGER.info("removeSession sessionId=..., websocketSession=...");
    if (websocketSession == null) {
      return;
    }
      synchronized (SESSIONS_LOCK) {
          ClientSession clientSession = sessionMap.get(sessionId);
          if (clientSession != null) {
              if (websocketSession.isOpen()) {
                  websocketSession.close();
              }
              clientSession.removeWebsocketSession(websocketSession);
              UserSession userSession = clientSession.getUserSession();
              if (userSession != null && userSession.getLoginName() != null) {
                  // Fires when the user's remaining socket count is 0 after this removal.
                  fireOnlineUserUpdateEventOnRemovedWs(userSession.getLoginName());
              }
          }
      }
  }


  @Override
  public int getSessionCount() {
    synchronized (SESSIONS_LOCK) {
      return sessionMap.size();
    }
  }

  @Override
  public int getUserDistinctSessionCount() {
    synchronized (SESSIONS_LOCK) {
      return userToSessionIdsMap.size();
    }
  }

  @Override
  public boolean isUserLoggedIn(String loginName) {
    if (loginName == null) {
      return false;
    }
    synchronized (SESSIONS_LOCK) {
      return userToSessionIdsMap.containsKey(loginName);
    }
  }


  @Override
  public List<ClientSession> getAllSessions() {
    synchronized (SESSIONS_LOCK) {
      // Returns a new list, so later map changes don't show up in it. The ClientSession objects in
      // it are the live ones, not copies.
      return new ArrayList<>(sessionMap.values());
    }
  }

  @Override
  public void transferWebsocketConnections(UserSession fromUserSession, UserSession toUserSession) {
    LOGGER.info("transferWebsocketConnections fromUserSession=..., toUserSession=...");
      synchronized (SESSIONS_LOCK) {
          ClientSession fromClientSession = sessionMap.get(fromUserSession.getSessionId());
          ClientSession toClientSession = sessionMap.get(toUserSession.getSessionId());
          if (fromClientSession != null && toClientSession != null) {
              ArrayList<Session> websocketSessions = fromClientSession.getWebsocketSessions();
              for (Session websocketSession : websocketSessions) {
                  toClientSession.addWebsocketSession(websocketSession);
                  fromClientSession.removeWebsocketSession(websocketSession);
              }
          }
      }
  }

  @Override
  public int getOpenWebsocketConnectionsCount() {
      LOGGER.info("getOpenWebsocketConnectionsCount");
      int cnt = 0;
      synchronized (SESSIONS_LOCK) {
            for (ClientSession clientSession : sessionMap.values()) {
                for (Session websocketSession : clientSession.getWebsocketSessions()) {
                    if (websocketSession != null && websocketSession.isOpen()) {
                        cnt++;
                    }
                }
            }
      }
      return cnt;
  }

  /**
   * Blocks the calling thread until the frame is sent or 15 seconds pass. On timeout the pending
   * send is cancelled. Every failure is logged, not thrown, so one bad socket does not stop
   * delivery to the rest.
   */
  private void sendWebsocketMessage(Session websocketSession, String message) {
      LOGGER.info("sendWebsocketMessage websocketSession={}, message=...", websocketSession);
      RemoteEndpoint remote = websocketSession.getRemote();
      Future<Void> future = null;
      try {
          future = remote.sendStringByFuture(message);
          future.get(15, TimeUnit.SECONDS);
      } catch (ExecutionException | InterruptedException ex) {
          LOGGER.error("Websocket send failed.", ex);
      } catch (TimeoutException ex) {
          LOGGER.error("Websocket send timed out.", ex);
          if (future != null) {
              future.cancel(true);
          }
      }
  }

  @Override
  public void sendByWebsocket(String sessionId, String message) {
    LOGGER.info("sendByWebsocket sessionId=..., message=...");
    Set<ClientSession> relatedClientSessions = new HashSet<>();
    synchronized (SESSIONS_LOCK) {
      ClientSession clientSession = sessionMap.get(sessionId);
      if(clientSession != null) {
        relatedClientSessions.add(clientSession);
      } else {
        LOGGER.warn("sendByWebsocket: Session " + sessionId + " not found?");
      }
    }
    sendByWebsocket(relatedClientSessions, message);
  }

  /**
   * A null set is ignored. Each session is handled in turn, so total latency grows with the number
   * of open sockets, up to 15 seconds each.
   */
  private void sendByWebsocket(Set<ClientSession> clientSessions, String message) {
    LOGGER.info("sendByWebsocket clientSessions={}, message=...", clientSessions);
    if (clientSessions == null) {
      return;
    }
    for (ClientSession clientSession : clientSessions) {
      sendByWebsocket(clientSession, message);
    }
  }

  @Override
  public void sendByWebsocket(ClientSession clientSession, String message) {
    LOGGER.info("sendByWebsocket clientSession={}, message=...", clientSession);
    if (clientSession == null) {
      return;
    }
    for (Session websocketSession : clientSession.getWebsocketSessions()) {
      if (websocketSession != null && websocketSession.isOpen()) {
        LOGGER.info("sendByWebsocket: Message to sessionId=... is on the way: " + message);
        sendWebsocketMessage(websocketSession, message);
      } else {
        LOGGER.info("sendByWebsocket: Websocket session of user session=... is closed, removing it.");
        clientSession.removeWebsocketSession(websocketSession);
      }
    }
  }

  @Override
  public void sendToUserRolesByWebsocket(Set<String> userRoles, String message) {
    LOGGER.info("sendToUserRolesByWebsocket userRoles={}, message=...", userRoles);
    Set<ClientSession> relatedClientSessions = new HashSet<>();
    synchronized (SESSIONS_LOCK) {
      for (ClientSession clientSession : sessionMap.values()) {
        UserSession userSession = clientSession.getUserSession();
        if (userSession != null && userRoles != null && userSession.hasAnyRole(userRoles)) {
          relatedClientSessions.add(clientSession);
        }
      }
    }
    sendByWebsocket(relatedClientSessions, message);
  }

  @Override
  public void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, Map<String, Object> info) {
    LOGGER.info("sendToUserRolesByWebsocketAsync userRoles={}, eventTopic={}, info={}", userRoles, eventTopic, info);
    // Wraps the single map in a one-element list, so receivers always find a list under "data".
    sendToUserRolesByWebsocketAsync(userRoles, eventTopic, Collections.singletonList(info));
  }

  @Override
  public void sendToUserRolesByWebsocketAsync(Set<String> userRoles, String eventTopic, List<Map<String, Object>> infos) {
    LOGGER.info("sendToUserRolesByWebsocketAsync userRoles={}, eventTopic={}, infos={}", userRoles, eventTopic, infos);
    executorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          String message = EventUtil.eventAsJsonString(new Event(eventTopic, MapUtil.mapOf("data", infos)));
          sendToUserRolesByWebsocket(userRoles, message);
        } catch (JsonProcessingException ex) {
          LOGGER.error("Sending message by Websocket failed. Could not convert the given infos object to JSON.", ex);
        }
      }
    });
  }

  @Override
  public void broadcastMessage(String message) {
    LOGGER.info("broadcastMessage message=...");
    Set<ClientSession> relatedClientSessions = new HashSet<>();
    synchronized (SESSIONS_LOCK) {
      for (ClientSession clientSession : sessionMap.values()) {
        relatedClientSessions.add(clientSession);
      }
    }
    sendByWebsocket(relatedClientSessions, message);
  }

  @Override
  public void broadcastMessage(String message, WebsocketRecipients websocketRecipients) {
    LOGGER.info("broadcastMessage message=..., websocketRecipients={}", websocketRecipients);
    Set<ClientSession> relatedClientSessions = new HashSet<>();
    synchronized (SESSIONS_LOCK) {
      for (ClientSession clientSession : sessionMap.values()) {
        UserSession userSession = clientSession.getUserSession();
        if (userSession != null) {
          boolean mustSend = false;
          // is in users?
          if (!mustSend) {
            for (String user : websocketRecipients.getUsers()) {
              // equalsIgnoreCase returns false for a null login name, so sessions without one can
              // only match by role or organisation.
              if (user.equalsIgnoreCase(userSession.getLoginName())) {
                mustSend = true;
                break;
              }
            }
          }
          // has an user role?
          if (!mustSend && userSession.hasAnyRole(websocketRecipients.getRoles())) {
            mustSend = true;
          }
          // has an organisation?
          if (!mustSend && userSession.hasAnyOrganisation(websocketRecipients.getOrganizations())) {
            mustSend = true;
          }
          // Collect to send the message
          if (mustSend) {
            relatedClientSessions.add(clientSession);
          }
        }
      }
    }
    sendByWebsocket(relatedClientSessions, message);
  }

  @Override
  public void addBlacklistEventFilter(EventFilter eventFilter) {
    // Delegates to the catch-all handler registered in the constructor.
    catchAllBpcEventsHandler.addBlacklistFilter(eventFilter);
  }

  @Override
  public String getSessionId(HttpServletRequest httpServletRequest) {
    LOGGER.info("getSessionId httpServletRequest=...");
    String sessionId = null;
    if (httpServletRequest == null) {
      return null;
    }
    Cookie[] cookies = httpServletRequest.getCookies();
    if (cookies == null) {
      return null;
    }
    String bpcCookieName = coreBundleConfiguration.getCookieName();
    for (Cookie cookie : cookies) {
      if (cookie == null) {
        continue;
      }
      if (cookie.getName().equals(bpcCookieName)) {
        sessionId = cookie.getValue();
        if (existsSession(sessionId)) {
          return sessionId;
        }
      }
    }
    return sessionId;
  }

  /**
   * Returns the whole header value including the "Bearer " prefix, not just the token. The prefix
   * check is case-sensitive.
   */
  public String getAuthenticationBearerToken(HttpServletRequest httpServletRequest) {
    LOGGER.info("getAuthenticationBearerToken httpServletRequest=...");
    if (httpServletRequest == null) {
      return null;
    }
    String authHeader = httpServletRequest.getHeader("Authorization");
    if (authHeader != null && authHeader.startsWith("Bearer ")) {
      return authHeader;
    }
    return null;
  }

  @Override
  public String getSessionId(List<HttpCookie> httpCookies) {
    LOGGER.info("getSessionId httpCookies=...");
    String sessionId = null;
    if (httpCookies == null) {
      return sessionId;
    }
    String bpcCookieName = coreBundleConfiguration.getCookieName();
    for (HttpCookie cookie : httpCookies) {
      if (cookie == null) {
        continue;
      }
      if (cookie.getName().equals(bpcCookieName)) {
        sessionId = cookie.getValue();
        if (existsSession(sessionId)) {
          return sessionId;
        }
      }
    }
    return sessionId;
  }

  @Override
  public String getSessionIdFromNonHijackableSessionId(String nonHijackableSessionId) {
    if (!StringUtil.isNullOrEmpty(nonHijackableSessionId)) {
      synchronized (SESSIONS_LOCK) {
        for (ClientSession clientSession : sessionMap.values()) {
          if (nonHijackableSessionId.equals(clientSession.getNonHijackableSessionId())) {
            return clientSession.getSessionId();
          }
        }
      }
    }
    return null;
  }

  @Override
  public String getNonHijackableSessionIdFromSessionId(String sessionId) {
    if (StringUtil.isNullOrEmpty(sessionId)) {
      return null;
    } else {
      synchronized (SESSIONS_LOCK) {
        ClientSession session = sessionMap.get(sessionId);
        if (session == null) {
          return null;
        }
        return session.getNonHijackableSessionId();
      }
    }

  }

  /**
   * Only the first X-APIKey value is used when the header repeats.
   */
  private String getAPIKey(HttpHeaders httpHeaders) {
    LOGGER.info("getAPIKey httpHeaders=...");
    if (httpHeaders != null) {
      List<String> apiKeyHeader = httpHeaders.getRequestHeader("X-APIKey");
      if (apiKeyHeader != null && apiKeyHeader.size() > 0) {
        return apiKeyHeader.get(0);
      }
    }
    return null;
  }

  private String getAPIKey(HttpServletRequest httpServletRequest) {
    LOGGER.info("getAPIKey httpServletRequest=...");
    if (httpServletRequest != null) {
      return httpServletRequest.getHeader("X-APIKey");
    }
    return null;
  }

  /**
   * Checks the key in a fixed order: not found, invalid configuration, not active, expired. The
   * first failing check throws with its message key. A missing apikeys module becomes the
   * unexpected-exception key. The new session is not stored in sessionMap.
   */
  private APIKeySession createAPIKeySession(String apikey) throws APIKeyException {
    LOGGER.info("createAPIKeySession apikey=...");
    try {
      APIKeys apiKeys = getAPIKeysModule().getAPIKeys();
      APIKey apiKey = apiKeys.getAPIKey(apikey);
      if (apiKey == null) {
        throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_NOT_FOUND");
      }
      if (!apiKey.isValid()) {
        throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_WRONG_CONFIGURATION");
      }
      if (apiKey.isNotActive()) {
        throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_NOT_ACTIVE");
      }
      if (apiKey.isExpired()) {
        throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_IS_EXPIRED");
      }
      return new APIKeySession(apiKey);
    } catch (ModuleNotFoundException ex) {
      throw new APIKeyException(apikey, "CORE_ERROR_APIKEY_UNEXPECTED_EXCEPTION", ex);
    }
  }

  @Override
  public UserSession getUserSession(String sessionId) {
    LOGGER.info("getUserSession sessionId=...");
    if (StringUtil.isNullOrEmpty(sessionId)) {
      return null;
    }
    synchronized (SESSIONS_LOCK) {
      ClientSession clientSession = sessionMap.get(sessionId);
      if (clientSession == null) {
        return null;
      }
      return clientSession.getUserSession();
    }
  }

  @Override
  public String getSessionId(HttpHeaders httpHeaders) {
    javax.ws.rs.core.Cookie cookie = httpHeaders == null ? null : httpHeaders.getCookies().get(coreBundleConfiguration.getCookieName());
    return cookie == null ? null : cookie.getValue();
  }

  @Override
  public UserSession getUserSession(HttpHeaders httpHeaders) throws APIKeyException, IdentityProviderException {
    String authHeader = httpHeaders == null ? null : httpHeaders.getHeaderString("Authorization");
    return getUserSession(getAPIKey(httpHeaders), getSessionId(httpHeaders), authHeader != null && authHeader.startsWith("Bearer ") ? authHeader : null);
  }

  @Override
  public UserSession getUserSession(HttpServletRequest httpServletRequest) throws APIKeyException, IdentityProviderException {
    LOGGER.info("getUserSession httpServletRequest=...");

    return getUserSession(getAPIKey(httpServletRequest), getSessionId(httpServletRequest), getAuthenticationBearerToken(httpServletRequest));
  }

  @Override
  public List<UserSession> findUserSessionByCustomData(String key, Object value) {
    List<UserSession> resultList = new ArrayList<>();
    synchronized (SESSIONS_LOCK) {
      for (ClientSession clientSession : sessionMap.values()) {
        if (clientSession.getUserSession() == null) {
          continue;
        }
        Map<String, Object> customData = clientSession.getUserSession().getCustomData();
        if(customData.containsKey(key) && customData.get(key).equals(value)) {
          resultList.add(clientSession.getUserSession());
        }
      }
    }
    return resultList;
  }

  @Override
  public List<UserSession> findUserSessionBySensitiveCustomData(String key, Object value) {
    List<UserSession> resultList = new ArrayList<>();
    synchronized (SESSIONS_LOCK) {
      for (ClientSession clientSession : sessionMap.values()) {
        if (clientSession.getUserSession() == null) {
          continue;
        }
        Map<String, Object> sensitiveCustomData = clientSession.getUserSession().getSensitiveCustomData();
        if(sensitiveCustomData.containsKey(key) && sensitiveCustomData.get(key).equals(value)) {
          resultList.add(clientSession.getUserSession());
        }
      }
    }
    return resultList;
  }

  /**
   * The API key takes precedence. A present but bad key throws APIKeyException rather than falling
   * back to the cookie. Only when the key is absent and the cookie finds nothing is the bearer
   * token tried.
   */
  private UserSession getUserSession(String apiKey, String sessionId, String bearerJwt) throws APIKeyException, IdentityProviderException {
    LOGGER.info("getUserSession apiKey=..., sessionId=...");
    UserSession userSession = null;

    userSession = getApiKeySession(apiKey);

    if (userSession == null) {
      userSession = getUserSessionFromSessionId(sessionId);
    }
    if (userSession == null) {
      userSession = getOidcJwtSession(bearerJwt);
    }
    return userSession;
  }

  /**
   * If a registered session's id equals the key string, its user session is reused. Otherwise,
   * including when that session has no user session, a fresh APIKeySession is built on every call.
   */
  private UserSession getApiKeySession(String apiKey) throws APIKeyException {
    if (apiKey == null) {
      return null;
    }

    UserSession userSession = null;
    synchronized (SESSIONS_LOCK) {
      if (sessionMap.containsKey(apiKey)) {
        //Es gibt schon eine Session, die genau diesen Key benutzt
        LOGGER.info("Found a user session with this key");
        userSession = sessionMap.get(apiKey).getUserSession();
      }
    }
    if (userSession == null) {
      userSession = createAPIKeySession(apiKey);
    }
    LOGGER.info("session found with API key=...");
    return userSession;
  }

  /**
   * Only an OIDC identity provider can resolve bearer tokens; any other provider type yields null.
   * Failure to reach the core module is rethrown unchecked.
   */
  private UserSession getOidcJwtSession(String bearerJwt) throws IdentityProviderException {
    if (bearerJwt == null) return null;

    UserSession userSession = null;
    try {
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      if (identityProvider instanceof OidcIdentityProvider) {
        OidcIdentityProvider oidcProvider = (OidcIdentityProvider) identityProvider;
        userSession = oidcProvider.getSessionFromBearerToken(bearerJwt);
      }
    } catch (ServiceNotFoundException | ModuleNotFoundException e) {
      throw new RuntimeException(e);
    }

    if (userSession != null) {
      LOGGER.info("session found with bearerJwt=...");
    }
    return userSession;
  }

  /**
   * A miss is logged and returns null, so the caller moves on to the bearer token. A hit gets its
   * tokens refreshed after the lock is released, before it is returned.
   */
  private UserSession getUserSessionFromSessionId(String sessionId) {
    if (sessionId == null) {
      return null;
    }
    UserSession userSession = null;
    synchronized (SESSIONS_LOCK) {
      if (sessionMap.containsKey(sessionId)) {
        //Es gibt schon eine Session, die genau diese SessionID benutzt
        userSession = sessionMap.get(sessionId).getUserSession();
      }
    }
    if (userSession == null) {
      LOGGER.warn("No session found for id '...'.");
    } else {
      LOGGER.info("User session found ...");
      refreshTokensWhenPossibleAndNecessary(userSession);
    }

    return userSession;
  }

  /**
   * Applies only to OIDC providers. Any exception is logged, so a refresh failure still lets the
   * lookup return the session.
   */
  private void refreshTokensWhenPossibleAndNecessary(UserSession userSession) {
    LOGGER.info("refreshTokensWhenPossibleAndNecessary userSession=...");
    try {
      IdentityProvider identityProvider = this.getCoreModule().getIdentityProvider();
      if (identityProvider instanceof OidcIdentityProvider) {
        ((OidcIdentityProvider) identityProvider).refreshTokensWithFocusOnExpiredAccessToken(userSession);
      }
    } catch (Exception ex) {
      LOGGER.warn("Failed to refresh the OIDC tokens of the user session.", ex);
    }
  }

  /**
   * Carries no properties. A missing event manager is logged, not thrown.
   */
  private void fireOnlineUserUpdateEvent() {
    try {
      eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/collaboration/onlineUsersUpdated", new HashMap());
    } catch (ServiceNotFoundException e) {
      LOGGER.error("Failed to fire online users updated event", e);
    }
  }

  /**
   * Get the number of websocket connections for a given user. One user may be logged in with multiple
   * client sessions.
   *
   * @param userLoginName unique user name
   * @return the number of websocket connections of the given user.
   */
  private int getWebSocketCountForUser(String userLoginName) {
    // Sums the sizes of the socket lists across all the user's sessions, open or not. This differs
    // from getOpenWebsocketConnectionsCount. Ids in the index without a map entry add nothing.
    synchronized (SESSIONS_LOCK) {
      Set<String> userSessionIds = userToSessionIdsMap.get(userLoginName);
      if (userSessionIds == null) {
        return 0;
      }
      int wsCount = 0;
      for (String id : userSessionIds) {
        ClientSession cs = sessionMap.get(id);
        if (cs != null) {
          wsCount += cs.getWebsocketSessions().size();
        }
      }
      return wsCount;
    }
  }

  private void fireOnlineUserUpdateEventOnAddedWs(String userLoginName) {
    // Fires only when this socket is the user's first across all sessions. Example: alice already
    // had one socket in another session, so the count is now 2 and nothing fires.
    if (getWebSocketCountForUser(userLoginName) == 1) {
      fireOnlineUserUpdateEvent();
    }
  }

  private void fireOnlineUserUpdateEventOnRemovedWs(String userLoginName) {
    // Fires when no socket of the user remains after the removal, even if the user still has
    // client sessions.
    if (getWebSocketCountForUser(userLoginName) == 0) {
      fireOnlineUserUpdateEvent();
    }
  }

  /**
   * The check and the firing run under the lock. Because callers update the index first, a missing
   * key means the user's last session is gone.
   */
  private void fireOnlineUserUpdateEventOnLogout(String userLoginName) {
    synchronized (SESSIONS_LOCK) {
      if (!userToSessionIdsMap.containsKey(userLoginName)) {
        fireOnlineUserUpdateEvent();
      }
    }
  }

}

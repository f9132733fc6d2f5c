/*
 * Turns a list of client sessions into a response body. The constructor copies the list once, so
 * getCount and getSessions always work on the same entries even if the caller's list changes
 * later. getSessions builds new maps on every call, one per session, with keys in a fixed order.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer of GET status/sessions: the active client sessions, each under its non-hijackable id
 * (the session id itself is never shown) with its user, roles, impersonator and open websockets.
 */
public class ActiveSessions {

    private final List<ClientSession> clientSessions;

    public ActiveSessions(List<ClientSession> clientSessions) {
        // A null list becomes an empty one, so getCount returns 0 and getSessions an empty list,
        // not an exception.
        this.clientSessions = clientSessions == null ? new ArrayList<>() : new ArrayList<>(clientSessions);
    }

    public int getCount() {
        return clientSessions.size();
    }

    public List<Map<String, Object>> getSessions() {
        List<Map<String, Object>> sessions = new ArrayList<>();
        for (ClientSession clientSession : clientSessions) {
            UserSession userSession = clientSession.getUserSession();
            // LinkedHashMap keeps keys in insertion order, so each session is serialized as id,
            // loginName, roles, impersonator and websocketConnections, in that order.
            Map<String, Object> session = new LinkedHashMap<>();
            session.put("id", clientSession.getNonHijackableSessionId());
            // A client session can lack a user session; then loginName and impersonator are null
            // and roles stays an empty list.
            session.put("loginName", userSession == null ? null : userSession.getLoginName());
            List<String> roles = new ArrayList<>();
            if (userSession != null) {
                userSession.getRoles().forEach((Role role) -> roles.add(role.getName()));
            }
            session.put("roles", roles);
            session.put("impersonator", userSession == null ? null : userSession.getImpersonatorUsername());
            // Only the number of open websocket sessions is reported, not the sessions themselves.
            session.put("websocketConnections", clientSession.getWebsocketSessions().size());
            sessions.add(session);
        }
        return sessions;
    }
}

package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.auth.ClientSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GET status/sessions: the active client sessions.
 */
public class ActiveSessions {

   private final List<ClientSession> clientSessions;

   public ActiveSessions(List<ClientSession> clientSessions) {
      this.clientSessions = clientSessions == null ? new ArrayList<>() : new ArrayList<>(clientSessions);
   }
}

/*
 * Supplies CXF resource methods with the user session of the current request. createContext first
 * takes the session that the access filter stored on the inbound message under its property.
 * Otherwise it asks the ClientSessionManager, found through a service tracker, for the session of
 * the servlet request. The tracker is opened in the constructor and must be released through close
 * when the provider is discarded.
 */
package de.solnotor.bpc.core.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.auth.UserSession;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ext.Provider;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.osgi.framework.BundleContext;

/**
 * Gives resource methods the session of the request as <code>@Context UserSession</code>: the one
 * the access filter found, else the one the request carries, else null.
 */
@Provider
public class UserSessionContextProvider implements ContextProvider<UserSession> {

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public UserSessionContextProvider(BundleContext bundleContext) {
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    public void close() {
        clientSessionManagerTracker.close();
    }

    @Override
    public UserSession createContext(Message message) {
        // Reads from the exchange's inbound message, where the access filter's property sits; null
        // or any value that is not a UserSession falls through to the session manager.
        Object userSession = message.getExchange().getInMessage().get(BpcAccessFilter.USER_SESSION_PROPERTY);
        if (userSession instanceof UserSession) {
            return (UserSession) userSession;
        }
        try {
            return clientSessionManagerTracker.getService().getUserSession((HttpServletRequest) message.getExchange().getInMessage().get(AbstractHTTPDestination.HTTP_REQUEST));
        } catch (Exception ex) {
            return null;
        }
    }
}

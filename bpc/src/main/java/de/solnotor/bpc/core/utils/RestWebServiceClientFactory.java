package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.util.BpcTrustStore;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Creates the JAX-RS clients with which the program calls other servers.
 */
public class RestWebServiceClientFactory {

    private RestWebServiceClientFactory() {
    }

    /**
     * A new client, to be closed by the caller. With trustAllCertificates every server certificate
     * and host name is accepted; else the server must be trusted by the JVM's default trust store.
     * The JAX-RS implementation is looked up with the class loader of the host's class path.
     */
    public static Client newClient(boolean trustAllCertificates) throws NoSuchAlgorithmException, KeyManagementException {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ClientBuilder.class.getClassLoader());
        try {
            ClientBuilder builder = ClientBuilder.newBuilder();
            if (trustAllCertificates) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { new BpcTrustStore.TrustAllManager() }, null);
                builder.sslContext(sslContext).hostnameVerifier((hostname, session) -> true);
            }
            return builder.build();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}

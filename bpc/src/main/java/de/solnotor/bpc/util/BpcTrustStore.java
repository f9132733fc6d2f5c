package de.solnotor.bpc.util;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS trust of outgoing CXF clients: the JVM's default trust store, or trust in every server.
 */
public class BpcTrustStore {

    private static final Logger LOG = Logger.getLogger(BpcTrustStore.class.getName());
    private static final BpcTrustStore INSTANCE = new BpcTrustStore();

    private BpcTrustStore() {
    }

    public static BpcTrustStore getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the TLS parameters of the client's conduit. With trustAll every server certificate and
     * host name is accepted; else the server must be trusted by the JVM's default trust store.
     */
    public void setTo(WebClient webClient, boolean trustAll) throws NoSuchAlgorithmException, KeyStoreException {
        HTTPConduit conduit = WebClient.getConfig(webClient).getHttpConduit();
        TLSClientParameters tlsParameters = conduit.getTlsClientParameters();
        if (tlsParameters == null) {
            tlsParameters = new TLSClientParameters();
        }
        if (trustAll) {
            LOG.fine("Outgoing TLS connection trusts every server");
            tlsParameters.setTrustManagers(new TrustManager[] { new TrustAllManager() });
            tlsParameters.setDisableCNCheck(true);
        } else {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            tlsParameters.setTrustManagers(factory.getTrustManagers());
            tlsParameters.setDisableCNCheck(false);
        }
        conduit.setTlsClientParameters(tlsParameters);
    }

    /**
     * Trusts every server certificate.
     */
    public static final class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

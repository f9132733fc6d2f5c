package de.solnotor.bpc.core.auth.oidc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The signing keys a sign-in server publishes (its <code>jwks_uri</code>): the RSA keys meant for
 * signatures, by key id.
 */
public class JsonWebKeySet {

    private static final Logger LOG = Logger.getLogger(JsonWebKeySet.class.getName());

    private final Map<String, PublicKey> keys;

    private JsonWebKeySet(Map<String, PublicKey> keys) {
        this.keys = Collections.unmodifiableMap(keys);
    }

    /**
     * The keys of a key set document (<code>{"keys": [{"kty": "RSA", "kid": …, "n": …, "e": …}]}</code>);
     * keys of other types or uses are left out.
     */
    @SuppressWarnings("unchecked")
    public static JsonWebKeySet fromJson(Map<String, Object> document) {
        Map<String, PublicKey> keys = new LinkedHashMap<>();
        Object list = document == null ? null : document.get("keys");
        if (list instanceof List) {
            for (Object entry : (List<Object>) list) {
                if (!(entry instanceof Map)) {
                    continue;
                }
                Map<String, Object> jwk = (Map<String, Object>) entry;
                if (!"RSA".equals(jwk.get("kty")) || (jwk.get("use") != null && !"sig".equals(jwk.get("use")))) {
                    continue;
                }
                try {
                    BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get("n")));
                    BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get("e")));
                    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
                    keys.put(jwk.get("kid") == null ? "" : jwk.get("kid").toString(), key);
                } catch (GeneralSecurityException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Skipping an unreadable signing key of the sign-in server: " + ex);
                }
            }
        }
        return new JsonWebKeySet(keys);
    }

    /**
     * The key with the id; without an id, the only key of the set. Null when there is none.
     */
    public PublicKey getKey(String keyId) {
        if (keyId == null) {
            return keys.size() == 1 ? keys.values().iterator().next() : null;
        }
        return keys.get(keyId);
    }
}

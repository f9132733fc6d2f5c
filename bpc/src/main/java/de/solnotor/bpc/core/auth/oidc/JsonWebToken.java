package de.solnotor.bpc.core.auth.oidc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

/**
 * A signed JSON web token (compact form <code>header.claims.signature</code>, each part base64url
 * encoded) as the sign-in server issues it. Only RSA signatures (RS256, RS384, RS512) are checked,
 * against a key of the server's published key set.
 */
public class JsonWebToken {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private final Map<String, Object> header;
    private final Map<String, Object> claims;
    private final byte[] signingInput;
    private final byte[] signature;

    private JsonWebToken(Map<String, Object> header, Map<String, Object> claims, byte[] signingInput, byte[] signature) {
        this.header = header;
        this.claims = claims;
        this.signingInput = signingInput;
        this.signature = signature;
    }

    /**
     * Whether the text has the form of a signed token (three dot-separated parts).
     */
    public static boolean isJsonWebToken(String token) {
        return token != null && token.split("\\.", -1).length == 3;
    }

    /**
     * The token's parts, not yet checked; an IllegalArgumentException when it is no token.
     */
    public static JsonWebToken parse(String token) {
        if (!isJsonWebToken(token)) {
            throw new IllegalArgumentException("Not a signed JSON web token");
        }
        String[] parts = token.split("\\.", -1);
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            Map<String, Object> header = MAPPER.readValue(decoder.decode(parts[0]), MAP_TYPE);
            Map<String, Object> claims = MAPPER.readValue(decoder.decode(parts[1]), MAP_TYPE);
            byte[] signingInput = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
            return new JsonWebToken(header, claims, signingInput, decoder.decode(parts[2]));
        } catch (IOException | IllegalArgumentException ex) {
            throw new IllegalArgumentException("Malformed JSON web token: " + ex.getMessage(), ex);
        }
    }

    public String getAlgorithm() {
        Object alg = header.get("alg");
        return alg == null ? null : alg.toString();
    }

    public String getKeyId() {
        Object kid = header.get("kid");
        return kid == null ? null : kid.toString();
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    /**
     * Whether the signature was made with the private key of the given public key, by the
     * algorithm the header names; false for any algorithm other than RS256, RS384 and RS512.
     */
    public boolean isSignedBy(PublicKey publicKey) {
        String javaAlgorithm = javaSignatureAlgorithm(getAlgorithm());
        if (javaAlgorithm == null || publicKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(javaAlgorithm);
            verifier.initVerify(publicKey);
            verifier.update(signingInput);
            return verifier.verify(signature);
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    /**
     * The JDK name of a token signature algorithm, or null when it is not supported here.
     */
    static String javaSignatureAlgorithm(String algorithm) {
        if (algorithm == null) {
            return null;
        }
        switch (algorithm) {
            case "RS256":
                return "SHA256withRSA";
            case "RS384":
                return "SHA384withRSA";
            case "RS512":
                return "SHA512withRSA";
            default:
                return null;
        }
    }
}

/*
 * Builds hard-to-guess ids by hashing a fresh random UUID together with extra random bytes and the
 * current nano time. The shared SecureRandom is the only state.
 */
package de.solnotor.bpc.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.UUID;

public class UUIDGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private UUIDGenerator() {
    }

    /**
     * A new unique id: the SHA-256 of a random UUID and further random bytes, as 64 lower-case hex
     * characters.
     */
    public static String randomUUID() {
        UUID uuid = UUID.randomUUID();
        byte[] salt = new byte[32];
        RANDOM.nextBytes(salt);
        // The UUID's two longs take 16 bytes, the salt 32 and nanoTime 8, so the buffer holds 56
        // bytes in total.
        ByteBuffer input = ByteBuffer.allocate(16 + salt.length + Long.BYTES);
        input.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).put(salt).putLong(System.nanoTime());
        try {
            // SHA-256 yields 32 bytes, which HexFormat turns into 64 lower-case hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input.array()));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }
}

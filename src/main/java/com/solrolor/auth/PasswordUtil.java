/*
 * Turns passwords into PBKDF2-HMAC-SHA256 strings and checks passwords against them. hash draws a
 * fresh 16-byte salt from one shared SecureRandom and derives 256 bits at 65536 iterations. verify
 * reads the iteration count and salt back from the stored string, not from the constants, and
 * reruns the same derivation through pbkdf2.
 */
package com.solrolor.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 password hashes. The stored form is "pbkdf2$iterations$salt$hash", salt and hash
 * in Base64, so that the parameters travel with each hash.
 */
public final class PasswordUtil {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtil() {
    }

    public static String hash(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return "pbkdf2$" + ITERATIONS + "$" + base64.encodeToString(salt) + "$"
                + base64.encodeToString(pbkdf2(password, salt, ITERATIONS));
    }

    public static boolean verify(String password, String hash) {
        // A null hash becomes an empty array and fails the check below. A bare password such as
        // "geheim123" splits into one part and is rejected the same way.
        String[] parts = hash == null ? new String[0] : hash.split("\\$");
        if (parts.length != 4 || !parts[0].equals("pbkdf2")) {
            return false;
        }
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            byte[] expected = base64.decode(parts[3]);
            // A malformed Base64 part, a non-numeric count (NumberFormatException is an
            // IllegalArgumentException) or a count PBEKeySpec refuses all end in the catch and
            // give false.
            byte[] actual = pbkdf2(password, base64.decode(parts[2]), Integer.parseInt(parts[1]));
            // isEqual compares the whole arrays rather than stopping at the first differing byte,
            // and returns false when the lengths differ.
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Turns the checked exception into an unchecked one, so hash and verify declare
            // nothing.
            throw new IllegalStateException("PBKDF2 not available", e);
        }
    }
}

// Stand-in for the vendor's password library (com.atlassian.security.password): salted
// PBKDF2-HMAC-SHA1 hashes, stored as "{PBKDF2}" + base64(salt + derived key).
package com.atlassian.security.password;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DefaultPasswordEncoder implements PasswordEncoder {
    /**
     * Hashes made here start with this prefix, but the real encoder writes "{PKCS5S2}", so hashes
     * from the real library fail canDecodePassword in this stub and give false from
     * isValidPassword.
     */
    private static final String PREFIX = "{PBKDF2}";
    private static final int SALT_LENGTH = 16;
    private static final int KEY_LENGTH = 32;
    private static final int ITERATIONS = 10000;

    private static final DefaultPasswordEncoder DEFAULT_INSTANCE = new DefaultPasswordEncoder();

    private final SecureRandom random = new SecureRandom();

    public static PasswordEncoder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public String encodePassword(String rawPassword) {
        if (rawPassword == null)
            throw new IllegalArgumentException("password must not be null");
        byte[] salt = new byte[SALT_LENGTH];
        synchronized (random) {
            random.nextBytes(salt);
        }
        byte[] key = derive(rawPassword, salt);
        byte[] stored = new byte[SALT_LENGTH + KEY_LENGTH];
        System.arraycopy(salt, 0, stored, 0, SALT_LENGTH);
        System.arraycopy(key, 0, stored, SALT_LENGTH, KEY_LENGTH);
        return PREFIX + Base64.getEncoder().encodeToString(stored);
    }

    public boolean isValidPassword(String rawPassword, String encodedPassword) {
        if (rawPassword == null || !canDecodePassword(encodedPassword))
            return false;
        byte[] stored = decode(encodedPassword.substring(PREFIX.length()));
        if (stored.length != SALT_LENGTH + KEY_LENGTH)
            return false;
        byte[] salt = Arrays.copyOfRange(stored, 0, SALT_LENGTH);
        byte[] expected = Arrays.copyOfRange(stored, SALT_LENGTH, stored.length);
        return MessageDigest.isEqual(expected, derive(rawPassword, salt));
    }

    public boolean canDecodePassword(String encodedPassword) {
        return encodedPassword != null && encodedPassword.startsWith(PREFIX);
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static byte[] derive(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH * 8);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }
}

// Stand-in for the vendor's random library (com.atlassian.security.random): hex tokens of 20
// random bytes.
package com.atlassian.security.random;

public final class DefaultSecureTokenGenerator {
    private static final DefaultSecureTokenGenerator INSTANCE = new DefaultSecureTokenGenerator();
    private static final int TOKEN_BYTES = 20;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DefaultSecureTokenGenerator() {
    }

    public static DefaultSecureTokenGenerator getInstance() {
        return INSTANCE;
    }

    public String generateToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        DefaultSecureRandomService.getInstance().nextBytes(bytes);
        char[] chars = new char[TOKEN_BYTES * 2];
        for (int i = 0; i < TOKEN_BYTES; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}

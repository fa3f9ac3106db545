// Stand-in for the vendor's random library (com.atlassian.security.random): one shared
// java.security.SecureRandom.
package com.atlassian.security.random;

import java.security.SecureRandom;

public final class DefaultSecureRandomService implements SecureRandomService {
    private static final DefaultSecureRandomService INSTANCE = new DefaultSecureRandomService();

    private final SecureRandom random = new SecureRandom();

    private DefaultSecureRandomService() {
    }

    public static SecureRandomService getInstance() {
        return INSTANCE;
    }

    public synchronized void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }

    public synchronized int nextInt() {
        return random.nextInt();
    }

    public synchronized long nextLong() {
        return random.nextLong();
    }
}

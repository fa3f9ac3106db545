// Stand-in for the vendor's random library (com.atlassian.security.random): a source of
// cryptographically strong random values.
package com.atlassian.security.random;

public interface SecureRandomService {

    void nextBytes(byte[] bytes);

    int nextInt();

    long nextLong();
}

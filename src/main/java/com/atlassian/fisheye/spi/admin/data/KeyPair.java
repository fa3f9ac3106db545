/*
 * An immutable holder of public and private key text, set once at construction. Nothing checks
 * that the keys match or are non-null.
 */
package com.atlassian.fisheye.spi.admin.data;

/**
 * An ssh key pair in OpenSSH text form.
 */
public class KeyPair {
    private final String publicKey;
    private final String privateKey;

    public KeyPair(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}

package com.atlassian.fecru.security;

/**
 * A key pair saved in the instance's auth directory, known by the name of its private key file.
 */
public class SshKey {
    private final String name;
    private final String publicKey;
    private final boolean encrypted;

    public SshKey(String name, String publicKey, boolean encrypted) {
        this.name = name;
        this.publicKey = publicKey;
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the public key's contents, or null if only the private key was saved
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * @return true if the private key needs a passphrase
     */
    public boolean isEncrypted() {
        return encrypted;
    }
}

/*
 * Holds this server's identity for applications that trust it. The id, the key pair and an
 * encryption provider are fixed at construction, and the getters return them unchanged.
 */
package com.atlassian.fisheye.trustedapplications;

import com.atlassian.security.auth.trustedapps.CurrentApplication;
import com.atlassian.security.auth.trustedapps.EncryptionProvider;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * This server's identity towards the applications that trust it: an id and a key pair, kept in
 * the config.
 */
public class FisheyeCurrentApplication implements CurrentApplication {
    private final EncryptionProvider encryptionProvider;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final String id;

    /**
     * None of the arguments is checked; a null key or id is returned as null by its getter.
     */
    public FisheyeCurrentApplication(EncryptionProvider encryptionProvider, PublicKey publicKey, PrivateKey privateKey, String id) {
        this.encryptionProvider = encryptionProvider;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}

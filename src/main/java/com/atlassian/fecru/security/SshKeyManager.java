package com.atlassian.fecru.security;

import com.atlassian.fisheye.spi.admin.data.KeyPair;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Creates, stores and finds the SSH keys repositories are accessed with.
 */
public interface SshKeyManager {

    /**
     * @return the absolute path of the named private key, or null for a null name
     */
    String getPrivateKeyPath(String keyname);

    String getPublicKeyContents(String keyname) throws IOException;

    File getPublicKey(String keyname);

    /**
     * @return a new key pair, not saved; the public key is labelled with the key name and site
     */
    KeyPair generateKeyPair(String keyName);

    SshKey generateAndSaveKeyPair(String keyPrefix) throws NoSuchAlgorithmException, IOException, JSchException, InvalidKeySpecException;

    /**
     * @return true if the private key needs a passphrase
     */
    boolean isEncrypted(String privateContents) throws JSchException, IOException;

    /**
     * Saves the keys under a free name starting with keyPrefix.
     */
    SshKey saveKeyPair(String keyPrefix, String publicContents, String privateContents) throws IOException, JSchException;

    boolean removeKey(String keyName);

    /**
     * @return the path of the ssh executable, or null if none is on the path
     */
    String getPathToSshExecutable();
}

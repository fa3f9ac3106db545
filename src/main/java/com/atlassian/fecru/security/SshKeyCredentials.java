package com.atlassian.fecru.security;

import java.io.File;

/**
 * A private key file (with its passphrase, if any) that ssh uses to reach the repository.
 */
public class SshKeyCredentials implements Credentials {
    private final File privateKey;
    private final String passphrase;

    public SshKeyCredentials(File privateKey, String passphrase) {
        this.privateKey = privateKey;
        this.passphrase = passphrase;
    }

    public File getPrivateKey() {
        return privateKey;
    }

    public String getPassphrase() {
        return passphrase;
    }
}

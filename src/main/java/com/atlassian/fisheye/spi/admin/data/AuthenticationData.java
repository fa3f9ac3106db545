/*
 * A mutable bean for a repository's credentials: the style starts at NONE and every credential
 * field starts null. No setter checks the credential fields against the style, so a PASSWORD
 * instance may still carry key fields.
 */
package com.atlassian.fisheye.spi.admin.data;

/**
 * How a repository authenticates: the style, and the password, or the ssh key (name, passphrase,
 * key pair) it uses.
 */
public class AuthenticationData {
    /**
     * Because of this default, a fresh instance returns NONE rather than null until
     * setAuthenticationStyle is called.
     */
    private AuthenticationStyle authenticationStyle = AuthenticationStyle.NONE;
    private String password;
    private String keyName;
    private String passphrase;
    private String publicKey;
    private String privateKey;

    /**
     * Reads the same field that setAuthenticationStyle writes.
     */
    public AuthenticationStyle getAuthenticationType() {
        return authenticationStyle;
    }

    public void setAuthenticationStyle(AuthenticationStyle authenticationStyle) {
        this.authenticationStyle = authenticationStyle;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}

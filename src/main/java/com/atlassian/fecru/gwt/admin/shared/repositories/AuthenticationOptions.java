package com.atlassian.fecru.gwt.admin.shared.repositories;

import com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle;

/**
 * How a Git or Mercurial repository authenticates: none, a password, or an SSH key (stored, or
 * generated and held in the session under keyName until saved).
 */
public class AuthenticationOptions implements com.google.gwt.user.client.rpc.IsSerializable {
    private AuthenticationStyle style;
    private String password;
    private String keyName;
    private String passphrase;
    private String publicKey;

    protected AuthenticationOptions() {
    }

    public AuthenticationOptions(AuthenticationStyle style, String password, String keyName, String passphrase, String publicKey) {
        this.style = style;
        this.password = password;
        this.keyName = keyName;
        this.passphrase = passphrase;
        this.publicKey = publicKey;
    }

    public AuthenticationStyle getStyle() {
        return style;
    }

    public void setStyle(AuthenticationStyle style) {
        this.style = style;
    }

    public String getPassword() {
        return password;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}

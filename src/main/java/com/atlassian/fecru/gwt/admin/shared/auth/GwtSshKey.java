package com.atlassian.fecru.gwt.admin.shared.auth;

/**
 * A generated SSH key pair as the admin UI gets it: the name it is held under in the session, and
 * its public key.
 */
public class GwtSshKey implements com.google.gwt.user.client.rpc.IsSerializable {
    private String keyName;
    private String publicKey;

    protected GwtSshKey() {
    }

    public GwtSshKey(String keyName, String publicKey) {
        this.keyName = keyName;
        this.publicKey = publicKey;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getPublicKey() {
        return publicKey;
    }
}

package com.atlassian.fecru.gwt.admin.shared.auth;

/**
 * How a repository authenticates. GEN_SSH_KEY_PAIR is a key pair generated in the admin UI and held
 * in the session until the repository is saved.
 */
public enum AuthenticationStyle implements com.google.gwt.user.client.rpc.IsSerializable {
    NONE, PASSWORD, SSH_KEY_WITHOUT_PASSPHRASE, SSH_KEY_WITH_PASSPHRASE, GEN_SSH_KEY_PAIR
}

package com.atlassian.fisheye.spi.admin.data;

/**
 * How a repository authenticates.
 */
public enum AuthenticationStyle {
    NONE, PASSWORD, SSH_KEY_WITHOUT_PASSPHRASE, SSH_KEY_WITH_PASSPHRASE
}

/*
 * Stateless: init and close do nothing, every token lookup returns null and both checks return
 * false, so no user is authenticated through it.
 */
package com.evbevex.fisheye.user.plugin;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Used when the configured custom authenticator cannot be created: it authenticates nobody and
 * grants no access.
 */
public class NullFishEyeAuthenticator implements FishEyeAuthenticator {

    public void init(Properties properties) {
    }

    public void close() {
    }

    public AuthToken checkPassword(String username, String password) {
        return null;
    }

    public AuthToken recreateAuth(String username) {
        return null;
    }

    public AuthToken checkRequest(HttpServletRequest request) {
        return null;
    }

    public boolean hasPermissionToAccess(AuthToken token, String repositoryName, String constraint) {
        // This is false even when the constraint is null, so no repository is opened to any token.
        return false;
    }

    public boolean isRequestUserStillValid(String username, HttpServletRequest request) {
        // Returning false treats any user first recognised from a request as no longer valid.
        return false;
    }
}

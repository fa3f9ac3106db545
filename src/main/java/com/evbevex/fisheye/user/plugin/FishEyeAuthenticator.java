package com.evbevex.fisheye.user.plugin;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A custom authenticator, named by class in the security config. It needs a public no-argument
 * constructor; init is called once with the configured properties.
 */
public interface FishEyeAuthenticator {

    void init(Properties properties) throws Exception;

    void close();

    /**
     * @return a token for the user, or null if the name and password do not match
     */
    AuthToken checkPassword(String username, String password);

    /**
     * @return a token for a user that logged in earlier, or null if the user is no longer known
     */
    AuthToken recreateAuth(String username);

    /**
     * @return a token for the user the request is already authenticated as, or null
     */
    AuthToken checkRequest(HttpServletRequest request);

    /**
     * @param constraint the repository's custom constraint, or null if it has none
     */
    boolean hasPermissionToAccess(AuthToken token, String repositoryName, String constraint);

    boolean isRequestUserStillValid(String username, HttpServletRequest request);
}

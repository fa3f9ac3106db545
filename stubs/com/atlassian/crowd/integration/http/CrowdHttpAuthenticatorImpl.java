// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// signs in through the client, so with the stand-in client no request is ever signed in.
package com.atlassian.crowd.integration.http;

import com.atlassian.crowd.integration.http.util.CrowdHttpTokenHelper;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CrowdHttpAuthenticatorImpl implements CrowdHttpAuthenticator {
    private static final String TOKEN_NAME = "crowd.token_key";

    private final CrowdClient client;
    private final ClientProperties clientProperties;
    private final CrowdHttpTokenHelper tokenHelper;

    public CrowdHttpAuthenticatorImpl(CrowdClient client, ClientProperties clientProperties, CrowdHttpTokenHelper tokenHelper) {
        this.client = client;
        this.clientProperties = clientProperties;
        this.tokenHelper = tokenHelper;
    }

    public User authenticate(HttpServletRequest request, HttpServletResponse response, String username, String password) throws Exception {
        return client.authenticateUser(username, password);
    }

    /**
     * No token is ever issued, so no request is signed in.
     */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }

    public User getUser(HttpServletRequest request) {
        return null;
    }

    public String getToken(HttpServletRequest request) {
        return tokenHelper.getCrowdToken(request, TOKEN_NAME);
    }

    public void logout(HttpServletRequest request, HttpServletResponse response) {
    }
}

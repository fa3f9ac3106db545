// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// signs users in and out through the service for a web request.
package com.atlassian.crowd.integration.http;

import com.atlassian.crowd.model.user.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CrowdHttpAuthenticator {

    User authenticate(HttpServletRequest request, HttpServletResponse response, String username, String password) throws Exception;

    boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws Exception;

    User getUser(HttpServletRequest request) throws Exception;

    /**
     * @return the request's sign-on token, or null
     */
    String getToken(HttpServletRequest request);

    void logout(HttpServletRequest request, HttpServletResponse response) throws Exception;
}

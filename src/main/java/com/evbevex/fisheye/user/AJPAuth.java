/*
 * Authenticates users by the remote user name that the servlet container puts on the request,
 * rather than by checking a password. Password login, recreation by name and token lookup all go
 * through checkUsername, which wraps a non-null name in a token and returns null otherwise. The
 * request's remote user is passed through UserUtils.sanitize first. isRequestUserStillValid
 * compares a session's user against that name on later requests, and authorization is left to the
 * default result.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config1.AjpAuthConfigType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Authenticator that trusts the remote user delegated by the container in the request.
 */
public class AJPAuth extends BaseAuth {


    /**
     * the AjpAuthTok but does not have extra data
     */
    public static class AjpAuthTok extends AuthTok {
        private final String username;


        /**
         * permCacheTTL goes to AuthTok's repository permission cache, where 0 leaves the cache
         * off.
         */
        AjpAuthTok(long permCacheTTL, String username) {
            super(permCacheTTL);
            this.username = username;
        }

        public String getEmail() {
            // This token carries only a username, so email and display name are null.
            return null;
        }

        public String getUsername() {
            return username;
        }

        public String getDisplayName() {
            return null;
        }

        public User.AuthType getAuthType() {
            return User.AuthType.AJP;
        }
    }


    private final boolean isAutoAdd;


    public AJPAuth(AjpAuthConfigType cfg) {
        this(cfg, Logs.APP_LOG);
    }

    public AJPAuth(AjpAuthConfigType cfg, Logger appLog) {
        super(appLog);
        // ttl is not set here, so tokens get BaseAuth's default of 0 and their permission cache
        // stays disabled.
        this.isAutoAdd = cfg.getAutoAdd();

    }


    public User.AuthType getAuthType() {
        return User.AuthType.AJP;
    }

    public void close() {
        // nothing to do
    }

    public boolean getAutoAdd() {
        return this.isAutoAdd;
    }

    public AuthTok authenticate(String username, String password, HttpServletRequest request, HttpServletResponse response) {
        // The password is not checked; whether a token comes back depends only on username being
        // non-null.
        return checkUsername(username);
    }

    public boolean hasPermissionToAccess(AuthTok authTok, boolean defaultResult, RepositoryHandle rep) {
        // authentication strategies are orthogonal to authorization.
        return defaultResult;
    }

    public AuthTok recreateAuth(String username) {
        return checkUsername(username);
    }

    public AuthTok getToken(HttpServletRequest req, HttpServletResponse resp) {
        // The name comes from the container via sanitize, not from any caller-supplied value.
        String username = this.getRemoteUser(req);

        return checkUsername(username);
    }

    // Check that the user in cur session still matches delegated user in request.
    @Override
    public boolean isRequestUserStillValid(UserLogin user, AuthTok authTok, HttpServletRequest request, HttpServletResponse response) {
        String ulUser = user.getUsername();
        // The comparison is exact and case-sensitive, and a request with no remote user also gives
        // false, because equals(null) is false.
        if (!ulUser.equals(this.getRemoteUser(request))) {
            Logs.APP_LOG.info(
                    "User: '" + ulUser + "' does not match request delegated user: '" + this.getRemoteUser(request) + "'");
            return false;
        }
        return true;
    }

    private AuthTok checkUsername(String username) {

        // A null username gives a null token, which the Auth contract treats as not authenticated.
        return username != null ? new AjpAuthTok(this.ttl, username) : null;
    }

    private String getRemoteUser(HttpServletRequest request) {
        String username = request.getRemoteUser();
        username = UserUtils.sanitize(username);
        return username;
    }
}

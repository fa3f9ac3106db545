/*
 * Holds a logged-in user's identity, serving as both the application Principal and
 * java.security.Principal. It also keeps the AuthTok and LoginCookie used to log in, either of
 * which may be null.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.util.StringUtil;

import java.io.Serializable;

public class UserLogin implements Principal, java.security.Principal, Serializable {
    private final AuthTok authTok;
    private final LoginCookie cookie;
    private String displayName;
    private final String username;

    /**
     * @param authTok may be null
     * @param cookie  may be null
     */
    public UserLogin(User feuser, AuthTok authTok, LoginCookie cookie) {
        // The username and display name are copied once here, so feuser must be non-null and later
        // changes to it are not seen.
        this.username = feuser.getUsername();
        this.authTok = authTok;
        this.cookie = cookie;
        this.displayName = feuser.getDisplayName();
    }

    public String getName() {
        return getUsername();
    }

    public final String getUserName() {
        return getUsername();
    }


    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    AuthTok getAuthTok() {
        return authTok;
    }

    public LoginCookie getCookie() {
        return cookie;
    }

    /**
     * Keeps the current name whenever StringUtil.nullOrEmpty is true for s.
     */
    public void resetDisplayName(String s) {
        if (!StringUtil.nullOrEmpty(s))
            this.displayName = s;
    }

    public String toString() {
        return "UserLogin:" + getName() + " (" + getDisplayName() + ")";
    }

    /**
     * Null when the login carried no AuthTok.
     */
    public User.AuthType getAuthType() {
        return authTok!=null ? authTok.getAuthType() : null;
    }
}

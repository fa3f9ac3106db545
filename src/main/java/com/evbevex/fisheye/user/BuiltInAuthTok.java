package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;

/**
 * The token of a user whose password is checked against FishEye's own database. Built-in users
 * need no repository permission cache.
 */
public class BuiltInAuthTok extends AuthTok {
    private final String username;
    private final String displayName;
    private final String email;

    public BuiltInAuthTok(User user) {
        super(0);
        this.username = user.getUsername();
        this.displayName = user.getDisplayName();
        this.email = user.getEmail();
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public User.AuthType getAuthType() {
        return User.AuthType.BUILTIN;
    }
}

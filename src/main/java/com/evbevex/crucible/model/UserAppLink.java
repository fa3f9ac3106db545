package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;

/**
 * A user's setting for an application link: whether to stop asking the linked application for
 * data on the user's behalf (e.g. when the user will not authorise it).
 */
public class UserAppLink {
    private Integer id;
    private User user;
    private String appLinkId;
    private boolean ignore = false;

    public UserAppLink() {
    }

    public UserAppLink(User user, String appLinkId) {
        this.user = user;
        this.appLinkId = appLinkId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getAppLinkId() {
        return appLinkId;
    }

    public void setAppLinkId(String appLinkId) {
        this.appLinkId = appLinkId;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }
}

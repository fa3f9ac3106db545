package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;

/**
 * A group name with (some of) its members, as offered when picking reviewers.
 */
public class GroupOfUsers {
    private final String groupName;
    private final Iterable<User> users;

    public GroupOfUsers(String groupName, Iterable<User> users) {
        this.groupName = groupName;
        this.users = users;
    }

    public String getGroupName() {
        return groupName;
    }

    public Iterable<User> getUsers() {
        return users;
    }
}

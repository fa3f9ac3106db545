package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.user.action.view.PersonDO;

/**
 * A user's row in the people list. The statistics of every committer mapped to the user add up
 * here.
 */
public class UserData extends PersonDO {
    private final User user;

    public UserData(User user) {
        super(user.getUsername(), user.getDisplayName());
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}

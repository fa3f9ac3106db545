package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

import java.util.List;

/**
 * Base of the admin actions that work on one user. The form binds its fields onto {@link #getUser()}.
 */
public abstract class BaseUserAdminAction extends BaseAdminAction {
    /**
     * The user being edited: a blank one for a new user, or the one loaded by {@link #loadUser}.
     */
    @SuppressWarnings("deprecation")
    protected User user = new User();

    /**
     * @throws IllegalArgumentException if no user name was given
     */
    public static void assertUserName(String uname) {
        if (StringUtil.nullOrEmpty(uname)) {
            throw new IllegalArgumentException("No user name given");
        }
    }

    /**
     * @return the named user, active or not, or null if there is none
     */
    protected User loadUser(String uname) {
        return getUserManager().getUser(uname);
    }

    public User getUser() {
        return user;
    }

    /**
     * @return the names of the groups the user is in
     */
    public List<String> getUserGroups() {
        return getUserManager().getGroupsForUser(user.getUsername());
    }
}

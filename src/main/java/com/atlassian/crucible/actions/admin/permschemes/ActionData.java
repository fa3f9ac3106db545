/*
 * Wraps one action, passing through its name and display name, and gathers the grantees from
 * setters and add methods. The two flags start false. The three sets are LinkedHashSets that keep
 * insertion order and are returned live, so callers that change them change this object.
 */
package com.atlassian.crucible.actions.admin.permschemes;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.managers.UserActionManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One review action of a permission scheme and who is granted it: all logged-in users, anonymous
 * users, named users, groups and review roles.
 */
public class ActionData {
    private final UserActionManager.Action action;
    private boolean allUsers;
    private boolean anonymousUsers;
    private final Set<User> users = new LinkedHashSet<User>();
    private final Set<String> groups = new LinkedHashSet<String>();
    private final Set<String> roles = new LinkedHashSet<String>();

    /**
     * The action is not checked; a null one makes getName and getDisplayName throw
     * NullPointerException.
     */
    public ActionData(UserActionManager.Action action) {
        this.action = action;
    }

    public String getName() {
        return action.getName();
    }

    public String getDisplayName() {
        return action.getDisplayName();
    }

    public boolean isAllUsers() {
        return allUsers;
    }

    public void setAllUsers(boolean allUsers) {
        this.allUsers = allUsers;
    }

    public boolean isAnonymousUsers() {
        return anonymousUsers;
    }

    public void setAnonymousUsers(boolean anonymousUsers) {
        this.anonymousUsers = anonymousUsers;
    }

    public Set<User> getUsers() {
        return users;
    }

    /**
     * Adding a user already present, as User's equals judges it, leaves the set unchanged and
     * keeps the first position.
     */
    public void addUser(User user) {
        users.add(user);
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void addGroup(String group) {
        groups.add(group);
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void addRole(String role) {
        roles.add(role);
    }
}

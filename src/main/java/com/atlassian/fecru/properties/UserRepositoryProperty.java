package com.atlassian.fecru.properties;

import com.atlassian.fecru.user.User;

/**
 * A named value a user keeps for one repository, such as the branch last selected there.
 */
public class UserRepositoryProperty extends BaseRepositoryProperty {
    private User user;

    public UserRepositoryProperty() {
    }

    public UserRepositoryProperty(User user, String repository, String name, String value) {
        super(repository, name, value);
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}

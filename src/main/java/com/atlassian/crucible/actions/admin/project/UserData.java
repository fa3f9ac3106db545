package com.atlassian.crucible.actions.admin.project;

/**
 * A user as the project and permission scheme forms show and submit it. Two are equal when they
 * name the same user.
 */
public class UserData {
    private final Integer id;
    private final String username;
    private final String displayName;

    public UserData(Integer id, String username, String displayName) {
        this.id = id;
        this.username = username;
        this.displayName = displayName;
    }

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserData && (username == null ? ((UserData) o).username == null : username.equals(((UserData) o).username));
    }

    @Override
    public int hashCode() {
        return username == null ? 0 : username.hashCode();
    }
}

package com.atlassian.crucible.spi.data;

import java.io.Serializable;

/**
 * A user as the services show it: user name, display name, profile url and avatar url. Users are
 * equal when their user names are.
 */
public class UserData implements Serializable {
    /** Stands for the anonymous user where a user is required. */
    public static final UserData ANONYMOUS = new UserData("anonymous", "Anonymous", null, null);

    private final String userName;
    private final String displayName;
    private final String url;
    private final String avatarUrl;

    public UserData(String userName, String displayName, String url, String avatarUrl) {
        this.userName = userName;
        this.displayName = displayName;
        this.url = url;
        this.avatarUrl = avatarUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserData)) {
            return false;
        }
        String other = ((UserData) o).userName;
        return userName == null ? other == null : userName.equals(other);
    }

    @Override
    public int hashCode() {
        return userName == null ? 0 : userName.hashCode();
    }

    @Override
    public String toString() {
        return userName;
    }
}

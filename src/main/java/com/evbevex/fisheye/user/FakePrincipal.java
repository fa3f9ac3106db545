package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Principal;

/**
 * A principal standing for a user who is not logged in on the current request, so permission checks
 * can be made on that user's behalf.
 */
public final class FakePrincipal implements Principal {
    private final String userName;
    private final String displayName;

    private FakePrincipal(String userName, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
    }

    /**
     * @return the user's principal, or the anonymous principal for a null user
     */
    public static Principal makeFake(User user) {
        if (user == null)
            return Principal.Anonymous.ANON;
        return new FakePrincipal(user.getUsername(), user.getDisplayName());
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String toString() {
        return "FakePrincipal:" + userName;
    }
}

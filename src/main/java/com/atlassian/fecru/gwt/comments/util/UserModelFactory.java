package com.atlassian.fecru.gwt.comments.util;

import com.atlassian.fecru.gwt.comments.shared.UserModel;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;

/**
 * Makes the comment widgets' view of a user.
 */
public final class UserModelFactory {
    private UserModelFactory() {
    }

    /**
     * @return the user's name, display name and avatar url; null for a null user
     */
    public static UserModel fromUser(User user) {
        return user == null ? null
                : new UserModel(user.getUsername(), user.getDisplayName(), AvatarTypeInfo.getFullAvatarUrl(user, null));
    }
}

/*
 * Decides whether a user's email and display name are managed locally or refreshed from an
 * external authentication provider, and enforces that decision for the settings action. The user
 * is looked up once in the constructor and fixed for the helper's lifetime.
 * isRefreshedDuringSynchronisation drives both the setter guard, which throws, and the form
 * validation, which only checks non-blank values for locally managed users.
 */
package com.evbevex.fisheye.web.profile.actions;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.xwork.ActionSupport;

import org.apache.commons.lang.StringUtils;

public class ExternalUserHelper {
    private final User user;
    private final UserManager userManager;

    public ExternalUserHelper(String userName, UserManager userManager) {
        // A missing active user throws at once, so every other method can rely on user being
        // non-null.
        this.user = userManager.getActiveUser(userName);
        if (user == null) {
            throw new RuntimeException("No user found for name '" + userName + "'");
        }
        this.userManager = userManager;
    }

    public void checkUserNotExternal(String field) {
        if (isRefreshedDuringSynchronisation()) {
            throw new IllegalStateException("The user '" + user.getUsername() + "' has authentication type " + user.getAuthType()
                    + " which doesn't allow their " + field + " to be changed.");        
        }
    }

    public void validateUserFields(ActionSupport action, String email, String displayName) {
        // External users are not checked here because their email and display name are not
        // editable. Blank values are reported as action errors, not field errors.
        if (!isRefreshedDuringSynchronisation()) {
            checkNotEmpty(action, "email address", email);
            checkNotEmpty(action, "display name", displayName);
        }
    }

    private void checkNotEmpty(ActionSupport action, String fieldName, String value) {
        if (StringUtils.isBlank(value)) {
            action.addActionError("A value must be provided for " + fieldName);
        }
    }

    public boolean isRefreshedDuringSynchronisation() {
        // True only when all three hold: the user is not BUILTIN, an authentication provider is
        // configured, and that provider refreshes existing users.
        return user.getAuthType() != User.AuthType.BUILTIN &&
                userManager.getAuthenticationProvider() != null && userManager.getAuthenticationProvider().isRefreshExistingUsers();
    }

    public User getUser() {
        return user;
    }
}

/*
 * Backs the admin form that creates a user. doDefault pre-sets the Crucible flag from the config
 * and the license headroom. validate trims the requested name onto the shared user object and
 * records field errors for a taken name, a taken email, an invalid name or a missing auth type,
 * and it hands built-in passwords to PasswordActionUtils.checkPassword. execute then adds the user
 * with password1 and applies the Crucible flag. A license refusal on the Crucible step still ends
 * in "success" with a message, while database or license-policy failures return "input".
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.managers.InviteManager;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.util.PasswordActionUtils;

import javax.annotation.Resource;

public class UserAddAdminAction extends BaseUserAdminAction {
    private String username;
    private String password1;
    private String password2;
    /**
     * Applied to the new user after creation; doDefault seeds it, and setCrucibleEnabled can
     * overwrite it.
     */
    private boolean crucibleEnabled;
    @Resource private LicenseManager licenseManager;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword1() {
        return password1;
    }

    public void setPassword1(String password1) {
        this.password1 = password1;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public boolean isCrucibleUserAllowed() {
        // True only when the configuration is Crucible and the license manager allows one more
        // Crucible user; the config check comes first, so the license manager is not queried
        // otherwise.
        return rootConfig.isCrucible() && licenseManager.isFurtherCrucibleUserAllowed();
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        crucibleEnabled = isCrucibleUserAllowed();
        return super.doDefault();
    }

    public String execute() {
        try {
            UserManager um = getUserManager();
            // addUser returns the stored user, which replaces the form object so the Crucible step
            // below uses its username and email.
            user = um.addUser(user, password1);

            try {
                // A LicenseException from either call in this block is caught here, so the action
                // still returns "success" with only a message rather than an error.
                um.setCrucibleEnabled(user.getUsername(), crucibleEnabled);
                InviteManager.deleteCrucibleInviteUser(user.getEmail(), user);
            } catch (LicenseException e) {
                // the user is still created ok
                addActionMessage("The user could not be enabled in Crucible: " + e.getMessage());
            }
            return "success";
        } catch (DbException e) {
            Logs.APP_LOG.warn("problem adding user", e);
            addActionError("The user could not be created because of an internal error (please check the logs for more information).");
        } catch (LicensePolicyException e) {
            Logs.APP_LOG.warn("problem adding user", e);
            addActionError("The user could not be created: " + e.getMessage());
        }
        // Reached only after a DbException or LicensePolicyException, so the form is shown again
        // with the recorded error.
        return "input";
    }

    @Override
    public void validate() {
        if (hasErrors()) return;

        UserManager um = getUserManager();
        // Trims the submitted name and renames the form user, e.g. "  alice " becomes "alice";
        // every later check and the addUser call in execute use this trimmed name.
        user = user.rename(username.trim());

        try {
            if (um.userExists(user.getUsername())) {
                addFieldError("username", "An user with that name already exists");
            }

            // Email uniqueness is checked only for a non-empty address.
            if (!StringUtil.nullOrEmpty(user.getEmail())) {
                String existingUser = um.getUsernameByEmail(user.getEmail());
                if (existingUser != null) {
                    addFieldError("user.email", "The user's email address must be unique, but it is currently used by " + existingUser);
                }
            }

            if (!um.isUserNameValid(user.getUsername())) {
                addFieldError("username", "Username can only contain alphanumeric, underscore, at ('@'), dot, dash or backslash");
            }

        } catch (DbException e) {
            Logs.APP_LOG.warn("problem adding user", e);
            addActionError("The user could not be created because of an internal error (please check the logs for more information).");
        }

        // A null auth type is not BUILTIN, so after this error the branch below also clears both
        // passwords.
        if (user.getAuthType() == null) {
            addFieldError("authTypeKey", "Authentication type must be set");
        }
        // Only built-in accounts get their password checked; for any other type both fields are
        // nulled, so execute passes null to addUser.
        if (user.getAuthType() == User.AuthType.BUILTIN) {
            PasswordActionUtils.checkPassword(this, password1, password2);
        } else {
            password1 = null;
            password2 = null;
        }
    }

    public boolean isCrucibleEnabled() {
        return crucibleEnabled;
    }

    public void setCrucibleEnabled(boolean crucibleEnabled) {
        this.crucibleEnabled = crucibleEnabled;
    }
}

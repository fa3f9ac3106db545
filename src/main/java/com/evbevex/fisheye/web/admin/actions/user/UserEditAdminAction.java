/*
 * Edits an existing user's display name, email, auth type and Crucible status. The form binds into
 * the inherited user object while uname names the stored record; execute loads that record, copies
 * the allowed fields across and saves it with updateUser. Fields refreshed by external
 * synchronisation are left untouched. Validation first delegates to ExternalUserHelper, then
 * checks that the email is not used by another user.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.profile.actions.ExternalUserHelper;

import org.apache.commons.lang.StringUtils;

public class UserEditAdminAction extends BaseUserAdminAction {
    private String uname;
    /**
     * Set by the form when the Crucible status should be applied; false leaves it unchanged.
     */
    private boolean updateCruStatus = false;
    private boolean newlyAdded = false;
    private ExternalUserHelper externalUserHelper;

    public ExternalUserHelper getExternalUserHelper() {
        // Created lazily with the uname current at the first call and then cached, so uname must
        // be set before this is first used.
        if (externalUserHelper == null) {
            externalUserHelper = new ExternalUserHelper(uname, getUserManager());
        }
        return externalUserHelper;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public boolean getUpdateCruStatus() {
        return updateCruStatus;
    }

    public void setUpdateCruStatus(boolean updateCruStatus) {
        this.updateCruStatus = updateCruStatus;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        assertUserName(uname);
        // Loads the stored user into the form object for display.
        user = loadUser(uname);
        return "success";
    }

    @Override
    public String execute() throws Exception {
        assertUserName(uname);
        User realUser = loadUser(uname);
        if (realUser == null) return INPUT;

        // Display name and email are copied only when synchronisation does not refresh them; the
        // auth type is always copied.
        if (!getExternalUserHelper().isRefreshedDuringSynchronisation()) {
            realUser.setDisplayName(user.getDisplayName());
            realUser.setEmail(user.getEmail());
        }
        realUser.setAuthType(user.getAuthType());

        UserManager um = getUserManager();
        // The Crucible status changes only in a Crucible install, when requested and when it
        // differs from the stored value; e.g. stored false and form true calls
        // setCrucibleEnabled(name, true) before updateUser.
        if (AppConfig.isCrucible() && updateCruStatus) {
            boolean cruEnabled = user.isCrucibleEnabled();
            if (cruEnabled != realUser.isCrucibleEnabled()) {
                try {
                    um.setCrucibleEnabled(realUser.getUsername(), cruEnabled);
                } catch (LicenseException e) {
                    addActionError(e.getMessage());
                    // The stored user replaces the form data so the redisplayed form shows saved
                    // values, and updateUser is skipped.
                    user = realUser;
                    return INPUT;
                }
            }
        }
        um.updateUser(realUser);
        return "success";
    }

    @Override
    public void validate() {
        // Runs before the hasErrors check, so helper errors are always added and then stop the
        // email check.
        getExternalUserHelper().validateUserFields(this, user.getEmail(), user.getDisplayName());

        if (hasErrors()) return;

        UserManager um = getUserManager();
        try {
            if (!StringUtils.isBlank(user.getEmail())) {
                String existingUser = um.getUsernameByEmail(user.getEmail());
                // The user's own current address does not count as a clash.
                if (existingUser != null && !existingUser.equals(uname)) {
                    addFieldError("user.email", "Email address must be unique, currently used by " + existingUser);
                }
            }

        } catch (DbException e) {
            Logs.APP_LOG.warn("problem changing user", e);
            addActionError("Internal problem adding user (check logs)");
        }
    }

    public boolean isNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(boolean newlyAdded) {
        this.newlyAdded = newlyAdded;
    }

    public boolean isAdmin() throws DbException {
        return getUserManager().hasSysAdminPrivileges(uname);
    }
}

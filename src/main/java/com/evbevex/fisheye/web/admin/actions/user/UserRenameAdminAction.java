/*
 * Renames a user. doDefault pre-fills the new name with the current one. validate rejects an
 * unchanged name, a name held by an active user and a name UserManager reports invalid. execute
 * renames in UserManager and then applies the same rename to the recently-visited records.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;

import javax.annotation.Resource;

public class UserRenameAdminAction extends BaseUserAdminAction {
    @Resource private RecentlyVisitedManager recentlyVisitedManager;

    private String uname;
    private String newname;

    public String getNewname() {
        return newname;
    }

    public void setNewname(String newname) {
        this.newname = newname;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        assertUserName(uname);
        // Pre-fills the form so an unchanged submit fails validation with the different-name
        // error.
        newname = uname;
        user = loadUser(uname);
        return "success";
    }

    @Override
    public String execute() throws Exception {
        assertUserName(uname);
        UserManager um = getUserManager();

        um.renameUser(uname, newname);
        // Runs after the user rename; if renameUser throws, this step does not run.
        recentlyVisitedManager.renameUser(uname, newname);
        return "success";
    }

    @Override
    public void validate() {
        if (hasErrors()) return;

        UserManager um = getUserManager();
        try {
            if (newname.equals(uname)) {
                addFieldError("newname", "New username must be different from existing name");
                // Returns at once, so the later checks add no further errors for the same name.
                return;
            }

            // Only active users count as taken here.
            User existingUser = um.getActiveUser(newname);
            if (existingUser != null) {
                addFieldError("newname", "This username is already in use");
            }

            if (!um.isUserNameValid(newname)) {
                addFieldError("newname", "Username can only contain alphanumeric, underscore, at ('@'), dot, dash or backslash");
            }

        } catch (DbException e) {
            Logs.APP_LOG.warn("problem changing user", e);
            addActionError("Internal problem adding user (check logs)");
        }
    }
}

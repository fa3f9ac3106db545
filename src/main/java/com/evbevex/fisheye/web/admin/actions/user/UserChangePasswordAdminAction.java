/*
 * Lets an admin set a new password for the existing user named by uname. validate checks the two
 * password fields through PasswordActionUtils unless errors already exist, and execute changes the
 * password of the active user with that name.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.util.PasswordActionUtils;

public class UserChangePasswordAdminAction extends BaseUserAdminAction {
    private String password1;
    private String password2;
    private String uname;

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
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

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        assertUserName(uname);
        return super.doDefault();
    }

    public String execute() {
        assertUserName(uname);
        try {
            UserManager um = getUserManager();
            user = um.getActiveUser(uname);
            // An unknown or inactive name skips the change but still returns "success".
            if (user != null) {
                um.changePassword(user, password1);
            }
            return "success";
        } catch (DbException e) {
            Logs.APP_LOG.warn("problem changing password", e);
            addActionError("Internal problem adding user (check logs)");
        }
        return "input";
    }

    @Override
    public void validate() {
        if (hasErrors()) return;
        PasswordActionUtils.checkPassword(this, password1, password2);
    }
}

/*
 * Changes the administrator password from a form with current, new and confirmation fields, which
 * the setters receive. validate records field errors for a new password that is too short or does
 * not match its confirmation. execute checks the current password through an AdminConfig built on
 * the application config, updates the password, and saves the config. doDefault only shows the
 * form and needs no security token.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.AdminConfig;
import com.opensymphony.xwork.ActionSupport;

public class ChangeAdminPasswordAction extends ActionSupport {

    private String password;
    private String newpassword;
    private String newpasswordconfirm;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNewpassword(String newpassword) {
        this.newpassword = newpassword;
    }

    public void setNewpasswordconfirm(String newpasswordconfirm) {
        this.newpasswordconfirm = newpasswordconfirm;
    }

    public String execute() throws Exception {
        AdminConfig admin = new AdminConfig(AppConfig.getsConfig().getConfig());
        // The current password is checked first. A wrong one returns INPUT before anything is
        // changed or saved. In the initial setup there is no password yet to check.
        if (admin.haveDoneInitialSetup() && !admin.verifyAdminPassword(password)) {
            addFieldError("password", "Password incorrect");
            return ActionSupport.INPUT;
        }
        admin.updateAdminPassword(newpassword);

        // persist the new password
        AppConfig.getsConfig().saveConfig();
        return ActionSupport.SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return ActionSupport.SUCCESS;
    }

    public void validate() {
        // A null password also fails here. Four characters is the minimum, so "abcd" passes and
        // "abc" fails.
        if (newpassword == null || newpassword.length() < 4) {
            addFieldError("newpassword", "Password should have a minimum of 4 chars");
        }
        // The null guard means a missing new password gets only the length error, not a mismatch
        // error as well. A null confirmation paired with a non-null new password counts as
        // different.
        if (newpassword != null && !newpassword.equals(newpasswordconfirm)) {
            addFieldError("newpasswordconfirm", "Passwords are different");
        }
    }
}

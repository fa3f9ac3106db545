/*
 * Resets the failed-login counter of the user named by uname to zero and saves the user. A missing
 * or inactive user only logs a warning, and execute returns SUCCESS in both cases.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.Resource;

public class UserResetCaptchaAction extends ActionSupport {

    @Resource private UserManager userManager;
    private String uname;

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    /**
     * Exposes the injected UserManager; execute reads it through this getter.
     */
    protected UserManager getUserManager() {
        return userManager;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        BaseUserAdminAction.assertUserName(uname);
        return super.doDefault();
    }

    @Override
    public String execute() throws Exception {
        BaseUserAdminAction.assertUserName(uname);
        User user = getUserManager().getActiveUser(uname);
        if (user == null) {
            Logs.APP_LOG.warn(String.format("Cannot reset login failure count for user %s: user does not exist.", uname));
        } else {
            // Zero is written before updateUser, so the saved record carries the cleared count.
            user.setFailedLoginAttempts(0L);
            getUserManager().updateUser(user);
            Logs.APP_LOG.info(String.format("Reset login failure count for user: %s", user));
        }
        return SUCCESS;
    }

}

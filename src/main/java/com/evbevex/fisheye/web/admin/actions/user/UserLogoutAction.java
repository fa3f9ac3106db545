/*
 * Logs out the user named by uname through UserManager.logout2User, passing the rememberme and
 * preauth flags, both true unless the request sets them.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.Resource;

public class UserLogoutAction extends ActionSupport {
    @Resource private UserManager userManager;
    private String uname;
    private boolean mRememberme = true;
    private boolean mPreauth = true;

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public boolean isRememberme() {
        return mRememberme;
    }

    public void setRememberme(boolean rememberme) {
        mRememberme = rememberme;
    }

    public boolean isPreauth() {
        return mPreauth;
    }

    public void setPreauth(boolean preauth) {
        mPreauth = preauth;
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
        // Returns "success" after the call; only an exception from logout2User changes the
        // outcome.
        userManager.logout2User(uname, isRememberme(), isPreauth());
        return "success";
    }
}

/*
 * Handles the administrator password login form. doDefault sends a user who already has sysadmin
 * privileges straight to an admin result, or otherwise exposes the stored post-login URL to the
 * form. execute checks the root admin password against the admin config, marks the session with
 * the interceptor's key and picks a redirect target: first the URL saved in the session, otherwise
 * the origUrl parameter. That target is blanked when the redirect checker rejects it, and failures
 * are reported through errormsg and isHasErrors.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.AdminConfig;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.evbevex.fisheye.web.util.SafeRedirectChecker;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.util.Map;

import javax.annotation.Resource;

public class LoginAction extends ActionSupport {

    @Resource
    private UserManager userManager;

    @Resource
    private SafeRedirectChecker safeRedirectChecker;

    /**
     * Filled by setAdminPassword, whose name differs from the field, so the form parameter is
     * adminPassword.
     */
    private String password;
    private String successURL;
    /**
     * Stays null until execute fails, and isHasErrors relies on exactly that null test.
     */
    private String errormsg;

    private String origUrl;

    public void setAdminPassword(String password) {
        this.password = password;
    }

    public void setOrigUrl(String origUrl) {
        this.origUrl = origUrl;
    }

    public String getSuccessURL() {
        return successURL;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public boolean isHasErrors() {
        return errormsg != null;
    }

    /**
     * True when either the root admin account is enabled in config or at least one system
     * administrator user has been set.
     */
    public boolean isAdminEnabled() {
        return isRootAdminEnabled() || isUserAdminEnabled();
    }

    public boolean isRootAdminEnabled() {
        return getAdminConfig().isAdminEnabled();
    }

    public boolean isUserAdminEnabled() {
        return getAdminUserManager().areSysAdminsSet();
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        AdminConfig admin = getAdminConfig();
        // The enabled check comes first, so a disabled account never has its password verified;
        // both failures return INPUT to redisplay the form with errormsg.
        if (!admin.isAdminEnabled()) {
            errormsg = "Administrator account log in is disabled.";
            return INPUT;
        }
        if (!admin.verifyAdminPassword(password)) {
            errormsg = "Password incorrect";
            return INPUT;
        } else {
            // mark the session as logged in as administrator
            ActionContext ctx = ActionContext.getContext();
            Map session = ctx.getSession();
            // The key doubles as its own value, so the entry is non-null whenever the session
            // counts as logged in.
            session.put(LoginInterceptor.SESSION_KEY, LoginInterceptor.SESSION_KEY);
            // A target saved in the session takes priority; origUrl is used only when the session
            // holds no such entry.
            successURL = (String) session.get(LoginInterceptor.SUCCESS_URL_KEY);
            if (successURL == null) {
                successURL = origUrl;
            }
            // make sure the target url is safe, and we dont redirect to
            // somewhere evil.
            if (!safeRedirectChecker.canRedirectTo(successURL)) {
                // A rejected target becomes an empty string rather than null, so neither a
                // rejected session URL nor a rejected origUrl reaches getSuccessURL.
                successURL = "";
            }

            return SUCCESS;
        }
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        if (userManager.hasSysAdminPrivileges(ServletActionContext.getRequest())) {
            // Already privileged users skip the password form; the result name is chosen by
            // AppConfig.isCrucibleOnly().
            return AppConfig.isCrucibleOnly() ? "adminCru" : "adminUser";
        } else {
            Map session = ActionContext.getContext().getSession();
            successURL = (String) session.get(LoginInterceptor.SUCCESS_URL_KEY);
            return SUCCESS;
        }
    }

    private AdminConfig getAdminConfig() {
        return AppConfig.getsConfig().getAdminConfig();
    }

    private AdminUserConfig getAdminUserManager() {
        return AppConfig.getsConfig().getAdminUserManager();
    }


}

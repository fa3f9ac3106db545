package com.evbevex.fisheye.web.admin.util;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.evbevex.fisheye.rep.DbException;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the admin actions.
 */
public class AdminActionUtils {
    private AdminActionUtils() {
    }

    /**
     * The configuration an admin action edits: the live one for an administrator (a signed-in
     * system administrator, or the admin login of this session), otherwise a detached copy, so
     * nothing a non-administrator changes can be saved; the action then gets an error.
     */
    public static ConfigDocument.Config getCfg(ActionSupport action, EffectiveUserProvider effectiveUserProvider, RootConfig rootConfig) {
        RootConfig root = rootConfig != null ? rootConfig : AppConfig.getsConfig();
        if (isAdministrator(effectiveUserProvider, root)) {
            return root.getConfig();
        }
        action.addActionError("You must be an administrator to change the configuration.");
        return (ConfigDocument.Config) root.getConfig().copy();
    }

    private static boolean isAdministrator(EffectiveUserProvider effectiveUserProvider, RootConfig root) {
        HttpServletRequest request = ServletActionContext.getRequest();
        try {
            if (request != null && LoginInterceptor.isAdminUser(request)) {
                return true;
            }
            User user = effectiveUserProvider == null ? null : effectiveUserProvider.getEffectiveUser();
            return user != null && root.getUserManager().hasSysAdminPrivileges(user.getUsername());
        } catch (DbException e) {
            return false;
        }
    }
}

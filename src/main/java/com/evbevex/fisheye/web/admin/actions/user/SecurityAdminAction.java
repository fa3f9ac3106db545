/*
 * Shows security settings and changes who may see the user list. The three ULIST codes stand for a
 * pair of config flags. getUserListVisibility reads the flags back into one code, and execute
 * writes the chosen code into them before saving the config. The other getters read values for the
 * page from the security section of the application config, such as the login captcha, the
 * failed-login limit, email visibility and the crowd properties.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;
import com.evbevex.fisheye.web.admin.actions.sec.EditEmailVisibilityAction;
import com.evbevex.fisheye.web.security.RestApiKeyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

public class SecurityAdminAction extends BaseAdminAction {
    public static final String ULIST_ANON ="ANON";
    public static final String ULIST_LOGGED_IN ="LOGGEDIN";
    public static final String ULIST_DISABLED="DISABLE";
    private String userListVisibilityOption;

    @Resource private RestApiKeyManager restApiKeyManager;

    public RestApiKeyManager getRestApiKeyManager() {
        return restApiKeyManager;
    }

    /**
     * Returns an empty Properties when no crowd section is set; otherwise it parses the stored
     * properties string into it.
     */
    public Map getCrowdAuthProperties() {
        Properties p = new Properties();
        SecurityType sec = AppConfig.getsConfig().getConfig().getSecurity();
        if (sec.isSetCrowd()) {
            PropertiesUtil.loadFromString(p, sec.getCrowd().getCrowdProperties());
        }
        return p;
    }

    public Map<Integer, String> getEmailVisibilityOptions() {
        return EditEmailVisibilityAction.getEmailVisibilityMap();
    }

    public Integer getEmailVisibility() {
        return EditEmailVisibilityAction.getEmailVisibility();
    }

    public boolean getCaptchaEnabled() {
        return getSecurityConfig().getEnableLoginCaptcha();
    }

    public Long getMaxLogins() {
        return getSecurityConfig().getMaxLoginFailures().longValue();
    }

    private SecurityType getSecurityConfig() {
        return AppConfig.getsConfig().getConfig().getSecurity();
    }

    /**
     * Maps each user-list code to the label the page shows for it.
     */
    private static final Map<String,String> USER_VISIBILITY_OPTS = new HashMap<String, String>();
    static {
        USER_VISIBILITY_OPTS.put(ULIST_ANON, "Public");
        USER_VISIBILITY_OPTS.put(ULIST_LOGGED_IN, "Visible to logged in users only");
        USER_VISIBILITY_OPTS.put(ULIST_DISABLED, "Hidden");
    }

    public Map<String,String> getUserListVisibilityOptions() {
        return USER_VISIBILITY_OPTS;
    }


    public void setUserListVisibility(String option) {
        this.userListVisibilityOption = option;
    }

    public String getUserListVisibility() {
        // Disabled takes priority over the anonymous flag: with lists off, the result is DISABLE
        // whatever that flag says.
        if (!getCfg().getSecurity().getEnableUserLists()) {
            return ULIST_DISABLED;
        }

        if (getCfg().getSecurity().getAllowUserListsAnon()) {
            return ULIST_ANON;
        }

        return ULIST_LOGGED_IN;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        // Converts the bound option to upper case, or to an empty string when none was given.
        userListVisibilityOption = userListVisibilityOption != null ? userListVisibilityOption.toUpperCase() : "";
        return "success";
    }

    @Override
    public String execute() throws Exception {
        // Example: LOGGEDIN turns anonymous access off and lists on. Matching is exact, and an
        // unmatched or missing option changes no flag, though the config is still saved.
        if (ULIST_ANON.equals(userListVisibilityOption)) {
            getCfg().getSecurity().setAllowUserListsAnon(true);
            getCfg().getSecurity().setEnableUserLists(true);
        } else if (ULIST_LOGGED_IN.equals(userListVisibilityOption)) {
            getCfg().getSecurity().setAllowUserListsAnon(false);
            getCfg().getSecurity().setEnableUserLists(true);
        } else if (ULIST_DISABLED.equals(userListVisibilityOption)) {
            getCfg().getSecurity().setAllowUserListsAnon(false);
            getCfg().getSecurity().setEnableUserLists(false);
        }
        AppConfig.getsConfig().saveConfig();
        return "success";
    }
}

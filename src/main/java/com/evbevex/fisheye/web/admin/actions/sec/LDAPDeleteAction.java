/*
 * Removes the LDAP section from the security config. execute acts only when a section exists: it
 * unsets it, saves the config and reloads the user manager. With no LDAP configured, nothing is
 * saved or reloaded. doDefault returns the parent's default result without requiring a security
 * token.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.Resource;

public class LDAPDeleteAction extends ActionSupport {
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;
    @Resource
    private UserManager userManager;

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }


    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    public String execute() throws Exception {

        // This guard keeps a repeat submission from rewriting the config.
        if (getCfg().getSecurity().isSetLdap()) {
            getCfg().getSecurity().unsetLdap();
            AppConfig.getsConfig().saveConfig();
            userManager.reload(getCfg());
        }

        return SUCCESS;
    }
}

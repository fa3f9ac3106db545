/*
 * Admin action that removes the Crowd section from the security configuration, saving and
 * reloading the user manager only when a section was actually removed.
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

public class CrowdAuthDeleteAction extends ActionSupport {
    /**
     * inject the server's RootConfig bean
     */
    @Resource
    protected RootConfig rootConfig;

    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    @Resource
    private UserManager userManager;

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this,effectiveUserProvider,rootConfig);
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    @Override
    public String execute() throws Exception {
        // Without a Crowd section nothing is written and the user manager is not reloaded, so a
        // repeated delete does nothing.
        boolean changed = false;
        if (getCfg().getSecurity().isSetCrowd()) {
            getCfg().getSecurity().unsetCrowd();
            changed = true;
        }
        if (changed) {
            // Saved before the reload so the user manager is rebuilt from a config that no longer
            // has Crowd.
            AppConfig.getsConfig().saveConfig();
            userManager.reload(getCfg());
        }
        return SUCCESS;
    }
}

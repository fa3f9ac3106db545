/*
 * Removes host authentication from the configuration's security section when it is present, saves
 * the config, and reloads the user manager from it, returning SUCCESS either way.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.Resource;

public class HostAuthDeleteAction extends ActionSupport {
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;
    @Resource
    private UserManager userManager;

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    /**
     * Removes host authentication, saves the config, then reloads the user manager so host
     * authentication stops being used.
     */
    public String execute() throws Exception {
        // When host authentication is already absent, nothing is saved or reloaded, so a repeated
        // request is a no-op.
        if (getCfg().getSecurity().isSetHostAuth()) {
            getCfg().getSecurity().unsetHostAuth();
            AppConfig.getsConfig().saveConfig();
            // Runs after the save, so the reload reads the config without host authentication.
            userManager.reload(getCfg());
        }

        return SUCCESS;

    }
}

/*
 * Admin form for the AJP authentication section of the security configuration. init loads the
 * existing AJP settings or builds a default object, the form binds into that object through
 * getAjpAuth, and execute attaches it to the config, saves it and reloads the user manager.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.AjpAuthConfigType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public class AjpAuthEditAction extends ActionSupport {
    @Resource
    protected RootConfig rootConfig;

    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    @Resource
    private UserManager userManager;
    private AjpAuthConfigType ajpAuth;



    /**
     * Runs after injection, which getCfg needs for effectiveUserProvider and rootConfig. With no
     * AJP section it builds a detached default: auto-add on and a positive cache TTL of "5 mins",
     * attached to the config only in execute.
     */
    @PostConstruct
    public void init() {
        SecurityType sec = getCfg().getSecurity();
        if (sec.isSetAjp()) {
            ajpAuth = sec.getAjp();
        } else {
            ajpAuth = AjpAuthConfigType.Factory.newInstance();
            ajpAuth.setAutoAdd(true);
            ajpAuth.setPositiveCacheTtl("5 mins");
        }
    }

    
    public AjpAuthConfigType getAjpAuth() {
        return ajpAuth;
    }

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this,effectiveUserProvider,rootConfig);
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return SUCCESS;
    }

    @Override
    public String execute() throws Exception {
        // Order matters: the section is set before saving, and the reload reads getCfg()
        // afterwards, so the user manager sees the new settings.
        getCfg().getSecurity().setAjp(ajpAuth);
        AppConfig.getsConfig().saveConfig();
        userManager.reload(getCfg());
        return SUCCESS;
    }

    public void validate() {
        if (hasErrors()) return;
    }
}

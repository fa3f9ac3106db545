/*
 * Edits the host authentication section of the security config. init binds the form to the
 * existing section or to a new one defaulting to auto-add and a five-minute positive cache.
 * validate rejects a positive cache TTL that Interval cannot parse. execute drops empty optional
 * attributes, attaches the section, saves the config and reloads the user manager.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.HostauthConfigType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * Edit Host Authentication Configuration
 */
public class HostAuthEditAction extends ActionSupport {
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;
    @Resource
    private UserManager userManager;

    /**
     * Form target exposed by getHostauth; a new instance is attached to the config only in
     * execute.
     */
    private HostauthConfigType hostauth;

    @PostConstruct
    public void init() {
        SecurityType sec = getCfg().getSecurity();
        if (sec.isSetHostAuth()) {
            hostauth = sec.getHostAuth();
        } else {
            hostauth = HostauthConfigType.Factory.newInstance();
            hostauth.setAutoAdd(true);
            hostauth.setPositiveCacheTtl("5 mins");
        }
    }

    public HostauthConfigType getHostauth() {
        return hostauth;
    }

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public String execute() throws Exception {

        // remove any attributes that have empty values
        if ("".equals(hostauth.getDomain())) {
            hostauth.unsetDomain();
        }
        if ("".equals(hostauth.getRequiredGroup())) {
            hostauth.unsetRequiredGroup();
        }

        getCfg().getSecurity().setHostAuth(hostauth);

        AppConfig.getsConfig().saveConfig();
        // Reloaded after saving so authentication uses the new host auth settings.
        userManager.reload(getCfg());

        return SUCCESS;
    }

    public void validate() {
        // Skips the interval check when earlier steps have already recorded errors.
        if (hasErrors()) return;
        try {
            // Constructed only to test parsing; the TTL is stored as typed, not in Interval's
            // form.
            new Interval(hostauth.getPositiveCacheTtl());
        } catch (NumberFormatException ex) {
            addFieldError("hostauth.positiveCacheTtl", "Invalid interval format. Use something like \"15 minutes\",\"15m\",\"2 hours\",\"2h\",\"1 day\",\"1d\"");
        }
    }
}

/*
 * Updates three global security flags from a submitted form. Getters read the live config so the
 * form shows current values. Setters only record what was submitted, and execute copies the
 * recorded values into the config and saves it.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.Resource;

public class EditGlobalPermsAction extends ActionSupport {
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    /**
     * Boxed so that null means the field was not submitted; execute leaves those flags unchanged.
     */
    private Boolean allowAnon, allowUserMapping, allowCruAnon;

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    public boolean isAllowAnon() {
        // Reads the stored config, not the submitted value, so it reflects the state before
        // execute.
        return getCfg().getSecurity().getAllowAnon();
    }

    public void setAllowAnon(boolean allowAnon) {
        this.allowAnon = allowAnon;
    }

    public boolean isAllowUserMapping() {
        return getCfg().getSecurity().getAllowUserMapping();
    }

    public void setAllowUserMapping(boolean allowUserMapping) {
        this.allowUserMapping = allowUserMapping;
    }

    public boolean isAllowCruAnon() {
        return getCfg().getSecurity().getAllowCruAnon();
    }

    public void setAllowCruAnon(boolean allow) {
        this.allowCruAnon = allow;
    }

    public String execute() throws Exception {
        // check if any detail wasn't submitted.
        if (allowAnon != null) {
            getCfg().getSecurity().setAllowAnon(allowAnon);
        }

        if (allowUserMapping != null) {
            getCfg().getSecurity().setAllowUserMapping(allowUserMapping);
        }

        if (allowCruAnon != null) {
            getCfg().getSecurity().setAllowCruAnon(allowCruAnon);
        }
        // Saved even when no flag was submitted.
        AppConfig.getsConfig().saveConfig();
        return SUCCESS;
    }
}

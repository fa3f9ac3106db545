/*
 * Edits the SMTP section of the configuration. doDefault copies any existing section into the
 * form, and execute tidies the submitted values, stores them, saves and hands them to the mailer.
 * deleteConfig removes the section, saves and reloads the mailer with null. The form works on a
 * separate object, so the live section only changes when execute stores it.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.SmtpType;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.Resource;

public class EditSmtpConfigAction extends ActionSupport {
    @Resource
    private Mailer mailer;

    @Resource
    protected RootConfig rootConfig;

    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    /**
     * Starts as an empty instance, so form binding has a target even when no SMTP section exists
     * yet.
     */
    private SmtpType smtp = SmtpType.Factory.newInstance();
    private boolean debug;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    public SmtpType getSmtp() {
        return smtp;
    }

    public String execute() throws Exception {
        ConfigDocument.Config cfg = getCfg();
        // A port bound as null is unset, and a username or password that is empty or only
        // whitespace is removed, so blank form fields do not become empty elements.
        if (smtp.isSetPort() && smtp.getPort() == null) smtp.unsetPort();
        if (smtp.isSetUsername() && nullOrEmpty(smtp.getUsername())) smtp.unsetUsername();
        if (smtp.isSetPassword() && nullOrEmpty(smtp.getPassword())) smtp.unsetPassword();

        // Debug is written on every save, so an unchecked box stores false rather than keeping an
        // old value.
        smtp.setDebug(debug);
        cfg.setSmtp(smtp);

        AppConfig.getsConfig().saveConfig();
        // The mailer is reloaded only after saving, and with the same object that was stored.
        mailer.reload(smtp);
        return SUCCESS;
    }

    public String deleteConfig() throws Exception {
        ConfigDocument.Config cfg = getCfg();
        // The section is only unset when present, but the save and the mailer reload run either
        // way.
        if (cfg.isSetSmtp()) cfg.unsetSmtp();
        AppConfig.getsConfig().saveConfig();
        mailer.reload(null);
        return SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        if (getCfg().isSetSmtp()) {
            smtp = (SmtpType) getCfg().getSmtp().copy();
            // A missing debug flag is read as false.
            debug = smtp.isSetDebug() && smtp.getDebug();
        }
        return SUCCESS;
    }

    /**
     * Treats null and whitespace-only strings as empty.
     */
    private static boolean nullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}

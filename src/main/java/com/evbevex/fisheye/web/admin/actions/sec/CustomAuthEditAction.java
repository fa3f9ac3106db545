/*
 * Lets an administrator edit the custom authenticator section of the security config. init binds
 * the form to the existing section or to a fresh default one. validate test-constructs a
 * CustomAuth and turns anything it logs into action errors. execute attaches the section, saves
 * the config and reloads the user manager. Nothing reaches the config unless execute runs without
 * errors.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.CustomSecurityConfigType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.CustomAuth;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import java.io.Writer;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;

public class CustomAuthEditAction extends ActionSupport {
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;
    @Resource
    protected UserManager userManager;

    /**
     * Form target returned by getCustomAuth; a newly created instance stays detached from the
     * config until execute attaches it.
     */
    private CustomSecurityConfigType customSec;

    public CustomAuthEditAction() {
    }

    @PostConstruct
    public void init() {
        SecurityType sec = getCfg().getSecurity();
        if (sec.isSetCustom()) {
            customSec = sec.getCustom();
        } else {
            // With no custom section yet, the form offers defaults of auto-add on and a
            // five-minute positive cache.
            customSec = CustomSecurityConfigType.Factory.newInstance();
            customSec.setAutoAdd(true);
            customSec.setPositiveCacheTtl("5 mins");
        }
    }

    public CustomSecurityConfigType getCustomAuth() {
        return customSec;
    }

    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public String execute() throws Exception {
        if (hasErrors()) {
            return ERROR;
        }
        getCfg().getSecurity().setCustom(customSec);
        // The config is persisted first, then the user manager is reloaded from the updated
        // config.
        AppConfig.getsConfig().saveConfig();
        userManager.reload(getCfg());

        return SUCCESS;
    }

    public void validate() {
        if (hasErrors()) return;
        // verify that the specified class loads.

        final String ndc = "custom-auth-" + System.currentTimeMillis();

        // Each chunk the appender writes becomes its own action error, so a failing load shows up
        // as validation errors.
        Writer w = new Writer() {
            @Override
            public void write(char[] chars, int i, int i1) {
                addActionError(new String(chars, i, i1));
            }

            @Override
            public void flush() {

            }

            @Override
            public void close() {

            }
        };

        Logger testLogger = Logs.makeAnonymousLogger();
        Appender a = Logs.makeTestAppender(w, ndc, null);
        a.setLayout(new PatternLayout("%m%n"));
        testLogger.addAppender(a);
        try {
            NDC.push(ndc);
            new CustomAuth(customSec, testLogger);
        } catch (Throwable e) {
            testLogger.error("Could not instantiate Authenticator: " + customSec.getClassname(), e);
        } finally {
            // Popped and detached in finally so the tag and appender never outlive this check,
            // even when construction throws.
            NDC.pop();
            testLogger.removeAppender(a);
        }

    }

}

/*
 * Edits the LDAP section of the security config. init binds the form to the existing section or to
 * a new one prefilled with local-server defaults. validate normalises the two interval fields and
 * requires the search filter to contain the username placeholder. execute drops empty optional
 * attributes, attaches the section, saves the config and reloads the user manager.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.LdapConfigType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public class LDAPEditAction extends ActionSupport {
    @Resource
    private UserManager userManager;
    @Resource
    protected RootConfig rootConfig;
    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    private LdapConfigType ldap;

    @PostConstruct
    public void init() {
        SecurityType sec = getCfg().getSecurity();

        if (sec.isSetLdap()) {
            ldap = sec.getLdap();
        } else {
            ldap = LdapConfigType.Factory.newInstance();
            ldap.setAutoAdd(true);
            ldap.setUrl("ldap://localhost:389");
            ldap.setBaseDn("dc=example,dc=com");
            // The default filter already contains ${USERNAME}, so it passes the check in validate.
            ldap.setFilter("(uid=${USERNAME})");
            ldap.setUidAttr("uid");
            ldap.setPositiveCacheTtl("5 mins");
            ldap.setServerTimeout("1m");
        }
    }

    public LdapConfigType getLdap() {
        return ldap;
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
        if ("".equals(ldap.getInitialDn())) {
            ldap.unsetInitialDn();
            ldap.unsetInitialSecret();
        }
        if ("".equals(ldap.getEmailAttr())) {
            ldap.unsetEmailAttr();
        }

        getCfg().getSecurity().setLdap(ldap);

        AppConfig.getsConfig().saveConfig();
        userManager.reload(getCfg());

        return SUCCESS;
    }

    public void validate() {
        if (hasErrors()) return;
        // Each interval is replaced by Interval's own string form when it parses, so the saved
        // config holds the normalised text.
        ldap.setPositiveCacheTtl(validateAndNormaliseInterval("ldap.positiveCacheTtl", ldap.getPositiveCacheTtl()));
        ldap.setServerTimeout(validateAndNormaliseInterval("ldap.serverTimeout", ldap.getServerTimeout()));

        final String usernameVarString = "${USERNAME}";
        // This is only a literal substring check; neither the placeholder's position nor the rest
        // of the filter syntax is checked.
        if (!ldap.getFilter().contains(usernameVarString)) {
            addFieldError("ldap.filter", "The filter must contain a username variable '" + usernameVarString + "' to be substituted with a particular user's name when authenticating.");
        }
    }

    /**
     * Returns the normalised interval, or the input unchanged after recording a field error under
     * fieldId, so the form redisplays what the user typed.
     */
    private String validateAndNormaliseInterval(String fieldId, String intervalValue) {
        try {
            return new Interval(intervalValue).toString();
        } catch (NumberFormatException ex) {
            addFieldError(fieldId, "Invalid interval format. Use something like \"15 minutes\",\"15m\",\"2 hours\",\"2h\",\"1 day\",\"1d\"");
            return intervalValue;
        }
    }
}

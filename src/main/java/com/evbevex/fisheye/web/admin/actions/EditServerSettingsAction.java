/*
 * Backs the admin page for web server settings. setRootConfig takes working copies of the HTTP,
 * AJP13 and SSL sections of the live configuration, and the form binds its fields into those
 * copies and into the plain string fields. execute writes everything back, saves the configuration
 * and reloads it. A section whose bind address is left empty is removed rather than stored, and
 * the SSL proxy details are rebuilt from the HTTP proxy fields. doDefault fills the context,
 * timezone and site URL for display, while checkNow runs an update check and keeps any failure
 * message for the page instead of failing the request.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.Ajp13ServerType;
import com.evbevex.fisheye.config1.CheckForUpdatesType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.HttpServerType;
import com.evbevex.fisheye.config1.ProxyInfoType;
import com.evbevex.fisheye.config1.SslServerType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.svn.util.SvnLoaderConfiguration;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.ProductUpdateInfo;
import com.evbevex.fisheye.util.ProductUpdateParseException;
import com.evbevex.fisheye.util.ProductUpdatePoller;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.filedownload.PolicyDescription;
import com.evbevex.fisheye.web.admin.util.AdminActionUtils;
import com.evbevex.fisheye.web.admin.util.SSLUtils;
import com.evbevex.fisheye.web.mime.FisheyeDownloadPolicyProvider;
import com.google.common.base.Strings;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.eclipse.jetty.util.security.Password;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"SpringJavaAutowiringInspection"})
public class EditServerSettingsAction extends ActionSupport {
    // Field error text used when the submitted proxy port cannot be parsed as a whole number.
    public static final String PROXY_PORT_NOT_A_NUMBER_MSG = "Proxy port must be a number";
    // Working copies of the server sections, which are only put into the live configuration when
    // execute runs.
    private HttpServerType http;
    private Ajp13ServerType ajp13;
    private SslServerType ssl;
    private String webContext;

    private ProductUpdatePoller updatePoller;

    // Set by checkNow when the update check fails; null means there is no error to show.
    private String checkNowError = null;

    @Resource
    private FisheyeDownloadPolicyProvider downloadPolicyProvider;

    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    // A null or whitespace-only value removes the timezone entry from the configuration on save.
    private String timezone;

    // A null or empty value removes the site URL from the web server section on save.
    private String siteUrl;

    // Confirmation inputs for the SSL passwords; this class stores and returns them but does not
    // compare them with the passwords.
    private String keystorePasswordConfirm;
    private String truststorePasswordConfirm;
    private RootConfig rootConfig;
    // True only when checkNow caught an HTTP failure that the poller reports as proxy related.
    private boolean showProxyError;

    @Autowired
    public void setUpdatePoller(ProductUpdatePoller updatePoller) {
        this.updatePoller = updatePoller;
    }

    // Builds the editable state when the configuration is injected. Each section that exists is
    // copied and each missing one starts as an empty instance, so getHttp, getAjp13 and getSsl
    // never return null.
    @Autowired
    public void setRootConfig(final RootConfig rootConfig) {
        this.rootConfig = rootConfig;
        ConfigDocument.Config config = rootConfig.getConfig();

        // pick up from new config
        // fall back to old ssl if no other proxy info is set
        if (config.getWebServer().isSetHttp()) {
            this.http = (HttpServerType) config.getWebServer().getHttp().copy();
        } else {
            this.http = HttpServerType.Factory.newInstance();
        }

        if (config.getWebServer().isSetAjp13()) {
            this.ajp13 = (Ajp13ServerType) config.getWebServer().getAjp13().copy();
        } else {
            this.ajp13 = Ajp13ServerType.Factory.newInstance();
        }

        if (config.getWebServer().isSetSsl()) {
            this.ssl = (SslServerType) config.getWebServer().getSsl().copy();

            // decode obfuscated passwords for editing
            if (ssl.isSetKeystorePassword()) {
                // The form edits the plain values; configureSsl encodes them again before they are
                // saved, so the stored form stays the same across an edit.
                ssl.setKeystorePassword(new Password(ssl.getKeystorePassword()).toString());
            }
            if (ssl.isSetTruststorePassword()) {
                ssl.setTruststorePassword(new Password(ssl.getTruststorePassword()).toString());
            }

            // move ssl proxy properties to new config if they're not already set
            // it will be saved out in the new format if the config is rewritten
            if (!http.isSetProxyScheme() && !http.isSetProxyHost() &&
                !http.isSetProxyPort() &&
                ssl.isSetProxyInfo()) {
                // The legacy SSL proxy values are copied only when none of the three HTTP proxy
                // fields is set, so a partly filled HTTP proxy is never mixed with SSL values;
                // each field is copied only if it is present.
                if (ssl.getProxyInfo().isSetProxyScheme()) {
                    http.setProxyScheme(ssl.getProxyInfo().getProxyScheme());
                }
                if (ssl.getProxyInfo().isSetProxyHost()) {
                    http.setProxyHost(ssl.getProxyInfo().getProxyHost());
                }
                if (ssl.getProxyInfo().isSetProxyPort()) {
                    http.setProxyPort(ssl.getProxyInfo().getProxyPort());
                }
            }
        } else {
            this.ssl = SslServerType.Factory.newInstance();
        }

    }

    public void setDownloadPolicyProvider(FisheyeDownloadPolicyProvider downloadPolicyProvider) {
        this.downloadPolicyProvider = downloadPolicyProvider;
    }

    // Resolves the configuration through AdminActionUtils with this action, the effective user
    // provider and the injected root config; every call goes back to that helper.
    public final ConfigDocument.Config getCfg() {
        return AdminActionUtils.getCfg(this, effectiveUserProvider, rootConfig);
    }

    public String getWebContext() {
        return webContext;
    }

    public void setWebContext(String webContext) {
        this.webContext = webContext;
    }

    public String getCheckNowError() {
        return checkNowError;
    }

    public HttpServerType getHttp() {
        return http;
    }

    public Ajp13ServerType getAjp13() {
        return ajp13;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getDefaultTimezone() {
        // Reports the timezone the running configuration resolves to, for display next to the
        // form's own selection.
        return AppConfig.getsConfig().getTimezone().getID();
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public Collection getTimezones() {
        // Puts an empty entry first so the form can offer no timezone, which execute treats as
        // removing the setting; the capacity is the known ID count plus that one entry.
        ArrayList l = new ArrayList(DateHelper.AVAILABLE_TIMEZONE_IDS.size() + 1);
        l.add("");
        l.addAll(DateHelper.AVAILABLE_TIMEZONE_IDS);
        return l;
    }

    public boolean isDebugMode() {
        return Logs.isDebugMode();
    }

    public Date getUpdateLastChecked() {
        return updatePoller.getLastChecked();
    }

    public boolean isUpdateAvailable() {
        return updatePoller.isUpdateAvailable();
    }

    public ProductUpdateInfo getLatestUpdate() {
        return updatePoller.getLatestVersion();
    }

    public boolean isShowProxyError() {
        return showProxyError;
    }

    @RequireSecurityToken(false)
    public String checkNow() {
        // Uses the configured URL only when update checks are enabled; otherwise it uses the URL
        // read from a freshly created CheckForUpdatesType.
        String url = getCfg().getCheckForUpdates().getEnabled() ?
                getCfg().getCheckForUpdates().getUrl() :
                CheckForUpdatesType.Factory.newInstance().getUrl();

        // Each failure type is caught, logged as a warning and turned into checkNowError, and the
        // method returns SUCCESS either way so the page shows the message.
        try {
            updatePoller.checkForUpdates(url);
        } catch (IOException ioe) {
            checkNowError = "Problem communicating with the server: " + ioe.getMessage();
            Logs.APP_LOG.warn(checkNowError, ioe);
        } catch (ProductUpdatePoller.ProductUpdateHttpException hte) {
            checkNowError = "Problem establishing connection with the server: " + hte.getMessage();
            Logs.APP_LOG.warn(checkNowError, hte);
            // Only this failure type can set the proxy flag; the other catches leave it false.
            showProxyError = hte.isProxyError();
        } catch (LicenseException le) {
            checkNowError = "There is a problem with you license: " + le.getMessage();
            Logs.APP_LOG.warn(checkNowError, le);
        } catch (ProductUpdateParseException pe) {
            checkNowError = "The server sent an invalid response: " + pe.getMessage();
            Logs.APP_LOG.warn(checkNowError, pe);
        }
        return SUCCESS;
    }


    // Action entry point that only returns SUCCESS, with no other work.
    public String checkNowError() {
        return SUCCESS;
    }

    // Order matters here: configureHttp runs before configureSsl because the SSL proxy info is
    // built from the HTTP proxy fields after blank ones have been unset.
    public String execute() throws Exception {
        ConfigDocument.Config cfg = getCfg();

        WebServerType ws = cfg.getWebServer();
        configureHttp(ws);
        configureAjp13(ws);
        configureSsl(ws);

        // Checked after the three configure steps have removed any section with an empty bind; the
        // exception comes before saveConfig, so the file is not written.
        if (!ws.isSetAjp13() && !ws.isSetHttp() && !ws.isSetSsl()) {
            throw new ConfigException("Neither ajp13 nor http Bind Address set.");
        }

        // An empty context removes the element rather than storing an empty string.
        if (StringUtil.nullOrEmpty(webContext)) {
            if (ws.isSetContext())
                ws.unsetContext();
        } else {
            ws.setContext(webContext);
        }

// timezone        
        if (timezone == null || timezone.trim().length() == 0) {
            if (cfg.isSetTimezone()) cfg.unsetTimezone();
        } else {
            // TimeZone.getTimeZone falls back to GMT for an ID it does not know. For example,
            // Europe/Paris is stored as given, while a mistyped ID is stored as GMT.
            TimeZone tz = TimeZone.getTimeZone(timezone);
            cfg.setTimezone(tz.getID());
        }

        if (StringUtil.nullOrEmpty(siteUrl)) {
            if (ws.isSetSiteUrl()) ws.unsetSiteUrl();
        } else {
            ws.setSiteUrl(siteUrl);
        }

        // Saves first and then reloads, so the running application picks up what was just written.
        AppConfig.getsConfig().saveConfig();
        AppConfig.getsConfig().reload();

        return SUCCESS;
    }

    // An empty SSL bind removes the SSL section and skips the proxy and password handling.
    private void configureSsl(WebServerType ws) {
        if (StringUtil.nullOrEmpty(ssl.getBind())) {
            if (ws.isSetSsl()) ws.unsetSsl();
            return;
        }

        // A fresh ProxyInfoType replaces any earlier one and copies only the HTTP proxy fields
        // that are set, so the SSL proxy info mirrors the HTTP proxy.
        final ProxyInfoType proxyInfo = ProxyInfoType.Factory.newInstance();
        if (http.isSetProxyHost())
            proxyInfo.setProxyHost(http.getProxyHost());
        if (http.isSetProxyPort())
            proxyInfo.setProxyPort(http.getProxyPort());
        if (http.isSetProxyScheme())
            proxyInfo.setProxyScheme(http.getProxyScheme());

        ssl.setProxyInfo(proxyInfo);

        if (ssl.isSetTruststorePassword()) {
            ssl.setTruststorePassword(Password.obfuscate(new Password(ssl.getTruststorePassword()).toString()));
        }
        if (ssl.isSetKeystorePassword()) {
            ssl.setKeystorePassword(Password.obfuscate(new Password(ssl.getKeystorePassword()).toString()));
        }

        ws.setSsl(ssl);
    }

    public BigInteger getHttpProxyPort() {
        // Returns null when no port is set, so the form field shows empty.
        return http.isSetProxyPort() ? http.getProxyPort() : null;
    }

    // A null or whitespace-only value clears the port, and 8080 becomes BigInteger 8080. Values
    // such as " 8080", "80a" or one beyond the long range make Long.valueOf throw; that adds a
    // field error and leaves the previous port in place.
    public void setHttpProxyPort(final String value) {
        if (Strings.nullToEmpty(value).trim().isEmpty()) {
            http.unsetProxyPort();
        } else {
            try {
                http.setProxyPort(BigInteger.valueOf(Long.valueOf(value)));
            } catch (NumberFormatException e) {
                addFieldError("httpProxyPort", PROXY_PORT_NOT_A_NUMBER_MSG);
            }
        }
    }

    private void configureAjp13(WebServerType ws) {
        // An empty AJP13 bind removes the section; otherwise the working copy replaces it.
        if (StringUtil.nullOrEmpty(ajp13.getBind())) {
            if (ws.isSetAjp13()) ws.unsetAjp13();
            return;
        }

        ws.setAjp13(ajp13);
    }

    // Unsets proxy fields that were submitted blank, so they are not stored as empty elements and
    // configureSsl, which runs later, does not copy them.
    private void configureHttp(WebServerType ws) {
        if (http.isSetProxyHost() && Strings.nullToEmpty(http.getProxyHost()).trim().isEmpty()) {
            http.unsetProxyHost();
        }

        if (http.isSetProxyScheme() && Strings.nullToEmpty(http.getProxyScheme()).trim().isEmpty()) {
            http.unsetProxyScheme();
        }

        if (http.isSetProxyPort() && http.getProxyPort() == null) {
            http.unsetProxyPort();
        }

        // An empty HTTP bind removes the whole HTTP section, proxy settings included, even after
        // the clean-up above.
        if (StringUtil.nullOrEmpty(http.getBind())) {
            if (ws.isSetHttp()) ws.unsetHttp();
            return;
        }

        ws.setHttp(http);
    }

    public SslServerType getSsl() {
        return ssl;
    }

    public void setKeystorePasswordConfirm(String keystorePasswordConfirm) {
        this.keystorePasswordConfirm = keystorePasswordConfirm;
    }

    public void setTruststorePasswordConfirm(String truststorePasswordConfirm) {
        this.truststorePasswordConfirm = truststorePasswordConfirm;
    }

    public String getKeystorePasswordConfirm() {
        return keystorePasswordConfirm;
    }

    public String getTruststorePasswordConfirm() {
        return truststorePasswordConfirm;
    }

    // Checks the plain keystore password held by the form against the keystore file through
    // SSLUtils.
    public boolean isCorrectKeystorePassword() {
        return SSLUtils.isCorrectKeystorePassword(ssl.getKeystore(), ssl.getKeystorePassword());
    }

    public boolean isCorrectTruststorePassword() {
        // Without a truststore there is nothing to check, so the password counts as correct.
        if (ssl.isSetTruststore()) {
            return SSLUtils.isCorrectKeystorePassword(ssl.getTruststore(), ssl.getTruststorePassword());
        } else {
            return true;
        }
    }

    // Maps the provider's current policy name to its description for display.
    public PolicyDescription getDownloadPolicyDescription() {
        return PolicyDescription.forName(downloadPolicyProvider.getPolicy());
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        // Fills the plain form fields from the live configuration. siteUrl is reset to an empty
        // string first, so an unset URL shows as blank rather than as a left-over value.
        webContext = getCfg().getWebServer().getContext();
        timezone = getCfg().getTimezone();
        siteUrl = "";
        if (getCfg().getWebServer().isSetSiteUrl()) siteUrl = getCfg().getWebServer().getSiteUrl();
        return SUCCESS;
    }

    public SvnLoaderConfiguration getSvnConfiguration() {
        return SvnLoader.getConfiguration();
    }
}

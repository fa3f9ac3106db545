/*
 * Answers server-level queries for plugins: time zone, product flags, product name and the version
 * record come straight from the static application config or constants, while the two filesystem
 * paths first pass requirePermission. That check combines the global security setting from the
 * injected root config with the principal the transaction template reports at call time, so the
 * same call can succeed or fail depending on who is the effective user.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.SecurityType;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@AvailableToPlugins
@Component("ServerInfoService")
public class DefaultServerInfoService implements ServerInfoService {
    private final RootConfig rootConfig;
    private final TxTemplate txTemplate;

    @Autowired
    public DefaultServerInfoService(RootConfig rootConfig, TxTemplate txTemplate) {
        this.rootConfig = rootConfig;
        this.txTemplate = txTemplate;
    }

    
    public TimeZone getServerTimeZone() {
        return AppConfig.getsConfig().getTimezone();
    }

    public String getAppHome() {
        // The check runs before the path is read, so a refused caller gets a NotPermittedException
        // and never the path.
        requirePermission();
        return AppConfig.getAppHome().getPath();
    }

    public String getInstanceDir() {
        requirePermission();
        return AppConfig.getInstanceDir().getPath();
    }

    public VersionInfo getProductVersionInfo() {
        // Built anew on each call from constant strings rather than read from configuration.
        return new VersionInfo("2.8.2", "2012-10-05");
    }

    public boolean isFishEye() {
        return AppConfig.isFishEye();
    }

    public boolean isCrucible() {
        return AppConfig.isCrucible();
    }

    public String getProductName() {
        return AppConfig.getProductName();
    }

    private void requirePermission() throws NotPermittedException {
        SecurityType security = rootConfig.getConfig().getSecurity();
        // Refuses only when anonymous access is off and the effective principal equals the
        // anonymous singleton; a logged-in user passes either way, and anyone passes when
        // anonymous access is on.
        if (!security.getAllowAnon() && Principal.Anonymous.ANON.equals(txTemplate.getEffectivePrincipal())) {
            throw new NotPermittedException("You must be logged in to access this service, or configure " +
                    "FishEye to allow anonymous access globally.");
        }
    }
}

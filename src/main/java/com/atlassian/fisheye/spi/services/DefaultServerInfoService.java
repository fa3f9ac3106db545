package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.SecurityType;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ServerInfoService")
@AvailableToPlugins
public class DefaultServerInfoService implements ServerInfoService {

    private final TxTemplate txTemplate;
    private final RootConfig rootConfig;

    @Autowired
    public DefaultServerInfoService(RootConfig rootConfig, TxTemplate txTemplate) {
        this.rootConfig = rootConfig;
        this.txTemplate = txTemplate;
    }

    /**
     * Unlike the directory getters, this needs no permission check.
     */
    public TimeZone getServerTimeZone() {
        return AppConfig.getsConfig().getTimezone();
    }

    /**
     * Throws NotPermittedException before the path is read when an anonymous caller hits a
     * locked-down instance.
     */
    public String getAppHome() {
        requirePermission();
        return AppConfig.getAppHome().getPath();
    }

    public String getInstanceDir() {
        requirePermission();
        return AppConfig.getInstanceDir().getPath();
    }

    /**
     * A fresh object on each call, built from the static release number and build date.
     */
    public VersionInfo getProductVersionInfo() {
        VersionInfo info = new VersionInfo(
                    FisheyeVersionInfo.RELEASE_NUM,
                    FisheyeVersionInfo.BUILD_DATE
                );

        return info;
    }

    public boolean isFishEye() { return AppConfig.isFishEye(); }
    public boolean isCrucible() { return AppConfig.isCrucible(); }
    @Override
    public String getProductName() { return AppConfig.getProductName(); }

    /**
     * @throws NotPermittedException If anon is locked down and the Principal is not logged in
     */
    private void requirePermission() throws NotPermittedException {
        // if you are not logged in, and we are locked down, throw
        SecurityType security = rootConfig.getConfig().getSecurity();
        // Locked down means anonymous access is disabled in the security config.
        boolean lockedDown = !security.getAllowAnon();

        // Only the anonymous principal is rejected, and only under lockdown; any logged-in
        // principal passes, and when anon is allowed everyone passes.
        if (lockedDown && Principal.Anonymous.ANON.equals(txTemplate.getEffectivePrincipal())) {
            throw new NotPermittedException("You must be logged in to access this service, or configure FishEye to allow anonymous access globally.");
        }
    }

}

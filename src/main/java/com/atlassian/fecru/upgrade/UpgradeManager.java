package com.atlassian.fecru.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.io.IOException;

public interface UpgradeManager {
    /**
     * True only if registered repository tasks chain from fromVersion exactly to toVersion.
     */
    boolean isRepositoryUpgradable(ScmType repoType, int fromVersion, int toVersion);

    /**
     * Runs each step of that chain in turn and fails with ConfigException when a step misses its
     * target version.
     */
    void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props, int toVersion) throws IOException, ConfigException;

    /**
     * Starts background tasks asynchronously and returns without waiting for them.
     */
    void startBackgroundTasks();

    void upgradeRootConfig(RootConfig rootConfig);

    void upgradeRootData(RootConfig rootConfig);

    /**
     * Runs a check on the root config. May, if necessary, present feedback to the log about the check and
     * return false if it is unacceptable to continue with the startup.
     *
     * @param rootConfig The RootConfig object
     * @return true if it is acceptable to start up, otherwise false.
     */
    boolean preUpgradeCheck(RootConfig rootConfig);
}

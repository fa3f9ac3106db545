package com.atlassian.fecru.upgrade;

import com.evbevex.fisheye.config.RootConfig;

/**
 * Runs before startup. A false from any implementation stops startup.
 */
public interface PreUpgradeTask extends UpgradeTask {
    /**
     * A pre startup upgrade task that deals with detecting particular situations that might require user intervention.
     *
     * @param rootConfig The rootConfig
     * @return - true if it is acceptable to start, false if the startup should fail
     */
    boolean preUpgradeCheck(RootConfig rootConfig);
}

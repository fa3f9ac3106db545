package com.atlassian.fecru.upgrade;

import com.evbevex.fisheye.config.RootConfig;

/**
 * Performs an upgrade of system-wide data configured outside of the repositories configured by the administrator.
 *
 * @see RootConfig#saveConfig()
 */
public interface SystemUpgradeTask extends UpgradeTask {
	/**
	 * Performs running updates against the {@link RootConfig}. Objects passed in will be updated.
	 *
	 * @param rootConfig provided root configuration
	 */
	void upgradeConfig(RootConfig rootConfig);

	/**
	 * Makes any necessary upgrades to global FishEye or Crucible data (indexes cache etc).
	 *
	 * @param rootConfig provided root configuration
	 * @deprecated
	 */
	@Deprecated
	void upgradeRootData(RootConfig rootConfig);
}

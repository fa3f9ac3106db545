package com.atlassian.fecru.upgrade;

import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.io.IOException;

/**
 * One step of upgrading a repository's cache from one version to the next.
 */
public interface RepositoryVersionUpgradeTask extends UpgradeTask {
    /**
     * @return the version this task upgrades a repository of the type from the given version to,
     * or null if it does not apply
     */
    Integer canUpgrade(ScmType repoType, int fromVersion);

    /**
     * Upgrades the cache and moves props to the new version.
     */
    void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException;
}

/*
 * Gives upgrade tasks a shared canUpgrade that answers, per repository type, whether a stored
 * version is one the task upgrades from and, if so, which version results.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.atlassian.fecru.upgrade.RepositoryVersionUpgradeTask;
import com.evbevex.fisheye.ScmType;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Map;

/**
 * Abstract convenience superclass to define the source repository versions a task upgrades from, per repository type
 */
public abstract class AbstractRepositoryVersionUpgradeTask implements RepositoryVersionUpgradeTask {
    private final Multimap<ScmType, Integer> upgradeFromMap;

    public AbstractRepositoryVersionUpgradeTask(Map<ScmType, Integer> upgradeFromMap) {
        // A plain map allows one from-version per type; forMap wraps it as a multimap so
        // canUpgrade treats both constructor forms alike.
        this.upgradeFromMap = Multimaps.forMap(upgradeFromMap);
    }

    public AbstractRepositoryVersionUpgradeTask(Multimap<ScmType, Integer> upgradeFromMap) {
        this.upgradeFromMap = upgradeFromMap;
    }

    @Override
    public Integer canUpgrade(ScmType repoType, int fromVersion) {
        Collection<Integer> upgradeFrom = upgradeFromMap.get(repoType);
        // Returns fromVersion + 1 when fromVersion is listed for the type, e.g. SVN listed at 32
        // with fromVersion 32 gives 33; otherwise returns null.
        return upgradeFrom != null && upgradeFrom.contains(fromVersion) ? Integer.valueOf(fromVersion + 1) : null;
    }
}

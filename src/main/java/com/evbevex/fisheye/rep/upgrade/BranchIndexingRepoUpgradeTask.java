/*
 * Moves CVS 20, SVN 32, P4 11, HG 10 and GIT 18 repositories up one version by rebuilding the
 * repository's branch entries in the cross-repository Lucene index. upgradeRepository runs
 * doUpgrade first, then commits the cache and records the new version in props and in the cache.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.crossrepo.BranchIndexer;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.Timer;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public class BranchIndexingRepoUpgradeTask extends AbstractRepositoryVersionUpgradeTask {
    public BranchIndexingRepoUpgradeTask() {
        super(ImmutableMap.of(
                ScmType.CVS, 20,
                ScmType.SVN, 32,
                ScmType.P4, 11,
                ScmType.HG, 10,
                ScmType.GIT, 18
        ));
    }

    @Override
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException {
        Timer upgrade = new Timer("Upgrade task - index branch names, last changeset, repo = " + engine.getName());
        doUpgrade(engine);
        InternalRevisionCache cache = engine.getInternalRevisionCache();
        // The target is computed from the version props still holds, before it is overwritten
        // below.
        Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());
        // The cache is committed before the version is stored, so a failure anywhere earlier
        // leaves the stored version at its old value.
        cache.commit();
        props.setVersion(upgradedToVersion);
        props.store();
        cache.setVersion(upgradedToVersion);
        upgrade.end();
    }

    @SuppressWarnings({"ConstantConditions"})
    protected void doUpgrade(RepositoryEngine engine) {
        InternalRevisionCache cache = engine.getInternalRevisionCache();

        BranchIndexer branchIndexer = new BranchIndexer(engine.getCrossRepLuceneIndex());
        // Existing branch entries for the repository are removed before indexing, so the result is
        // rebuilt from the cache's current branches rather than added to old ones.
        branchIndexer.removeAllBranches(cache.getRepositoryName());

        branchIndexer.indexBranches(cache.getBranches(), cache, engine.getStatus());
    }

    @Override
    public String getName() {
        return "Branch indexing repository upgrade";
    }
}

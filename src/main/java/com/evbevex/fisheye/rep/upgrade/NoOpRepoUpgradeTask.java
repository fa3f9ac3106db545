/*
 * Advances the repository version by one without touching any data. The constructor merges four
 * maps into one multimap, so CVS, SVN, P4 and HG each have three from-versions and GIT has four:
 * 13, 15, 17 and 19.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.Timer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimaps;

import java.io.IOException;

public class NoOpRepoUpgradeTask extends AbstractRepositoryVersionUpgradeTask {

    public NoOpRepoUpgradeTask() {
        // These values sit between the other tasks' from-versions. For CVS, HeadFlagsUpgradeTask
        // takes 14, this task 15, ChangesetRevCountRepoUpgradeTask 16, this task 17,
        // ChangesetDenormalisationUpgradeTask 18, this task 19 and BranchIndexingRepoUpgradeTask
        // 20.
        super(ImmutableMultimap.<ScmType, Integer>builder()
                .putAll(Multimaps.forMap(ImmutableMap.of(
                        ScmType.CVS, 15,
                        ScmType.SVN, 27,
                        ScmType.P4, 6,
                        ScmType.HG, 5,
                        ScmType.GIT, 13
                ))).putAll(Multimaps.forMap(ImmutableMap.of(
                        ScmType.CVS, 17,
                        ScmType.SVN, 29,
                        ScmType.P4, 8,
                        ScmType.HG, 7,
                        ScmType.GIT, 15
                ))).putAll(Multimaps.forMap(ImmutableMap.of(
                        ScmType.CVS, 19,
                        ScmType.SVN, 31,
                        ScmType.P4, 10,
                        ScmType.HG, 9,
                        ScmType.GIT, 17
                ))).putAll(Multimaps.forMap(ImmutableMap.of(
                        ScmType.GIT, 19
                ))).build());
    }

    @Override
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException {
        Timer upgrade = new Timer("Upgrade task - no-op (bump versions), repo = " + engine.getName());
        InternalRevisionCache cache = engine.getInternalRevisionCache();
        // For example, a GIT repository at 19 gets 20, and one at 13 gets 14.
        Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());
        cache.commit();

        props.setVersion(upgradedToVersion);
        props.store();
        cache.setVersion(upgradedToVersion);
        upgrade.end();
    }

    @Override
    public String getName() {
        return "no-op (bump versions)";
    }
}

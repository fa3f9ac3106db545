/*
 * Stores a precomputed revision count on every changeset for CVS 16, SVN 28, P4 7, HG 6 and GIT 14
 * repositories, then moves the repository to the next version. The counting is done by
 * countChangeSetRevisions, which is public and static and so can be called without a task
 * instance.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class ChangesetRevCountRepoUpgradeTask extends AbstractRepositoryVersionUpgradeTask {

    private static final int COMMIT_BLOCK_SIZE = 1000;

    public ChangesetRevCountRepoUpgradeTask() {
        super(ImmutableMap.of(
            ScmType.CVS, 16,
            ScmType.SVN, 28,
            ScmType.P4, 7,
            ScmType.HG, 6,
            ScmType.GIT, 14
        ));
    }

    @Override
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException {
        Timer upgrade = new Timer("Upgrade task - precompute rev count, repo = " + engine.getName());
        InternalRevisionCache<?> cache = engine.getInternalRevisionCache();

        int count = 0;
        for (ChangeSet cs : cache.getChangeSets()) {
            cache.getChangeSetDAO().setRevisionCount(cs.getId(), countChangeSetRevisions(cache, cs.getId()));
            // Commits after every 1000 changesets. With 2500 changesets that happens at 1000 and
            // 2000, and the commit after the loop covers the remaining 500.
            if (++count % COMMIT_BLOCK_SIZE == 0) {
                cache.commit();
            }
        }
        Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());
        cache.commit();

        props.setVersion(upgradedToVersion);
        props.store();
        cache.setVersion(upgradedToVersion);
        upgrade.end();
    }

    @Override
    public String getName() {
        return "Precompute revision count repository upgrade";
    }

    /**
     * Counts the revision ids that searchChangeSetRevids passes to the predicate for this
     * changeset; a null csid gives 0 without a search.
     */
    public static int countChangeSetRevisions(InternalRevisionCache<?> cache, String csid) throws DbException {
        if (csid != null) {
            // The anonymous predicate cannot assign a local variable, so a final AtomicInteger
            // holds the count. Each revid passed in adds one, and the predicate returns false.
            final AtomicInteger count = new AtomicInteger(0);
            cache.getCommonRevInfoDAO().searchChangeSetRevids(csid, new Predicate<Integer>() {
                @Override
                public boolean apply(Integer revid) {
                    count.incrementAndGet();
                    return false;
                }
            });
            return count.get();
        } else {
            return 0;
        }
    }
}

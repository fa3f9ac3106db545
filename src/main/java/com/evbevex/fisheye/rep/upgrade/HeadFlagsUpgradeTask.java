/*
 * For CVS 14, SVN 24, P4 4, HG 4 and GIT 12 repositories, rebuilds the revision-to-branches head
 * entries from the branch-to-revision head entries, then records the next version. The target
 * entries are deleted first. Each source entry then yields one entry keyed by revision id plus the
 * value branchDB.find returns for the branch name. The database commit happens before the version
 * is bumped in the cache and in props.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

/**
 * Rebuilds the mapping from each revision to the branches it is head on.
 */
public class HeadFlagsUpgradeTask extends AbstractRepositoryVersionUpgradeTask {
    public HeadFlagsUpgradeTask() {
        super(ImmutableMap.of(
                ScmType.CVS, 14,
                ScmType.SVN, 24,
                ScmType.P4, 4,
                ScmType.HG, 4,
                ScmType.GIT, 12
        ));
    }

    @Override
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException {
        Timer timer = new Timer("Running UpgradeHeadFlags");
        _ItemSpace db = engine.getDatabaseHandle().get();
        _Cu cu = _Cu.alloc().append(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID);
        _Cu cuWhichBranches = _Cu.alloc().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES);
        // The cast requires the engine's revision cache to be a BaseRevisionCache; any other type
        // throws ClassCastException.
        CommonStringTables stringTables = ((BaseRevisionCache) engine.getRevisionCache()).getStringTables();
        UniqueStringTable branchDB = stringTables.branchDB;
        try {
            // Clearing the target subspace first means no earlier revision-to-branch entry
            // survives the rebuild unless the source entries produce it again.
            db.deleteSubspace(cuWhichBranches);
            int pl = cu.length();

            while (db.next(cu, pl)) {
                // Each source entry holds the branch name and then the revision id.
                String branch = cu.stringAt(pl);
                long revId = cu.longAt(cu.skipString(pl));
                cuWhichBranches.clear().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revId).append(branchDB.find(branch));
                db.insert(cuWhichBranches);
            }
        } catch (IOException e) {
            // The IOException is wrapped in DbException; the finally block still disposes both
            // before it propagates.
            throw new DbException(e);
        } finally {
            _Cu.dispose(cu);
            _Cu.dispose(cuWhichBranches);
        }
        engine.getDatabaseHandle().commit();
        timer.end();

        InternalRevisionCache cache = engine.getInternalRevisionCache();
        Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());
        cache.commit();
        props.setVersion(upgradedToVersion);
        props.store();
        cache.setVersion(upgradedToVersion);
    }

    @Override
    public String getName() {
        return "2.7 Store which branches a revision is head on";
    }
}

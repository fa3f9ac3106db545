/*
 * Fills the branch list of an older cache from the names in its branch string table. Each name
 * with no stored branch gets one, marked active and pointing at the latest changeset on that
 * branch. BaseUpgradeTask drives the task through its id and its target schema version per SCM
 * type. doUpgrade reads every name first and then stores the missing branches, stopping early when
 * a stop is requested.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.db.BranchDAO;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches written before the branch list existed only have branch names: this adds every named
 * branch to the branch list, with its latest changeset.
 */
public class UpgradeBranchList extends BaseUpgradeTask {

    private static final String TASK_ID = "upgrade-branch-list";

    /**
     * The schema version this task targets depends on the SCM type; for example, a CVS cache gets
     * 13 and an SCM type not listed gets 3.
     */
    protected int getTargetedSchemaVersion(ScmType scmType) {
        switch (scmType) {
            case CVS:
                return 13;
            case SVN:
                return 23;
            case GIT:
                return 11;
            default:
                return 3;
        }
    }

    protected String getTaskId() {
        return TASK_ID;
    }

    protected void doUpgrade(RepositoryEngine engine, RepositoryStatus status) throws DbException {
        BaseRevisionCache<?, ?, ?> cache = (BaseRevisionCache<?, ?, ?>) engine.getInternalRevisionCache();
        final List<String> names = new ArrayList<String>();
        // The names are gathered into a list first, so the branch DAO writes happen only after the
        // visit over the string table has finished; the visitor returns true for each name.
        cache.getStringTables().branchDB.visit(new UniqueStringTable.Visitor() {
            public boolean visit(long id, CharSequence name) {
                names.add(name.toString());
                return true;
            }
        }, 0);
        BranchDAO branchDAO = cache.getBranchDAO();
        for (String name : names) {
            // On a stop, the remaining names are not stored; names that already have a branch are
            // skipped, so a later run only adds the missing ones.
            if (status.isStopRequested()) {
                return;
            }
            if (!branchDAO.exists(name)) {
                ChangeSet latest = cache.getLatestChangesetOnBranch(name);
                // A branch with no changeset on it is stored with a null changeset id.
                branchDAO.store(new Branch(name, latest == null ? null : latest.getId(), BranchState.ACTIVE), false);
            }
        }
    }
}

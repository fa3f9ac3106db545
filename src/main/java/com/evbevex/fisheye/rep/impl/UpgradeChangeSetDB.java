/*
 * Rewrites every changeset of an older cache through the changeset DAO so that it is stored in the
 * current format. Progress is reported and the cache committed after each 1000 changesets, and the
 * loop checks for a stop request before each store.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;

/**
 * Writes every changeset of an old cache again, so that its entity and indexes are in the
 * current format.
 */
public class UpgradeChangeSetDB extends BaseUpgradeTask {

    private static final String TASK_ID = "upgrade-changeset-db";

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

    @SuppressWarnings("unchecked")
    protected void doUpgrade(RepositoryEngine engine, RepositoryStatus status) throws DbException {
        InternalRevisionCache<?> cache = engine.getInternalRevisionCache();
        ChangeSetDAO dao = cache.getChangeSetDAO();
        int count = 0;
        // The stop check comes before each store, so a stop leaves the rest of the changesets
        // unwritten.
        for (Object cs : dao.getChangeSets()) {
            if (status.isStopRequested()) {
                return;
            }
            // The DAO hands back raw objects, which are cast to ChangeSetImpl for storing.
            dao.storeWithoutLimits((ChangeSetImpl) cs);
            // The counter is pre-incremented, so the message and the commit come after the 1000th,
            // 2000th and later stores; for example, after store 1000 the message reads "Upgrading
            // changesets: 1000 done".
            if (++count % 1000 == 0) {
                status.setMessage("Upgrading changesets: " + count + " done");
                cache.commit();
            }
        }
    }
}

/*
 * Rewrites two families of database entries so they refer to changesets by string id instead of a
 * numeric database id, for CVS 18, SVN 30, P4 9, HG 8 and GIT 16 repositories. Each pass walks the
 * entries under a deprecated prefix and looks up the string id in changeSetIdDB. It then inserts
 * the equivalent entry under the new prefix unless that entry already exists. After both passes
 * the cache is committed and the next version is recorded in props and in the cache.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public class ChangesetDenormalisationUpgradeTask extends AbstractRepositoryVersionUpgradeTask {

    /**
     * Number of inserts between intermediate commits; entries that already exist are skipped and
     * not counted.
     */
    private static final int INSERTS_PER_COMMIT = 2000;

    public ChangesetDenormalisationUpgradeTask() {
        super(ImmutableMap.of(
            ScmType.CVS, 18,
            ScmType.SVN, 30,
            ScmType.P4, 9,
            ScmType.HG, 8,
            ScmType.GIT, 16
        ));
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException {

        Timer upgrade = new Timer("Upgrade task - denormalize changeset ids, repo = " + engine.getName());
        InternalRevisionCache<? extends ChangeSet> cache = engine.getInternalRevisionCache();

        upgradeCsidRevCountEntity(cache);
        upgradeIndexingStateEntity(cache);

        Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());
        cache.commit();

        props.setVersion(upgradedToVersion);
        props.store();
        cache.setVersion(upgradedToVersion);

        upgrade.end();
    }

    private void upgradeCsidRevCountEntity(InternalRevisionCache cache) throws IOException {

        _ItemSpace db = cache.getInfDb().get();
        _Cu cu = _Cu.alloc();
        _Cu cu2 = _Cu.alloc();

        try {

            int inserts = 0;
            cu.append(CommonSchema.E_DEPRECATED_CSID_TO_REV_COUNT);
            // pl holds the length once the deprecated prefix is appended; each entry's fields are
            // read from this offset.
            int pl = cu.length();

            while (db.next(cu, pl)) {

                int offset = pl;

                // Each deprecated entry holds the changeset database id followed by the revision
                // count.
                long csdbid = cu.longAt(offset);
                String csid = cache.getStringTables().changeSetIdDB.get(csdbid);
                offset = cu.skipLong(offset);
                long count = cu.longAt(offset);

                // An id with no string in changeSetIdDB is logged and skipped, so that entry is
                // not carried over.
                if (csid == null) {
                    Logs.APP_LOG.warn("missing changeset id for database id " + csdbid + ", ignoring");
                } else {
                    // clear() drops the previous entry's components before the new one is built
                    // from the new prefix, the string changeset id and the count.
                    cu2.clear().append(CommonSchema.E_CSID_TO_REV_COUNT).append(csid).append(count);

                    // Because of the exists check, a rerun inserts nothing for entries already
                    // converted.
                    if (!db.exists(cu2)) {

                        db.insert(cu2);

                        inserts++;
                        // With 2000 per commit, 4500 inserts commit at 2000 and 4000, and the
                        // commit after the loop covers the last 500.
                        if (inserts % INSERTS_PER_COMMIT == 0) {
                            cache.getInfDb().commit();
                        }
                    }
                }
            }
            cache.getInfDb().commit();

        } finally {
            // Both are disposed on every exit, including when a read or insert throws.
            _Cu.dispose(cu);
            _Cu.dispose(cu2);
        }
    }

    private void upgradeIndexingStateEntity(InternalRevisionCache cache) throws IOException {

        _ItemSpace db = cache.getInfDb().get();
        _Cu cu = _Cu.alloc();
        _Cu cu2 = _Cu.alloc();

        try {

            int inserts = 0;
            cu.append(CommonSchema.E_DEPRECATED_INDEXING_STATE_TO_CSID);
            int pl = cu.length();

            while (db.next(cu, pl)) {

                int offset = pl;

                // Here the state comes first and then the changeset database id; the new entry
                // keeps that order, with the string id in place of the database id.
                long state = cu.longAt(offset);
                offset = cu.skipLong(offset);
                long csdbid = cu.longAt(offset);
                String csid = cache.getStringTables().changeSetIdDB.get(csdbid);

                if (csid == null) {
                    Logs.APP_LOG.warn("missing changeset id for database id " + csdbid + ", ignoring");
                } else {
                    cu2.clear().append(CommonSchema.E_INDEXING_STATE_TO_CSID).append(state).append(csid);

                    if (!db.exists(cu2)) {

                        db.insert(cu2);

                        inserts++;
                        if (inserts % INSERTS_PER_COMMIT == 0) {
                            cache.getInfDb().commit();
                        }
                    }
                }
            }
            cache.getInfDb().commit();

        } finally {
            _Cu.dispose(cu);
            _Cu.dispose(cu2);
        }
    }

    @Override
    public String getName() {
        return "Changeset denormalization repository upgrade";
    }
}

/*
 * Brings a repository's quicksearch and line-count data up to date. upgradeIfNecessary checks
 * whether the lowercase-filename-to-revision table has any row. If it has none, it indexes the
 * lowercased file name of every revision's path and commits, rolling back on IOException.
 * initAndUpgradeBuckets rebuilds the line-count bucket graph when it is not at the current
 * version, and otherwise only runs the blame calculation.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.Locale;

public class UpgradeDataFilenameSearch {

    private final String repname;
    private final RepositoryStatus status;
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private boolean caseSensitive;
    private LinecountCalculator linecountCalculator;

    public UpgradeDataFilenameSearch(String repname, RepositoryStatus status,
                                     InfinityDbHandle dbh, CommonStringTables stringTables,
                                     boolean caseSensitive, LinecountCalculator linecountCalculator) {
        this.repname = repname;
        this.status = status;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
        this.linecountCalculator = linecountCalculator;
    }

    /**
     * The presence of any single key under the table prefix is taken to mean the upgrade already
     * ran, so it is never repeated or resumed.
     */
    public void upgradeIfNecessary() throws DbException {
        _ItemSpace db = dbh.get();
        try {
            _Cu cu = _Cu.alloc();
            cu.clear().append(CommonSchema.E_LCFILENAMEID_TO_REVID);
            final int pl = cu.length();
            if (db.next(cu, pl)) {

                // do nothing - already upgraded
            } else {

                Logs.CONSOLE.info("[" + repname + "] upgrading quicksearch data.");
                upgrade(db);
                dbh.commit();
            }
        } catch (IOException e) {
            // A failed rollback is only logged; the original IOException is what gets rethrown,
            // wrapped in DbException.
            try {
                dbh.rollback();
            } catch (IOException e2) {
                Logs.APP_LOG.warn("Failed to rollback after failing to upgrade quicksearch data of repository" + repname, e2);
            }
            throw new DbException(e);
        }


    }

    public void initAndUpgradeBuckets(RevisionCache cache) throws DbException {
        BucketGraph bucketGraph = new BucketGraph(dbh, repname, caseSensitive, stringTables, cache);
        if (!bucketGraph.isAtCurrentVersion()) {
            Logs.APP_LOG.debug("Repository " + repname + ": Started upgrading linecount database");
            bucketGraph.reloadFromRevisionCache(linecountCalculator, status);
            Logs.APP_LOG.debug("Repository " + repname + ": Finished upgrading linecount database");
            String dbTimezone = bucketGraph.loadTimeZone();
            String serverTimezone = AppConfig.getsConfig().getTimezone().getID();
            // A timezone mismatch is only reported; the stored data keeps its timezone until the
            // next recalculation.
            if (!dbTimezone.equals(serverTimezone)) {
                Logs.CONSOLE.info("Repository " + repname + ": Linecount database is calculated in " + dbTimezone + " time, " +
                        "while the default timezone of the server is " + serverTimezone + ".  " +
                        "When it is next recalculated the linecount database will use the server's timezone.");
            }
        } else {
            // When the graph is already current, only blame is calculated and nothing is reloaded.
            linecountCalculator.calcBlame();
        }
    }

    private void upgrade(_ItemSpace db) throws IOException, DbException {
        status.setMessage("Upgrading quicksearch cache...");
        Logs.APP_LOG.info("Repository " + repname + ": Upgrading filename search data...");
        final long startTime = System.currentTimeMillis();
        final _ItemSpace revs = new _EntityItemSpace(db, _Cu.alloc(CommonSchema.RevInfo.ENTITY));
        final _Cu cu = _Cu.alloc();
        final _Cu row = _Cu.alloc();
        final _Cu newrow = _Cu.alloc();
        // Each row of the revision entity space holds the revision id as its first long.
        while (revs.next(cu)) {
            int revid = (int) cu.longAt(0);
            row.clear().append(CommonSchema.RevInfo.ENTITY).append(revid).append(CommonSchema.RevInfo.A_REVKEY);
            int pl = row.length();
            // Revisions with no REVKEY row, or whose path id has no stored path, get no filename
            // entry.
            if (db.next(row, pl)) {
                long pathid = row.longAt(pl);
                String path = stringTables.pathDB.get(pathid);
                if (path != null) {
                    // Lowercasing uses Locale.US, so the index does not depend on the server's
                    // default locale.
                    String lcfilename = Path.parseName(path).toLowerCase(Locale.US);
                    long lcfilenameid = stringTables.lcfilenameDB.add(lcfilename);
                    newrow.clear().append(CommonSchema.E_LCFILENAMEID_TO_REVID)
                            .append(lcfilenameid).append(revid);
                    // The key is the filename id followed by the revision id, so all revisions of
                    // one lowercase name are adjacent.
                    db.insert(newrow);
                }
            }
        }
        final long endTime = System.currentTimeMillis();
        Logs.APP_LOG.info("Repository " + repname + ": Upgraded filename search data in " + (endTime - startTime) + "ms");
    }
}

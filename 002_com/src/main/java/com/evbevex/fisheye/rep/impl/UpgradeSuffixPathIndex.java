/*
 * Builds the suffix-path index for a repository, but only when no entry exists yet under the
 * suffix-paths-to-pathid entity. For each path id in the path-to-revid entity, it adds the full
 * path and then each successively shorter tail path to the suffix string table. It then inserts
 * one suffix-id/path-id row per entry. The pass is committed once at the end, and an IOException
 * triggers a rollback before being rethrown as DbException.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._EntityItemSpace;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import java.io.IOException;
import java.util.Locale;

public class UpgradeSuffixPathIndex {
    private final String repname;
    private final RepositoryStatus status;
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private final boolean caseSensitive;

    public UpgradeSuffixPathIndex(
            String repname, RepositoryStatus status, InfinityDbHandle dbh, CommonStringTables stringTables, boolean caseSensitive) {
        this.repname = repname;
        this.status = status;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
    }

    public void upgradeIfNecessary() throws DbException {
        final _ItemSpace db = dbh.get();

        try {
            final _Cu cu = _Cu.alloc();
            cu.clear().append(CommonSchema.E_SUFFIXPATHS_TO_PATHID);
            final int pl = cu.length();
            // Any existing suffix row means the index was already built, so the method returns
            // without writing or committing.
            if (db.next(cu, pl))
                return;

            Logs.CONSOLE.info("[" + repname + "] upgrading suffix path indexes.");
            upgrade(db);
            dbh.commit();
        } catch (IOException e) {
            try {
                dbh.rollback();
            } catch (IOException e2) {
                Logs.APP_LOG.warn("Failed to rollback after failing to upgrade suffix paths", e2);
            }
            throw new DbException(e);
        }
    }

    private long addSuffixId(final Path path) throws DbException {
        long pathId;
        // When the repository is case-insensitive, paths are lowercased with Locale.US. This makes
        // case variants of a path map to the same suffix id.
        if (caseSensitive) {
            pathId = stringTables.suffixDB.add(path.getPath());
        } else {
            pathId = stringTables.suffixDB.add(path.getPath().toLowerCase(Locale.US));
        }

        return pathId;
    }

    private void upgrade(final _ItemSpace db) throws IOException, DbException {
        status.setMessage("Upgrading suffix path indexes...");
        Logs.APP_LOG.info("[" + repname + "] Upgrading suffix path indexes...");
        long t0 = System.currentTimeMillis();

        final _ItemSpace paths = new _EntityItemSpace(db, _Cu.alloc(CommonSchema.E_PATH_ID_TO_REVID));
        final _Cu cu = _Cu.alloc();
        final _Cu newrow = _Cu.alloc();
        long done = 0;

        while (paths.next(cu)) {
            int pathid = (int) cu.longAt(0);
            Path path = new Path(stringTables.pathDB.get(pathid));
            if (path != null) {
                // The do-while records the full path before taking any tail. Tails keep being
                // added until getTailPath yields the root, and the root itself is never recorded.
                do  {
                    long suffixid = addSuffixId(path);

                    newrow.clear();
                    newrow.append(CommonSchema.E_SUFFIXPATHS_TO_PATHID);
                    newrow.append(suffixid).append(pathid);
                    db.insert(newrow);

                    path = path.getTailPath();
                } while (! path.isRoot());
            }

            // Truncating after the path id and appending infinity makes the next call to next jump
            // to the following path id. This skips the remaining revid rows of the current path.
            int trunc = cu.skipLong(0);
            cu.setLength(trunc).appendInfinity();

            done++;
            // The status message is refreshed only every 100 paths, for example at 100 and 200.
            if (done % 100 == 0) {
                status.setMessage("Upgrading suffix path indexes... (" + done + " paths so far)");
            }
        }

        long t1 = System.currentTimeMillis();
        Logs.APP_LOG.info("[" + repname + "] Upgraded suffix path indexes in " + (t1 - t0) + "ms");
    }

}

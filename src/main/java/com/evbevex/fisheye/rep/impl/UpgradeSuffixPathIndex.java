/*
 * Adds suffix entries to a repository's path index once, mapping ids from the suffix string table
 * to path ids. upgradeIfNecessary treats any existing suffix-path key as proof the work is done.
 * Otherwise upgrade walks every path id that has revisions, adds the path and each successive tail
 * path to the suffix table, and inserts a suffix-to-path row for each one. The handle is committed
 * only after the whole walk succeeds and is rolled back on an IOException.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.Locale;

/**
 * Upgrade RevisionImpl<->Path indexes to include suffix indexes
 */
public class UpgradeSuffixPathIndex
{
    private final String repname;
    private final RepositoryStatus status;
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    /**
     * When false, suffixes are added lowercased with Locale.US, so paths that differ only in case
     * add the same string.
     */
    private final boolean caseSensitive;

    public UpgradeSuffixPathIndex(String repname, RepositoryStatus status, InfinityDbHandle dbh, CommonStringTables stringTables, boolean caseSensitive)
    {
        this.repname = repname;
        this.status = status;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
    }

    public void upgradeIfNecessary() throws DbException
    {
        final _ItemSpace db = dbh.get();
        try
        {
            final _Cu cu = _Cu.alloc();
            cu.clear().append(CommonSchema.E_SUFFIXPATHS);
            int pl = cu.length();
            // Any key under E_SUFFIXPATHS counts as upgraded, and the method returns without
            // committing.
            if (db.next(cu, pl))
            {
                // already upgraded
                return;
            }

            Logs.APP_LOG.info("[" + repname + "] upgrading suffix path indexes.");
            upgrade(db);
            dbh.commit();
        }
        catch (IOException e)
        {
            try
            {
                // A rollback failure is only logged; the original IOException is the one rethrown,
                // wrapped in DbException.
                dbh.rollback();
            }
            catch (IOException e1)
            {
                Logs.APP_LOG.warn("Failed to rollback after failing to upgrade suffix paths", e1);
            }
            throw new DbException(e);
        }
    }


    private long addSuffixId(Path path) throws DbException
    {
        long pathId;
        if (caseSensitive)
        {
            pathId = stringTables.suffixDB.add(path.getPath());
        }
        else
        {
            pathId = stringTables.suffixDB.add(path.getPath().toLowerCase(Locale.US));
        }
        return pathId;
    }

    private void upgrade(final _ItemSpace db) throws IOException, DbException
    {
        status.setMessage("Upgrading suffix path indexes...");
        Logs.APP_LOG.info("[" + repname + "] Upgrading suffix path indexes...");
        long t0 = System.currentTimeMillis();

        // Walks entries under E_PATH_ID_TO_REVID; position 0 of each entry is read as the path id.
        final _ItemSpace paths = new _EntityItemSpace(db, _Cu.alloc(CommonSchema.E_PATH_ID_TO_REVID));
        final _Cu cu = _Cu.alloc();
        final _Cu newrow = _Cu.alloc();
        long done = 0;
        while (paths.next(cu))
        {
            final int pathid =(int) cu.longAt(0);

            Path path= new Path(stringTables.pathDB.get(pathid));
            if (path!=null)
            {
                // The full path is always added before the root test, then each tail from
                // getTailPath until a root is reached.
                do
                {
                    long suffixid = addSuffixId(path);
                    newrow.clear();
                    newrow.append(CommonSchema.E_SUFFIXPATHS_TO_PATHID);
                    newrow.append(suffixid).append(pathid);
                    db.insert(newrow);
                    path= path.getTailPath();
                }
                while (!path.isRoot());
            }

            // Truncating after the path id and appending infinity skips this path's remaining
            // revid entries, so each path id is handled once.
            int trunc = cu.skipLong(0);
            cu.setLength(trunc).appendInfinity();

            done++;
            // The status message updates every 100 paths, for example at 100, 200 and 300.
            if (done % 100 == 0)
            {
                status.setMessage("Upgrading suffix path indexes... ("+done+" paths so far)");
            }
        }

        long t1 = System.currentTimeMillis();
        Logs.APP_LOG.info("[" + repname + "] Upgraded suffix path indexes in " + (t1-t0) + "ms");
    }
}

/*
 * Groups pending CVS file revisions into changesets in bounded batches. NextDateIterator walks the
 * E_CSTODO_TO_REVID entries one date at a time and hands process each date with its revision ids.
 * process loads those revisions, sorts them, and passes each to assignToChangeset.
 * assignToChangeset looks for an existing changeset marker with the same comment, branch and
 * lowercased author and a date up to ten minutes earlier, and otherwise creates a new changeset.
 * Every touched changeset id goes into the caller's set, and foundChanges records whether the
 * latest call assigned any revision.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.cvsrep.cache.infdb.RevInfoEAV;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.AnyLongRangeQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Assigns {@link CvsRevInfo}s to changesets
 */
public class CachedChangesetUpdater {
    /**
     * Ten minutes in milliseconds (1000 * 60 * 10 = 600000): a revision can join a changeset only
     * if that changeset's marker date lies no more than this far before its own date.
     */
    public static final int CHANGESET_DATE_THRESHOLD = 1000 * 60 * 10;
    /**
     * The limit is checked with <= before each date, so whole dates are handled and a run can go
     * past 100: with 95 done and a date holding 20 revisions, all 20 are assigned, giving 115, and
     * the loop then ends.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Iterator for finding the next date for which there is one or more unassigned file revisions
     */
    private static class NextDateIterator {
        private final _Cu cu = _Cu.alloc();
        private final _ItemSpace db;
        private final int dateOffset;

        /**
         * dateOffset is the length once the E_CSTODO_TO_REVID prefix is appended; the date is read
         * at that position, and hasNextDate advances from it.
         */
        public NextDateIterator(_ItemSpace itemspace) {
            this.db = itemspace;
            cu.append(RevInfoEAV.E_CSTODO_TO_REVID);
            dateOffset = cu.length();
        }

        /**
         * Returns false once next finds nothing further at the date position, and wraps
         * IOException as DbException; it must return true before nextDate or nextRevids is used.
         */
        public boolean hasNextDate() throws DbException {
            try {
                return db.next(cu, dateOffset);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }

        public long nextDate() {
            return cu.longAt(dateOffset);
        }

        /**
         * Reads the revid that follows the date and its attribute, then keeps calling next at the
         * revid attribute offset and adds each revid until next returns false, so the list holds
         * at least one id.
         */
        public IntArrayList nextRevids() throws DbException {
            try {
                int revidAttOffset = cu.skipLong(dateOffset);
                int revidOffset = cu.skipAttribute(revidAttOffset);
                IntArrayList result = new IntArrayList();
                do {
                    int revid = (int) cu.longAt(revidOffset);
                    result.add(revid);
                } while (db.next(cu, revidAttOffset));
                return result;
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }


    private final InfDbRevisionInfoCache mDB;
    private final RepositoryStatus mStatus;
    private final SimpleDateFormat mStatusDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final InfinityDbHandle dbh;
    /**
     * Reset by processSomeChangesets and set as soon as any revision is assigned.
     */
    private boolean foundChanges = false;

    public CachedChangesetUpdater(RepositoryStatus itsStatus, InfinityDbHandle dbh, InfDbRevisionInfoCache db) {
        mDB = db;
        this.dbh = dbh;
        mStatus = itsStatus;
    }

    public boolean foundChanges() {
        return foundChanges;
    }

    /**
     * Process a limited number of pending revisions into changesets, stopping early if a stop is requested
     *
     * @param noLaterThan revisions dated at or after this time are left for a later run
     * @param changesets receives the ids of the changesets that were touched
     */
    public void processSomeChangesets(long noLaterThan, Set<CvsCSID> changesets) throws DbException {
        foundChanges = false;
        process(noLaterThan, changesets);
    }

    /**
     * Runs a changesets update
     *
     * @param noLaterThan cutoff time; revisions dated at or after it are not processed
     */
    private void process(long noLaterThan, Set<CvsCSID> changesets) throws DbException {
        Logs.APP_LOG.debug("Scanning for changesets");

        NextDateIterator dateIterator = new NextDateIterator(dbh.get());
        int numProcessed = 0;
        // Besides the date cutoff below, the scan ends when no date is left, when the status
        // reports a stop request, or when the count passes BATCH_SIZE.
        while (dateIterator.hasNextDate()
                && !mStatus.isStopRequested()
                && numProcessed <= BATCH_SIZE) {
            long date = dateIterator.nextDate();
            // The first date at or after noLaterThan ends the whole scan, and that date's
            // revisions are left for a later run.
            if (date >= noLaterThan) {
                break;
            }
            mStatus.setMessage("scanning for changesets from " + mStatusDateFormat.format(new Date(date)));

            IntArrayList revIds = dateIterator.nextRevids();
            List<CvsRevInfo> revs = new ArrayList<CvsRevInfo>(revIds.size());
            for (int i = 0; i < revIds.size(); i++) {
                int revid = revIds.getInt(i);
                CvsRevInfo ri = mDB.findRevInfo(revid);
                // Ids with no stored revision are logged and skipped, so they do not count toward
                // the batch.
                if (ri == null) {
                    Logs.APP_LOG.error("BUG: unable to insert revision into a changeset: revid=" + revid);
                } else {
                    revs.add(ri);
                }
            }

            // Sorting by path and then by CVS revision keeps a file's revisions together and in
            // order. Because assignToChangeset will not reuse a changeset that already holds the
            // path, a second revision of one file at this date starts a new changeset.
            Collections.sort(revs, CachedChangesetUpdater.RevInfoPathComparator.INSTANCE);

            for (CvsRevInfo ri : revs) {
                changesets.add(assignToChangeset(ri));
                foundChanges = true;
                numProcessed++;
            }
        }
    }

    private static class RevInfoPathComparator implements Comparator<CvsRevInfo> {
        public static final RevInfoPathComparator INSTANCE = new RevInfoPathComparator();

        public int compare(CvsRevInfo first, CvsRevInfo second) {
            int cmp = first.getPath().compareTo(second.getPath());
            if (cmp != 0) {
                return cmp;
            } else {
                return first.getCvsRevision().compareTo(second.getCvsRevision());
            }
        }
    }

    private CvsCSID assignToChangeset(CvsRevInfo ri) throws DbException {
        try {
            // The window is inclusive at both ends: a revision dated 12:10:00 matches markers
            // dated 12:00:00 through 12:10:00 and never later ones.
            long minDate = ri.getDate() - CHANGESET_DATE_THRESHOLD;
            long maxDate = ri.getDate();

            AndQuery3 query = new AndQuery3();
            // All clauses must hold: a changeset marker, the same comment id, the same branch, the
            // same author, and a date inside the window.
            query.addClause(new TermQuery3(RevInfoEAV.E_ISCSMARKER_TO_REVID, true, RevInfoEAV.A_REVID));
            long cmtid = mDB.getCommentId(ri.getComment());
            query.addClause(new TermQuery3(CommonSchema.E_COMMENT_ID_TO_REVID, cmtid, null));
            query.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, ri.getBranch(), null));
            String author = ri.getAuthor();
            // A missing author is queried as the empty string. The author is lowercased with
            // Locale.US, so the term does not depend on the default locale.
            if (author == null) {
                author = "";
            }
            query.addClause(new TermQuery3(CommonSchema.E_AUTHOR_TO_REVID, author.toLowerCase(Locale.US), null));
            query.addClause(new AnyLongRangeQuery3(CommonSchema.E_DATE_TO_REVID, minDate, true, maxDate, true));
            CvsCSID destcs = null;

            _ItemSpace ids = query.asItemSpace(new Query3Params(dbh.get(), mDB.getCommonStringTables()));
            final _Cu cu = _Cu.alloc();
            // Of all matching markers, the one with the greatest CvsCSID by compareTo is kept.
            while (ids.next(cu)) {
                int csrevid = (int) cu.longAt(0);
                CvsRevInfo csri = mDB.findRevInfo(csrevid);
                CvsCSID cs = CvsCSID.parse(csri.getChangeSetId());
                if (destcs == null || destcs.compareTo(cs) < 0) {
                    destcs = cs;
                }
            }
            // A changeset that already contains this path is not reused, so through this method
            // one changeset never receives two revisions of the same file.
            if (destcs != null && mDB.changesetContainsPath(destcs, ri.getPath())) {
                destcs = null;
            }

            // Used both when no marker matched and when the best match already held the path.
            if (destcs == null) {
                destcs = mDB.createNewChangeSet(ri);
            }

            if (Logs.APP_LOG.isDebugEnabled())
                Logs.APP_LOG.debug(" " + destcs + " -> " + ri.getRevInfoKey());

            mDB.appendToChangeSet(destcs, Collections.singletonList(ri));
            return destcs;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}

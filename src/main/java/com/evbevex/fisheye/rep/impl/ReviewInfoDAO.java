/*
 * Keeps a review index for one repository in the InfinityDb store. For each revision it records
 * which reviews contain it, and it keeps closed, open and draft sets of revision ids. slurp opens
 * a Hibernate session and transaction. doSlurp then either rebuilds everything or applies the
 * queued CrucibleReindexMessage rows, and commits the index before slurp commits the Hibernate
 * transaction. A rebuild clears the index with blowaway, discards the queued messages and inserts
 * one set of entries per reviewed row with addRevisionToReview. An incremental pass has
 * processRevision recompute the entries for each queued review and revision pair.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.crucible.fisheye.CrucibleReindexMessage;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class ReviewInfoDAO {

    /**
     * Stored under CRUCACHE_VER; when the stored value differs from this one, the next slurp does
     * a full rebuild.
     */
    private static final int CACHE_VER = 2;

    private final String[] closedStates = StateManager.INSTANCE.getClosedStateNames();
    private final String[] openStates = StateManager.INSTANCE.getOpenStateNames();
    private final String[] draftStates = StateManager.INSTANCE.getDraftStateNames();

    private final ReviewManager reviewManager;
    private final InfinityDbHandle dbh;
    private final CommonRevInfoDAO rdao;
    private final String repname;
    private final CommonUtilDAO util;
    private final RepositoryStatus status;


    /**
     * Takes the index handle and the revision info DAO from the cache.
     */
    public ReviewInfoDAO(ReviewManager reviewManager, InternalRevisionCache<?> cache, String repname, RepositoryStatus status) {
        this(reviewManager, cache.getInfDb(), cache.getCommonRevInfoDAO(), repname, status);
    }

    public ReviewInfoDAO(ReviewManager reviewManager, InfinityDbHandle dbh, CommonRevInfoDAO rdao, String repname, RepositoryStatus status) {
        this.reviewManager = reviewManager;
        this.dbh = dbh;
        this.rdao = rdao;
        this.repname = repname;
        this.status = status;

        util = new CommonUtilDAO(dbh, rdao.getStringTables());
    }

    /**
     * Returns true when index data may have changed. It returns false when no Hibernate session
     * could be obtained or no messages were queued.
     */
    public boolean slurp(boolean reindex) throws DbException {

        TxHelper txHelper = new TxHelper();
        boolean completed = false;
        try {
            Session session = null;
            try {
                session = HibernateUtil.currentSession();
            } catch (HibernateException e) {
                // if the HibernateUtil hasn't yet been setup this will throw Exception; the slurp is skipped
                Logs.APP_LOG.info("Could not get session, skipping slurp", e);
            }

            boolean result = false;
            if (session != null) {
                txHelper.beginTx();

                result = doSlurp(session, reindex);

                txHelper.commitTx();
            }

            // Cleared on every path that completes, including when the slurp was skipped for lack
            // of a session.
            status.setMessage(null);
            completed = true;
            return result;

        } catch (HibernateException e) {
            throw new DbException(e);
        } finally {
            try {
                dbh.rollback();
            } catch (IOException e) {
                // A rollback failure is rethrown only after a successful run; if an earlier
                // exception is already propagating, it is logged so the original is not replaced.
                if (completed) {
                    throw new DbException(e);
                }
                Logs.APP_LOG.warn("Could not roll back index changes", e);
            } finally {
                // The nested finally rolls back and closes the Hibernate session even when the
                // index rollback throws.
                txHelper.rollbackTxIfNotCommitted();
                txHelper.closeSession();
            }
        }

    }


    private boolean doSlurp(Session session, boolean requestReindex) throws DbException {

        try {
            // -1 is the default when the property is absent, meaning the index has never been
            // built.
            long ver = util.getProperty(CommonProperties.CRUCACHE_VER.value, -1);
            // For example, a stored version of 1 against CACHE_VER 2 forces a reindex even when
            // none was requested.
            boolean reindex = (ver != CACHE_VER || requestReindex);

            boolean updated;
            if (reindex) {
                util.setProperty(CommonProperties.CRUCACHE_VER.value, CACHE_VER);
                updated = true; // no need to query, assume there was something there to index
                // With ver -1 the index is new, so there is nothing old to remove.
                if (ver != -1) {
                    // not creating the database for the first time
                    // remove all our old info
                    blowaway();
                }
                doFullscan(session);
            } else {
                updated = doIncremental(session);
            }
            // One commit covers the rebuild and the incremental path alike.
            dbh.commit();
            return updated;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Do an incremental index, processing the queued hibernate reindex messages for this repository in order
     * and deleting each one once handled.
     *
     * @return true if any messages were processed
     */
    private boolean doIncremental(Session session) throws DbException {
        FlushMode originalFlushMode = session.getFlushMode();
        try {
            Timer timer = new Timer("Review incremental scan for " + repname);

            // With COMMIT mode, the query and the deletes in the loop are not flushed mid-pass;
            // the previous mode is restored in the finally block.
            session.setFlushMode(FlushMode.COMMIT);

            Query q = session.createQuery("from CrucibleReindexMessage fru where fru.fileRevision.sourceName = :sourceName order by fru.id asc");
            q.setString("sourceName", repname);
            int count = 0;
            _Cu cu = _Cu.alloc();
            // Used only as a set of seen (review, revision) pairs. processRevision recomputes from
            // the current review state, so repeat messages for the same pair are skipped; each
            // message is still deleted.
            Map<Pair, Object> reviewRevisionsProcessed = new WeakHashMap<Pair, Object>();
            for (Object o : q.list()) {
                CrucibleReindexMessage update = (CrucibleReindexMessage) o;
                // The status message appears only when at least one message is queued.
                if (count == 0) {
                    status.setMessage("Indexing review data.");
                }

                Pair key = Pair.newInstance(update.getReviewId(), update.getFileRevision());
                if (!reviewRevisionsProcessed.containsKey(key)) {
                    processRevision(cu, update.getReviewId(), update.getFileRevision());
                    reviewRevisionsProcessed.put(key, null);
                }
                session.delete(update);

                count++;
            }

            Logs.PERF_LOG.debug("indexed " + count + " revision updates.");
            timer.end();

            // True whenever any message was consumed, even if processRevision found no matching
            // revision for it.
            return count != 0;
        } catch (HibernateException e) {
            throw new DbException(e);
        }
        finally {
            session.setFlushMode(originalFlushMode);
        }
    }

    /**
     * Do a fullscan over all reviewed files. This is used when the cache version differs from the current one
     * or a reindex is requested. Indexing only happens for files which have reviews associated with them.
     */
    private void doFullscan(Session session) throws DbException {
        try {
            status.setMessage("Indexing all review data.");

            Timer timer = new Timer("Review fullscan for " + repname);

            // The queue is cleared first because the full scan covers everything the messages
            // would have changed.
            deleteOldMessages(session);

            int count = 0;
            _Cu cu = _Cu.alloc();
            // Each row holds the path, revision, review id and review state name, in that order.
            for (Object[] row : reviewManager.getRevisionDetailsConsideredInReviews(repname)) {
                String path = (String) row[0];
                String revision = (String) row[1];
                Integer review = (Integer) row[2];
                String state = (String) row[3];

                RevInfoKey rik = new RevInfoKey(new Path(path), revision);
                int revid = rdao.getRevId(rik);
                // Revisions absent from the revision index are skipped and not counted.
                if (revid == -1) {
                    continue;
                }

                addRevisionToReview(cu, revid, review, state);
                count++;
                // Progress is reported every 100 indexed rows, e.g. at 100, 200 and so on.
                if (count % 100 == 0) {
                    status.setMessage("Indexing all review data, " + count + " rows so far.");
                }
            }
            Logs.PERF_LOG.debug("indexed " + count + " Crucible rows.");

            timer.end();

        } catch (HibernateException e) {
            throw new DbException(e);
        }

    }

    /**
     * When doing a fullscan, ignore and delete the old messages for this repository.
     */
    private void deleteOldMessages(Session session) {
        Query delExisting = session.createQuery("delete CrucibleReindexMessage where fileRevision in " +
                "(from CrucibleRevision fr where fr.spr.sourceName = :sourceName)");

        delExisting.setString("sourceName", repname);

        int nDeleted = delExisting.executeUpdate();
        Logs.PERF_LOG.debug("deleted " + nDeleted + " old index messages");
    }

    /**
     * Remove the whole review index: the metastate spaces, the review to revision mapping and the review ids
     * stored on all revisions.
     */
    private void blowaway() throws DbException {

        status.setMessage("Removing old review index.");
        try {
            _Cu cu = _Cu.alloc();
            _ItemSpace db = dbh.get();
            // Each subspace is chosen by its entity prefix and deleted as a whole; the review ids
            // stored on revisions are removed separately below.
            cu.clear().append(CommonSchema.E_CLOSEDREVIEW_REVIDS);
            db.deleteSubspace(cu);
            cu.clear().append(CommonSchema.E_OPENREVIEW_REVIDS);
            db.deleteSubspace(cu);
            cu.clear().append(CommonSchema.E_DRAFTREVIEW_REVIDS);
            db.deleteSubspace(cu);
            cu.clear().append(CommonSchema.E_REVIEW_TO_REVID);
            db.deleteSubspace(cu);

            rdao.deleteAttribteOnAllRevisions(CommonSchema.RevInfo.A_REVIEWIDS);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Writes up to three entries for one row. States are tested as closed, then open, then draft,
     * and the first match wins; a state in none of these gets only the review mappings.
     */
    private void addRevisionToReview(_Cu cu, int revid, int reviewid, String reviewState) throws DbException {
        try {
            // Work out the metastate of the review
            State state = StateManager.INSTANCE.getStateByName(reviewState);
            _EntityClass metastate = null;

            if (state.isClosedMetaState()) {
                metastate = CommonSchema.E_CLOSEDREVIEW_REVIDS;
            } else if (state.isOpenMetaState()) {
                    metastate = CommonSchema.E_OPENREVIEW_REVIDS;
            } else if (state.isDraftMetaState()) {
                metastate = CommonSchema.E_DRAFTREVIEW_REVIDS;
            }

            _ItemSpace db = dbh.get();
            if (metastate != null) {
                cu.clear().append(metastate).append(revid);
                db.insert(cu);
            }
            cu.clear().append(CommonSchema.E_REVIEW_TO_REVID).append(reviewid).append(revid);
            db.insert(cu);
            // The review id is also stored under the revision, which processRevision later scans
            // to rebuild the metastate sets.
            cu.clear().append(CommonSchema.E_REVINFO).append(revid).append(CommonSchema.RevInfo.A_REVIEWIDS).append(reviewid);
            db.insert(cu);
        } catch (IOException e) {
            throw new DbException(e);
        }

    }

    /**
     * Inserts or deletes the review mappings for the pair, depending on whether the review still
     * considers the revision. It then rescans every review id on the revision to decide its three
     * metastate flags.
     */
    private void processRevision(_Cu cu, Integer reviewId, CrucibleRevision fr) throws DbException {

        try {
            int revid = rdao.getRevId(fr.getFePath(), fr.getRevision());
            if (revid == -1) {
                // the revision is not in the index, nothing to update
                Logs.APP_LOG.warn("could not find revision " + fr);
                return;
            }

            boolean
                    isClosed = false,
                    isOpen = false,
                    isDraft = false;

            _ItemSpace db = dbh.get();
            boolean inReview = reviewManager.isConsideredInReview(fr, reviewId);
            cu.clear().append(CommonSchema.E_REVIEW_TO_REVID).append(reviewId).append(revid);
            insertOrDelete(db, cu, inReview);
            cu.clear().append(CommonSchema.E_REVINFO).append(revid).append(CommonSchema.RevInfo.A_REVIEWIDS).append(reviewId);
            insertOrDelete(db, cu, inReview);

            // get the state for all reviews
            cu.clear().append(CommonSchema.E_REVINFO).append(revid).append(CommonSchema.RevInfo.A_REVIEWIDS);
            // len is the prefix length; each key db.next yields under that prefix has the review
            // id read right after it.
            int len = cu.length();
            while (db.next(cu, len)) {
                int id = (int) cu.longAt(len);

                Review review = reviewManager.getReviewById(id);
                // Review ids with no matching review do not affect the flags.
                if (review == null) {
                    continue;
                }

                // Each review sets at most one flag. The loop stops early once all three flags are
                // true, since no later review can change them.
                if (review.getState().isClosedMetaState()) {
                    isClosed = true;
                } else if (review.getState().isDraftMetaState()) {
                    isDraft = true;
                } else if (review.getState().isOpenMetaState()) {
                    isOpen = true;
                }

                //all done
                if (isClosed && isOpen && isDraft)
                    break;
            }

            // Each set entry is inserted when its flag is true and deleted otherwise. For example,
            // a revision whose only open review has closed is dropped from the open set and added
            // to the closed set.
            cu.clear().append(CommonSchema.E_CLOSEDREVIEW_REVIDS).append(revid);
            insertOrDelete(db, cu, isClosed);
            cu.clear().append(CommonSchema.E_OPENREVIEW_REVIDS).append(revid);
            insertOrDelete(db, cu, isOpen);
            cu.clear().append(CommonSchema.E_DRAFTREVIEW_REVIDS).append(revid);
            insertOrDelete(db, cu, isDraft);

        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Lets callers write an entry or remove it with one call chosen by a boolean.
     */
    private void insertOrDelete(_ItemSpace db, _Cu cu, boolean insert) throws IOException {
        if (insert) {
            db.insert(cu);
        } else {
            db.delete(cu);
        }
    }
}

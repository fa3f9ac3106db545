/*
 * Looks up, creates and lists the FileRevisionExtraInfo (frx) records that tie a file to a review,
 * using the Hibernate session bound to the current thread. createAndAddFRX is the entry point that
 * adds a file: it reuses the review's existing frx for a revision or saves a new one, attaches it
 * to the review and records its first FRXRevision. The query methods select a review's frxs by
 * file path or by when they were added, and filterNodesForFrxs turns navigation nodes into frxs.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.view.FRXNavList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class FRXManager {

    /**
     * Every method goes through this, so all reads and writes join whatever session and
     * transaction the caller already has open.
     */
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static FileRevisionExtraInfo getByPermaId(String permaId) {
        // If the perma id yields no id, getById gets null and this returns null without touching
        // the database.
        return FRXManager.getById(FileRevisionExtraInfo.getIdFromPermaId(permaId));
    }

    public static FileRevisionExtraInfo getById(Integer id) {
        return id == null ? null : (FileRevisionExtraInfo) session().get(FileRevisionExtraInfo.class, id);
    }

    public static void delete(FRXRevision frxRev) {
        session().delete(frxRev);
    }

    /**
     * Keeps the order of sortedNodes, so the result is sorted the same way the navigation list
     * was.
     */
    public static List<FileRevisionExtraInfo> filterNodesForFrxs(List<FRXNavList.FRXNavListNode> sortedNodes) {
        List<FileRevisionExtraInfo> sortedFrxs = new ArrayList<FileRevisionExtraInfo>();
        for (FRXNavList.FRXNavListNode node : sortedNodes) {
            // here, we aren't interested in files which have been removed from review.
            if (node.isInReview()) {
                sortedFrxs.add(node.getFrxDO().getFrx());
            }
        }
        return sortedFrxs;
    }


    public static FileRevisionExtraInfo createAndAddFRX(CrucibleRevision fr, Review review) {
        // The snippet check runs first, so a snippet review that already holds one file throws
        // even when fr is already that file or is null.
        if (review.isSnippet() && !review.getFrxs().isEmpty()) {
           // restriction: snippet reviews can only contain one file
           throw new UnsupportedOperationException("Snippet reviews can only contain 1 file");
        }
        if (fr == null) {
            throw new IllegalArgumentException("Can't create an frx from a null cruciblerevision");
        }
        FileRevisionExtraInfo frx = review.getFRX(fr);
        // An frx the review already has for this revision is returned unchanged and gets no new
        // FRXRevision.
        if (frx == null) {
            frx = new FileRevisionExtraInfo(review, new java.util.Date());
            // The frx is saved, then put in the review's set, and only then given its first
            // revision, so the revision is created against a persisted frx.
            session().save(frx);
            review.getFrxs().add(frx);

            // add the initial frx revision
            FRXRevisionManager frxRevManager = new FRXRevisionManager();
            // The revision index passed is the frx's current revision count, which for a frx
            // created just above is the size of its initial revision list.
            frxRevManager.createAndAddFRXRevision(frx, frx.getFrxRevisions().size(), fr);

        }
        return frx;
    }

    public static List<FileRevisionExtraInfo> getFRExtraInfos(String path, Review review) {
        // The joins have no distinct, so an frx appears once for each of its revisions whose
        // stored path equals path.
        Query q = session().createQuery(
                "select frx " +
                        "from FileRevisionExtraInfo frx join frx.frxRevisions frxRev join frxRev.revision rev " +
                        "where frx.review = :review and :path = rev.spr.storedPath.path");
        q.setEntity("review", review);
        q.setString("path", path);
        return q.list();
    }

    public static List getFRXs(Review review, Date whenAdded, boolean before) {
        String qstr = "select frx from FileRevisionExtraInfo frx where frx.review = :review";
        if (whenAdded != null) {
            // With whenAdded null every frx of the review is returned; otherwise the bound is
            // inclusive, so before=true with a date of 1000 ms keeps frxs whose whenAddedTime is
            // at most 1000.
            qstr += " and frx.whenAddedTime " + (before ? "<=" : ">=") + " :timeStamp";
        }
        Query q = session().createQuery(qstr);
        q.setEntity("review", review);
        if (whenAdded != null) {
            q.setLong("timeStamp", whenAdded.getTime());
        }
        List l = q.list();
        // The result cannot be modified by callers.
        return Collections.unmodifiableList(l);
    }

}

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

/**
 * Static data access for FileRevisionExtraInfo (frx) entities through the Hibernate session bound
 * to the current thread. Changes are not flushed or committed here.
 */
public class FRXManager {
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Finds an frx based on its permanent id.
     *
     * @param permaId - of frx to return
     * @return frx matching id, or null if not found
     */
    public static FileRevisionExtraInfo getByPermaId(String permaId) {
        return getById(FileRevisionExtraInfo.getIdFromPermaId(permaId));
    }
    public static FileRevisionExtraInfo getById(Integer id) {
        return (id == null)
                ? null
                : (FileRevisionExtraInfo) session().get(FileRevisionExtraInfo.class, id);
    }

    public static void delete(FRXRevision frxRev) {
        session().delete(frxRev);
    }

    /**
     * Given a list of FRXNavListNodes, returns the list of FRXs from those nodes that are in the review.
     *
     * @param sortedNodes nodes to filter
     * @return list of frxs
     */
    public static List<FileRevisionExtraInfo> filterNodesForFrxs(List<FRXNavList.FRXNavListNode> sortedNodes) {
        List<FileRevisionExtraInfo> sortedFrxs = new ArrayList<FileRevisionExtraInfo>();
        for (FRXNavList.FRXNavListNode node : sortedNodes) {
            if (node.isInReview()) {
                sortedFrxs.add(node.getFrxDO().getFrx());
            }
        }
        return sortedFrxs;
    }

    /**
     * Adds a crucible revision to the review, but only if the review doesn't already have an frx that refers
     * to the same thing
     *
     * @param fr         file to add
     * @param review review to add the file to
     */
    public static FileRevisionExtraInfo createAndAddFRX(CrucibleRevision fr, Review review) {
        // The snippet rule is checked before the null check, so a snippet review that already
        // holds a file throws UnsupportedOperationException even when fr is null.
        if (review.isSnippet() && !review.getFrxs().isEmpty()) {
            throw new UnsupportedOperationException("Snippet reviews can only contain 1 file");
        }

        if (fr == null) {
            throw new IllegalArgumentException("Can't create an frx from a null cruciblerevision");
        }

        // first see if the frx exists..
        FileRevisionExtraInfo frx = review.getFRX(fr);
        // An frx that already refers to fr is returned unchanged. Adding the same revision twice
        // therefore creates nothing and marks no one unread.
        if (frx == null) {
            frx = new FileRevisionExtraInfo(review, (new Date()));

            // The frx is saved before its first FRXRevision is created, so the revision saved in
            // createAndAddFRXRevision refers to an entity that is already persistent.
            session().save(frx);
            review.getFrxs().add(frx);
            FRXRevisionManager frxRevManager = new FRXRevisionManager();
            // Passing the current size as insertAt appends the revision at the end of the list.
            frxRevManager.createAndAddFRXRevision(frx, frx.getFrxRevisions().size(), fr);
        }
        return frx;
    }

    /**
     * There is no distinct here, so an frx whose revisions match the path more than once appears
     * once per match.
     */
    public static List<FileRevisionExtraInfo> getFRExtraInfos(final String path, Review review) {
        Query q = session().createQuery("select frx from FileRevisionExtraInfo frx " +
                "join frx.frxRevisions frxRev " +
                "join frxRev.revision rev " +
                "where frx.review = :review and :path = rev.spr.storedPath.path");
        q.setEntity("review", review);
        q.setString("path", path);
        return (List<FileRevisionExtraInfo>) q.list();
    }

    /**
     * Returns a list of all the FRX's associated with a particular path and specified by a review.
     * @param path    the path of the file to match
     * @param review  the associated review
     * @param sourceName the associated source
     * @return list of FileRevisionExtraInfo
     *
     * Never NULL.
     */
    public static List<FileRevisionExtraInfo> getFRExtraInfos(final String path, Review review, final String sourceName) {
        // Distinct makes each matching frx appear once, even when several of its revisions match.
        Query q = session().createQuery("select distinct frx from FileRevisionExtraInfo frx " +
                "join frx.frxRevisions frxRev " +
                "join frxRev.revision rev " +
                "where frx.review = :review and :path = rev.spr.storedPath.path and :sourceName = rev.sourceName");
        q.setEntity("review", review);
        q.setString("path", path);
        q.setString("sourceName", sourceName);

        return (List<FileRevisionExtraInfo>) q.list();
    }
    /**
     * Returns a list of all frx's that have the given file revision in any of
     * their frx versions.
     */
    public static List<FileRevisionExtraInfo> getFRExtraInfos(CrucibleRevision crucibleRevision) {
        Query q = session().createQuery("select frx from FileRevisionExtraInfo frx " +
                "join frx.frxRevisions frxRev " +
                "where frxRev.revision.id = :revId");
        q.setParameter("revId",crucibleRevision.getId());
        return (List<FileRevisionExtraInfo>)q.list();
    }

    /**
     * A null whenAdded returns every frx in the review. Both comparisons include the boundary, so
     * an frx added exactly at whenAdded is returned whichever way before is set.
     */
    public static List<FileRevisionExtraInfo> getFRXs(Review review, Date whenAdded, boolean before) {
        String qstr = "select frx from FileRevisionExtraInfo frx where frx.review = :review";
        if (whenAdded != null) {
            qstr += " and frx.whenAddedTime " + ((before) ? "<=" : ">=") + " :timeStamp";
        }
        Query q = session().createQuery(qstr);
        q.setEntity("review", review);
        if (whenAdded != null) {
            q.setLong("timeStamp", whenAdded.getTime());
        }
        List l =  q.list();
        // The returned view cannot be changed. Callers must copy it before adding or removing
        // entries.
        return Collections.unmodifiableList(l);
    }


    public static int getFRXCount(Review review) {
        Query q = session().createQuery("select count(*) from FileRevisionExtraInfo frx where frx.review = :review ");
        q.setEntity("review", review);
        // Hibernate returns count(*) as a Long, which is narrowed here to int.
        return ((Long) q.uniqueResult()).intValue();
    }
}

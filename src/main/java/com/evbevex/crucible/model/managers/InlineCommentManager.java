package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.fisheye.util.StringUtil;

import java.util.Iterator;
import java.util.Map;

import org.hibernate.Session;

/**
 * Static data access for inline comments and their per-revision line-range details.
 */
public class InlineCommentManager {

    private static Session session() {
        return HibernateUtil.currentSession();
    }



    /**
     * Creates an inline comment using the specified frx, comment and map of revisionLineRanges.
     * The revisionLineRanges is a map of FRXRevisions to a String representing a line range.
     * If a line range is null or empty, it will remove the inline comment revision detail, and if
     * it currently exists, it will delete it.
     *
     * @param frx the frx for the inline comment
     * @param comment the Comment value to add the inline comment to
     * @param revisionLineRanges - map of FRX revisions to line ranges
     * @return an InlineComment wrapping the comment with the frx and details.
     */
    public static InlineComment createInlineComment(FileRevisionExtraInfo frx, Comment comment,
                                                    Map<FRXRevision,String> revisionLineRanges) {
        // An inline comment shares its id with its Comment. If one already exists, it is reused
        // and the frx argument is not applied to it.
        InlineComment ic = getInlineCommentById(comment.getId());
        if (ic == null) {
            ic = new InlineComment(frx,comment);
        }
        session().save(ic);
        frx.getInlineComments().add(ic);
        // Details already present are updated or deleted, and their entries are removed from the
        // caller's map. This means the map is changed by the call, and the second loop sees only
        // revisions that had no detail. Revisions that are not in the map keep their details
        // unchanged.
        for (Iterator<InlineCommentRevisionDetail> it = ic.getDetails().iterator(); it.hasNext();) {
            InlineCommentRevisionDetail icrd = it.next();
            FRXRevision frxRev = icrd.getFrxRevision();
            if (revisionLineRanges.containsKey(frxRev)) {
                String newlineRange = revisionLineRanges.get(frxRev);
                if (StringUtil.nullOrEmpty(newlineRange)) {
                    session().delete(icrd);
                    it.remove();
                    frxRev.getInlineCommentRevisionDetails().remove(icrd);
                } else {
                    icrd.setLineRange(newlineRange);
                }
                revisionLineRanges.remove(frxRev);
            }
        }
        for (FRXRevision frxRev : revisionLineRanges.keySet()) {
            String lineRange = revisionLineRanges.get(frxRev);
            // An empty or null range for a revision with no detail creates nothing.
            if (!StringUtil.nullOrEmpty(lineRange)) {
                createInlineCommentDetail(ic, frxRev, lineRange);
            }
        }
        return ic;
    }

    /**
     * Creates an inline comment revisionDetail and associates with it the passed frxRev and lineRange
     *
     * @param frxRev the frxRev for the inline comment revision detail
     * @param lineRange - line range string eg: "23-48,83"
     */
    private static void createInlineCommentDetail(InlineComment comment, FRXRevision frxRev, String lineRange) {
        InlineCommentRevisionDetail icrd = new InlineCommentRevisionDetail(frxRev, comment, lineRange);
        session().save(icrd);
        // The detail is attached to both the revision and the comment, so both in-memory
        // collections show it.
        frxRev.addInlineComment(icrd);
        comment.getDetails().add(icrd);
    }



    public static InlineCommentRevisionDetail getById(Integer id) {
        return (InlineCommentRevisionDetail) session().get(InlineCommentRevisionDetail.class, id);
    }

    public static InlineComment getInlineCommentById(Integer id) {
        return (InlineComment) session().get(InlineComment.class, id);
    }

    /**
     * Removes the specified InlineComment from the Session
     * @param ic the inline comment to delete
     */
    public static void delete(InlineComment ic) {
        // The details are deleted before the comment that owns them. Clearing the collection stops
        // the in-memory comment from referring to rows that were deleted.
        for(InlineCommentRevisionDetail detail : ic.getDetails()) {
            session().delete(detail);
        }
        ic.getDetails().clear();
        session().delete(ic);
    }


}

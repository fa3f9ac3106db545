package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;

/**
 * Creates, finds and deletes whole-file comments (see {@link FRXComment}).
 */
public class FRXCommentManager {
    private FRXCommentManager() {
    }

    /**
     * Makes the comment the start of a discussion on the whole file, and adds it to the file. A
     * comment that already starts one (being edited) keeps its link, as with inline comments.
     */
    public static FRXComment createAndAddFrxComment(Comment comment, FileRevisionExtraInfo frx) {
        FRXComment frxComment = comment.getFrxComment();
        if (frxComment == null) {
            frxComment = new FRXComment(frx, comment);
            HibernateUtil.currentSession().save(frxComment);
            frx.addFrxComment(frxComment);
        }
        return frxComment;
    }

    /**
     * @return the whole-file comment with the id of its comment, or null
     */
    public static FRXComment getById(Integer id) {
        return (FRXComment) HibernateUtil.currentSession().get(FRXComment.class, id);
    }

    /**
     * Deletes the link between the file and the discussion; the comments themselves stay.
     */
    public static void deleteFrxComment(FRXComment frxComment) {
        if (frxComment.getComment() != null) {
            frxComment.getComment().setFrxComment(null);
        }
        HibernateUtil.currentSession().delete(frxComment);
    }
}

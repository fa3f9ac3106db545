package com.evbevex.crucible.util;

import com.evbevex.crucible.model.Comment;

import java.util.Comparator;

/**
 * Orders of comments.
 */
public class CommentComparators {
    private CommentComparators() {
    }

    /**
     * By creation time, oldest first; comments created at the same time by id.
     */
    public static final Comparator<Comment> oldestFirst = new Comparator<Comment>() {
        public int compare(Comment c1, Comment c2) {
            if (c1.getCreateDateTime() != c2.getCreateDateTime()) {
                return c1.getCreateDateTime() < c2.getCreateDateTime() ? -1 : 1;
            }
            Integer id1 = c1.getId();
            Integer id2 = c2.getId();
            if (id1 == null || id2 == null) {
                return id1 == null ? (id2 == null ? 0 : -1) : 1;
            }
            return id1.compareTo(id2);
        }
    };
}

/*
 * Builds a review holding a deleted comment that has one reply, plus a second top-level comment,
 * and checks how the visible-to-all clause works with pruning. Without prune, the clause drops
 * only the failing comment, and its reply still comes through. With prune, the whole subtree below
 * the failing comment is skipped.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.DiscussionClauses;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DefaultCommentManagerTest {

    @Test
    public void pruneSkipsRepliesBelowACommentThatFailsTheClause() {
        Review review = new Review();
        Comment deleted = comment(1);
        deleted.setDeleted(true);
        Comment reply = comment(2);
        deleted.addComment(reply);
        Comment posted = comment(3);
        review.addComment(deleted);
        review.addComment(posted);

        // The four constructor arguments are null; the comment walk in this test does not need
        // them.
        DefaultCommentManager manager = new DefaultCommentManager(null, null, null, null);
        // The walk goes depth first: the reply under comment 1 comes before comment 3, and comment
        // 1 itself is dropped by the clause.
        assertEquals(Arrays.asList(reply, posted), manager.comments(review).where(DiscussionClauses.visibleToAll()).collect());
        assertEquals(Collections.singletonList(posted),
                manager.comments(review).where(DiscussionClauses.visibleToAll()).prune().collect());
    }

    private static Comment comment(int id) {
        Comment comment = new Comment();
        comment.setId(id);
        return comment;
    }
}

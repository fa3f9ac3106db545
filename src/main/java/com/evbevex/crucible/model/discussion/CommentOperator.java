package com.evbevex.crucible.model.discussion;

import com.evbevex.crucible.model.Comment;

/**
 * Work done on each comment a {@link DiscussionBrowser} visits.
 */
public interface CommentOperator {
    void operate(Comment comment);
}

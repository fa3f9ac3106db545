package com.evbevex.crucible.model.discussion;

import com.evbevex.crucible.model.Comment;

import java.util.List;

/**
 * Walks discussions (comments and their replies, depth first), selecting comments by clauses.
 * Nothing is read until count, isEmpty, collect or visit is called.
 */
public interface DiscussionBrowser {
    /**
     * Adds a condition; a comment must meet all of them.
     */
    DiscussionBrowser where(DiscussionClause clause);

    int count();

    boolean isEmpty();

    List<Comment> collect();

    void visit(CommentOperator operator);
}

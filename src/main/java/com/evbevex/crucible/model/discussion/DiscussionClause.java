package com.evbevex.crucible.model.discussion;

import com.evbevex.crucible.model.Comment;

/**
 * A condition on the comments of a discussion. Depth is 0 for a discussion's first comment, 1 for
 * its replies, and so on.
 */
public interface DiscussionClause {
    boolean matches(Comment comment, int depth);
}

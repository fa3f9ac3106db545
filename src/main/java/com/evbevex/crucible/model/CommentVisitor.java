package com.evbevex.crucible.model;

/**
 * Visits the comments of a review or comment; the context's proceed() goes on into the replies of
 * the comment being visited.
 */
public interface CommentVisitor {
    void visit(CommentVisitorContext context);
}

package com.evbevex.crucible.model;

import java.util.ArrayList;

/**
 * The comment a {@link CommentVisitor} is at, and the way on into its replies.
 */
public class CommentVisitorContext {
    private final Comment comment;
    private final CommentVisitor visitor;

    public CommentVisitorContext(Comment comment, CommentVisitor visitor) {
        this.comment = comment;
        this.visitor = visitor;
    }

    public Comment getComment() {
        return comment;
    }

    /**
     * Visits the replies of the current comment with the same visitor.
     */
    public void proceed() {
        for (Comment reply : new ArrayList<Comment>(comment.getComments())) {
            visitor.visit(new CommentVisitorContext(reply, visitor));
        }
    }
}

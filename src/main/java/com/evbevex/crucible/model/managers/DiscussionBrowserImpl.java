/*
 * Holds the shared state of a discussion browser, a clause list and four flags, all set by chained
 * calls before a walk. The protected traverse methods choose which kinds of comments to walk, AND
 * the clauses together and recurse through replies, calling the operator for each match. A
 * subclass's visit builds on them. count, isEmpty and collect each call visit, so every call runs
 * a fresh walk.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.discussion.DiscussionBrowser;
import com.evbevex.crucible.model.discussion.DiscussionClause;
import com.evbevex.crucible.model.discussion.DiscussionClauses;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the browsers that {@link DefaultCommentManager} returns: each subclass's visit walks its
 * discussions with the traverse methods, which hand the operator only the comments that meet the
 * clauses.
 */
abstract class DiscussionBrowserImpl implements DiscussionBrowser {
    /**
     * Clauses only accumulate; a where call made after a walk also applies to every later walk.
     */
    private final List<DiscussionClause> clauses = new ArrayList<DiscussionClause>();
    /**
     * With all three include flags false, nothingIncluded makes every kind be walked, so setting
     * one flag narrows the walk to that kind.
     */
    private boolean includeReviewComments;
    private boolean includeFRXComments;
    private boolean includeInlineComments;
    /**
     * When set, a comment failing the clauses ends the walk down its branch; when clear, its
     * replies are still checked.
     */
    private boolean prune;

    public DiscussionBrowserImpl where(DiscussionClause clause) {
        clauses.add(clause);
        return this;
    }

    void includeReview() {
        includeReviewComments = true;
    }

    void includeFRX() {
        includeFRXComments = true;
    }

    void includeInline() {
        includeInlineComments = true;
    }

    void pruneUnmatched() {
        prune = true;
    }

    public int count() {
        // A one-element array holds the tally because the anonymous operator can only capture
        // final locals.
        final int[] count = {0};
        visit(new CommentOperator() {
            public void operate(Comment comment) {
                count[0]++;
            }
        });
        return count[0];
    }

    /**
     * Counts the whole walk; the walk does not stop at the first match.
     */
    public boolean isEmpty() {
        return count() == 0;
    }

    public List<Comment> collect() {
        final List<Comment> comments = new ArrayList<Comment>();
        visit(new CommentOperator() {
            public void operate(Comment comment) {
                comments.add(comment);
            }
        });
        return comments;
    }

    public abstract void visit(CommentOperator operator);

    private boolean nothingIncluded() {
        return !includeReviewComments && !includeFRXComments && !includeInlineComments;
    }

    /**
     * Visits the comment and all its replies, depth first.
     */
    protected void traverseDiscussion(Comment comment, CommentOperator operator) {
        // The clauses are combined again on every call, once per root comment in a review walk,
        // and the root starts at depth 0.
        traverse(comment, 0, DiscussionClauses.and(clauses.toArray(new DiscussionClause[clauses.size()])), operator);
    }

    private void traverse(Comment comment, int depth, DiscussionClause clause, CommentOperator operator) {
        if (comment == null) {
            return;
        }
        // Example: with prune off, a root that fails at depth 0 is skipped, but its reply at depth
        // 1 may still reach the operator; with prune on, that reply is never visited.
        if (clause.matches(comment, depth)) {
            operator.operate(comment);
        } else if (prune) {
            return;
        }
        // The replies are copied first, so changes the operator makes to a comment's replies do
        // not alter this loop.
        for (Comment reply : new ArrayList<Comment>(comment.getComments())) {
            traverse(reply, depth + 1, clause, operator);
        }
    }

    /**
     * Whole-file discussions are walked before inline ones, each root through traverseDiscussion.
     */
    protected void traverseFRXDiscussions(FileRevisionExtraInfo frx, CommentOperator operator) {
        boolean all = nothingIncluded();
        if (all || includeFRXComments) {
            for (FRXComment frxComment : new ArrayList<FRXComment>(frx.getFrxComments())) {
                traverseDiscussion(frxComment.getComment(), operator);
            }
        }
        if (all || includeInlineComments) {
            for (InlineComment inlineComment : new ArrayList<InlineComment>(frx.getInlineComments())) {
                traverseDiscussion(inlineComment.getComment(), operator);
            }
        }
    }

    protected void traverseReviewDiscussions(Review review, CommentOperator operator) {
        boolean all = nothingIncluded();
        if (all || includeReviewComments) {
            for (Comment comment : new ArrayList<Comment>(review.getComments())) {
                traverseDiscussion(comment, operator);
            }
        }
        // Files are entered when either file-level flag is set, and traverseFRXDiscussions then
        // picks the kinds. With only includeReviewComments set, file comments are skipped.
        if (all || includeFRXComments || includeInlineComments) {
            for (FileRevisionExtraInfo frx : new ArrayList<FileRevisionExtraInfo>(review.getFrxs())) {
                traverseFRXDiscussions(frx, operator);
            }
        }
    }
}

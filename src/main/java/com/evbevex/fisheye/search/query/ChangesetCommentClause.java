package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Clauses on the comment of the whole changeset.
 */
public abstract class ChangesetCommentClause extends Clause {

    /**
     * Full-text match of the changeset comment, searched like a comment clause.
     */
    public static class Match extends ChangesetCommentClause {
        private final String match;

        public Match(String match) {
            this.match = match;
        }

        public String getMatch() {
            return match;
        }

        public void accept(ClauseVisitor visitor) {
            visitor.visitCommentClause(new CommentClause(match));
        }

        void toString(StringBuffer buf) {
            buf.append("changeset.comment matches ");
            quoteString(match, buf);
        }
    }
}

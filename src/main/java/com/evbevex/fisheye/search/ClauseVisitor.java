/*
 * Defines the callbacks that code walking a search query's where clauses gets, with one method for
 * each clause class. Each clause type is passed to its own method, so an implementation handles
 * each kind separately. Some methods declare DbException or IOException, and the two that may hold
 * other clauses declare both.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.query.AbstractTermClause;
import com.evbevex.fisheye.search.query.AddedLineClause;
import com.evbevex.fisheye.search.query.AuthorsClause;
import com.evbevex.fisheye.search.query.BoolClause;
import com.evbevex.fisheye.search.query.CommentClause;
import com.evbevex.fisheye.search.query.CommentExactMatchClause;
import com.evbevex.fisheye.search.query.CommentRegexClause;
import com.evbevex.fisheye.search.query.ContentClause;
import com.evbevex.fisheye.search.query.CsidExactMatchClause;
import com.evbevex.fisheye.search.query.DateRangeClause;
import com.evbevex.fisheye.search.query.HeadClause;
import com.evbevex.fisheye.search.query.NotClause;
import com.evbevex.fisheye.search.query.OnBranchClause;
import com.evbevex.fisheye.search.query.P4FixesClause;
import com.evbevex.fisheye.search.query.P4FixesRegexClause;
import com.evbevex.fisheye.search.query.PathClause;
import com.evbevex.fisheye.search.query.Query3Clause;
import com.evbevex.fisheye.search.query.RemovedLineClause;
import com.evbevex.fisheye.search.query.ReviewClause;
import com.evbevex.fisheye.search.query.TaggedExactClause;
import com.evbevex.fisheye.search.query.TaggedRangeClause;

import java.io.IOException;

/**
 * Receives each kind of where clause; see QueryBuilder.
 */
public interface ClauseVisitor {
    void visitTermClause(AbstractTermClause termClause);

    /**
     * Only this method and visitNotClause declare both DbException and IOException.
     */
    void visitBoolClause(BoolClause boolClause) throws DbException, IOException;

    void visitAuthorsClause(AuthorsClause authorsClause);

    void visitCommentClause(CommentClause commentClause);

    void visitDateClause(DateRangeClause dateClause);

    /**
     * Declares no checked exception.
     */
    void visitQuery3Clause(Query3Clause clause);

    void visitHeadClause(HeadClause headClause) throws IOException;

    void visitNotClause(NotClause notClause) throws IOException, DbException;

    /**
     * The exact-match and regex comment clauses may throw DbException, while the plain comment
     * clause declares none.
     */
    void visitCommentExactMatchClause(CommentExactMatchClause commentExactMatchClause) throws DbException;

    void visitCommentRegexClause(CommentRegexClause commentRegexClause) throws DbException;

    void visitPathClause(PathClause pathClause);

    void visitOnBranchClause(OnBranchClause onBranchClause);

    /**
     * Handles only exact tag clauses; tag ranges come through visitTaggedRangeClause.
     */
    void visitTaggedClause(TaggedExactClause taggedExactClause) throws IOException;

    void visitTaggedRangeClause(TaggedRangeClause trc) throws IOException;

    void visitContentClause(ContentClause contentClause) throws IOException;

    /**
     * Changeset id exact matches may throw IOException.
     */
    void visitCsidExactMatchClause(CsidExactMatchClause csidExactMatchClause) throws IOException;

    void visitReviewClause(ReviewClause reviewClause);

    /**
     * The exact fixes clause may throw IOException, while its regex form declares none.
     */
    void visitP4FixesClause(P4FixesClause p4FixesClause) throws IOException;

    void visitP4FixesRegexClause(P4FixesRegexClause p4FixesRegexClause);

    /**
     * Added and removed lines each have their own method, and neither declares a checked
     * exception.
     */
    void visitAddedLineClause(AddedLineClause addedLineClause);

    void visitRemovedLineClause(RemovedLineClause removedLineClause);
}

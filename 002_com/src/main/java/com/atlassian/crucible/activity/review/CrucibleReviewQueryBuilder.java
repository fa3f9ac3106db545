/*
 * Adds review-specific clauses to the inherited `query` of a builder fixed to REVIEW documents.
 * Each method appends at most one clause and returns the builder, so calls can be chained before
 * the base class builds the final query.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class CrucibleReviewQueryBuilder extends CrucibleQueryBuilder {

    public CrucibleReviewQueryBuilder() {
        super(ReviewItemIndexer.DocumentType.REVIEW);
    }

    public CrucibleReviewQueryBuilder title(String title) {
        // The title is matched as free text through the analyzer and is required, so every result
        // must match it.
        final Query titleQuery = LuceneUtils.awesomeMatch(new FreeTextAnalyzer(), "reviewTitle", title, true);
        query.add(titleQuery, BooleanClause.Occur.MUST);
        return this;
    }

    public CrucibleReviewQueryBuilder allComplete(final Boolean allComplete) {
        // A null flag adds no clause, so reviews match whatever their completion state; otherwise
        // the stored value must equal "true" or "false".
        if (allComplete != null) {
            query.add(new TermQuery(new Term("allReviewersComplete", allComplete.toString())), BooleanClause.Occur.MUST);
        }
        return this;
    }

    public CrucibleReviewQueryBuilder participants(final User creator, final User author, final User moderator, final User reviewer, final boolean orRoles, final Boolean completion) {
        // With no participant given, nothing is added and the query is left unchanged.
        if (creator == null && author == null && moderator == null && reviewer == null) {
            return this;
        }
        // With orRoles the sub-query holds only SHOULD clauses, so a review matches if any one
        // given role matches; otherwise every given role must match.
        final BooleanClause.Occur joinType = orRoles ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;

        final BooleanQuery participantQuery = new BooleanQuery();
        if (creator != null)
            participantQuery.add(new TermQuery(new Term("reviewCreator", creator.getUsername())), joinType);
        if (author != null)
            participantQuery.add(new TermQuery(new Term("reviewAuthor", author.getUsername())), joinType);
        if (moderator != null)
            participantQuery.add(new TermQuery(new Term("reviewModeratorEquiv", moderator.getUsername())), joinType);
        if (reviewer != null) {
            String field = "reviewers";  // search for reviewers
            // A null completion searches all reviewers; true narrows to reviewers who have
            // completed and false to those who have not.
            if (completion != null) {
                field = completion ? "completedReviewer" : "uncompletedReviewer";
            }
            participantQuery.add(new TermQuery(new Term(field, reviewer.getUsername())), joinType);
        }
        query.add(participantQuery, BooleanClause.Occur.MUST);
        return this;
    }

    /**
     * Null states add nothing. Otherwise any one listed state matches, and the group is either
     * required or excluded; for example {"Closed","Dead"} with inState false drops reviews in
     * either state.
     */
    public CrucibleQueryBuilder states(String[] states, boolean inState) {
        if (states != null) {
            BooleanQuery or = new BooleanQuery();
            for (String state : states) {
                or.add(new TermQuery(new Term("state", state)), BooleanClause.Occur.SHOULD);
            }
            query.add(or, inState ? BooleanClause.Occur.MUST : BooleanClause.Occur.MUST_NOT);
        }
        return this;
    }
}

package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer.ReviewItem;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Fixes the document type to REVIEW and adds review-only filters.
 */
public class CrucibleReviewQueryBuilder extends CrucibleQueryBuilder {

    private CrucibleReviewQueryBuilder(){
        super(ReviewItemIndexer.DocumentType.REVIEW);
    }

    public static CrucibleReviewQueryBuilder newBuilder(){
        return new CrucibleReviewQueryBuilder();
    }

    /**
     *
     * @param title matched against any of its tokens in the review title
     */
    public CrucibleReviewQueryBuilder title(String title){
        // A new required clause is added on each call, so calling this twice requires both titles
        // to match.
        final Query titleQuery = LuceneUtils.matchAnyTokens(new FreeTextAnalyzer(), ReviewItemIndexer.ReviewItem.TITLE, title, true);
        query.add(titleQuery, Occur.MUST);
        return this;
    }

    /**
     *
     * @param allComplete can be null, if null not added to query.
     */
    public CrucibleReviewQueryBuilder allComplete(Boolean allComplete) {
        // This literal equals ReviewItem.ALL_REVIEWERS_COMPLETE. Boolean.toString gives "true" or
        // "false".
        if (allComplete != null) query.add(new TermQuery(new Term("allReviewersComplete", allComplete.toString())), Occur.MUST);
        return this;
    }

    /**
     *
     * @param creator person that created the review
     * @param author person who needs to author files and make comments
     * @param moderator person responsible for ending the review process
     * @param reviewer person who needs to comment
     * @param orRoles if true roles joined by OR in query, else AND
     * @param completion if null, then {@link org.apache.lucene.document.Field} {@link com.atlassian.crucible.activity.lucene.ReviewItemIndexer.ReviewItem#REVIEWERS} searched. If true {@link org.apache.lucene.document.Field} {@link com.atlassian.crucible.activity.lucene.ReviewItemIndexer.ReviewItem#COMPLETED_REVIEWER} is searched. If false {@link org.apache.lucene.document.Field} {@link com.atlassian.crucible.activity.lucene.ReviewItemIndexer.ReviewItem#UNCOMPLETED_REVIEWER} will searched.
     */
    public CrucibleReviewQueryBuilder participants(User creator, User author,
                                                   User moderator, User reviewer,
                                                   boolean orRoles, Boolean completion)
    {
        // When no role is given, the query is returned unchanged instead of getting an empty
        // required group.
        if (creator == null && author == null && moderator == null && reviewer == null) return this;

        // With SHOULD, a group of only SHOULD clauses needs at least one given role to match. With
        // MUST, every given role must match.
        final Occur occur = orRoles ? Occur.SHOULD : Occur.MUST;
        final BooleanQuery participantQuery = new BooleanQuery();
        if (creator != null) participantQuery.add(new TermQuery(new Term(ReviewItem.CREATOR, creator.getUsername())), occur);
        if (author != null) participantQuery.add(new TermQuery(new Term(ReviewItem.AUTHOR, author.getUsername())), occur);
        if (moderator != null)
            participantQuery.add(new TermQuery(new Term(ReviewItem.MODERATOR_EQUIV, moderator.getUsername())), occur);
        if (reviewer != null) {
            String field = ReviewItem.REVIEWERS;
            // completion only matters when a reviewer is given. With null, the reviewer may be in
            // either completion state.
            if (completion != null) field = completion ? ReviewItem.COMPLETED_REVIEWER :  ReviewItem.UNCOMPLETED_REVIEWER;
            participantQuery.add(new TermQuery(new Term(field, reviewer.getUsername())), occur);
        }
        query.add(participantQuery, Occur.MUST);
        return this;
    }

    /**
     *
     * @param jiraKeys issue keys matched against linked issues or as a phrase in the review title.
     *                 Keys are put into a boolean OR query.
     */
    public CrucibleReviewQueryBuilder withAnyIssueLinkedOrInTitle(Iterable<String> jiraKeys) {
        // jiraKeys must not be null. With no keys, an empty required BooleanQuery is added, and in
        // Lucene that matches no documents.
        final BooleanQuery issues = new BooleanQuery();
        for (String key : jiraKeys) {
            issues.add(new BooleanClause(new TermQuery(new Term(ReviewItemIndexer.ReviewItem.LINKED_ISSUE, key)), Occur.SHOULD));
            // Each key gives two alternatives: an exact linked-issue term, or the key as a phrase
            // in the title.
            issues.add(LuceneUtils.generatePhraseQuery(key, ReviewItemIndexer.ReviewItem.TITLE, new FreeTextAnalyzer()), Occur.SHOULD);
        }
        query.add(issues, Occur.MUST);
        return this;
    }

    /**
     *
     * @param states use {@link com.atlassian.crucible.spi.data.ReviewData.State#toString()} to get it in lucene format. If null, not added to query.
     */
    public CrucibleReviewQueryBuilder states(String[] states) {
        // Only null skips the filter. An empty array adds an empty required group, which matches
        // nothing.
        if (states != null) {
            final BooleanQuery statesQuery = new BooleanQuery();
            for (String s : states) statesQuery.add(new TermQuery(new Term("state", s)), Occur.SHOULD);
            query.add(statesQuery, Occur.MUST);
        }
        return this;
    }

    public CrucibleReviewQueryBuilder states(Iterable<ReviewData.State> states) {
        // Converts with toString, the form that the String overload matches against the state
        // field.
        return states(
                Iterables.toArray(Iterables.transform(states, Functions.toStringFunction()), String.class)
        );
    }

    /**
     *
     * @param ids just ids, not permaIds
     */
    public CrucibleReviewQueryBuilder withIds(Iterable<Integer> ids){
        // Matches on ReviewItem.ID (reviewPK), not permaId. An empty iterable adds an empty
        // required group that matches nothing, and a null element becomes the term "null".
        final BooleanQuery idQueries = new BooleanQuery();
        for (Integer id : ids) {
            final TermQuery reviewIdQuery = new TermQuery(new Term(ReviewItem.ID, String.valueOf(id)));
            idQueries.add(new BooleanClause(reviewIdQuery, Occur.SHOULD));
        }
        query.add(idQueries, Occur.MUST);
        return this;
    }

    /**
     * Excludes reviews whose moderator is the given author.
     * @param moderatorIsNotAuthor if null, not included in query
     * @param author if null, not included in query
     */
    public CrucibleReviewQueryBuilder moderatorIsNotAuthor(Boolean moderatorIsNotAuthor, User author){
        // Both a true flag and a non-null author are needed. The exclusion then drops reviews
        // whose MODERATOR_EQUIV holds that user.
        if (moderatorIsNotAuthor != null && moderatorIsNotAuthor){
           if (author != null){
               query.add(new TermQuery(new Term(ReviewItem.MODERATOR_EQUIV, author.getUsername())), Occur.MUST_NOT);
           }
        }
        return this;
    }
}

/*
 * Runs the review comment search. The query is built by the review item indexer from the text and
 * scope. Each matching document is loaded into a ReviewCommentResult by DefaultReviewItemIndexer,
 * with the project manager passed along. The class is a Spring component, and unlike
 * ReviewPermaIdSearcher it is also a quick searcher.
 */
package com.atlassian.fecru.search.reviews;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.crucible.model.managers.ProjectManager;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds review comments by text or author.
 */
@Component
public class ReviewCommentSearcher extends ReviewSearcher<ReviewCommentResult> implements QuickSearcher<ReviewCommentResult> {

    /**
     * Spring injects both dependencies here, and the search type passed up marks this searcher as
     * the review comments search.
     */
    @Autowired
    public ReviewCommentSearcher(ReviewItemIndexer reviewItemIndexer, ProjectManager projectManager) {
        super(SearchType.REVIEW_COMMENTS, reviewItemIndexer, projectManager);
    }

    /**
     * Leaves query building to the indexer, passing the text and scope unchanged.
     */
    protected Query generateQuery(String query, SearchScope scope) {
        return reviewItemIndexer.queryForReviewComments(query, scope);
    }

    /**
     * doc is a document number in searcher; an IOException from reading it goes to the caller.
     */
    protected ReviewCommentResult loadResult(IndexSearcher searcher, int doc) throws IOException {
        return DefaultReviewItemIndexer.loadReviewCommentDoc(projectManager, searcher, doc);
    }
}

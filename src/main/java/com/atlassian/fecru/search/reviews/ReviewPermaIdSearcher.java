/*
 * Runs the same query as the review details search, built by queryForReviewDetails from the same
 * text and scope, but loads only the perma id of each hit. Unlike the other two loaders, the
 * loader used here is given no project manager. The class is a Spring component but not a quick
 * searcher.
 */
package com.atlassian.fecru.search.reviews;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.crucible.model.managers.ProjectManager;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds reviews as the review details search does, giving only their ids (for the remote API).
 */
@Component
public class ReviewPermaIdSearcher extends ReviewSearcher<ReviewPermaIdResult> {

    /**
     * Registers under REVIEW_DETAILS, the same search type that ReviewDetailsSearcher uses.
     */
    @Autowired
    public ReviewPermaIdSearcher(ReviewItemIndexer reviewItemIndexer, ProjectManager projectManager) {
        super(SearchType.REVIEW_DETAILS, reviewItemIndexer, projectManager);
    }

    /**
     * Must stay in step with ReviewDetailsSearcher.generateQuery, or the two searches would return
     * different reviews.
     */
    protected Query generateQuery(String query, SearchScope scope) {
        return reviewItemIndexer.queryForReviewDetails(query, scope);
    }

    /**
     * doc is a document number in searcher; an IOException from reading it goes to the caller.
     */
    protected ReviewPermaIdResult loadResult(IndexSearcher searcher, int doc) throws IOException {
        return DefaultReviewItemIndexer.loadReviewPermaIdDoc(searcher, doc);
    }
}

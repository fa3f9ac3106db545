/*
 * Runs the review details search. The query comes from the review item indexer's
 * queryForReviewDetails. Each matching document is loaded into a ReviewDetailsResult by
 * DefaultReviewItemIndexer, with the project manager passed along. The class is a Spring component
 * and a quick searcher, and it shares its query with ReviewPermaIdSearcher.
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
 * Finds reviews by title, summary, objectives, id, links, author or state.
 */
@Component
public class ReviewDetailsSearcher extends ReviewSearcher<ReviewDetailsResult> implements QuickSearcher<ReviewDetailsResult> {

    /**
     * Spring injects both dependencies here. ReviewPermaIdSearcher passes the same search type up,
     * so that type alone does not tell the two searchers apart.
     */
    @Autowired
    public ReviewDetailsSearcher(ReviewItemIndexer reviewItemIndexer, ProjectManager projectManager) {
        super(SearchType.REVIEW_DETAILS, reviewItemIndexer, projectManager);
    }

    /**
     * Leaves query building to the indexer, passing the text and scope unchanged.
     */
    protected Query generateQuery(String query, SearchScope scope) {
        return reviewItemIndexer.queryForReviewDetails(query, scope);
    }

    /**
     * doc is a document number in searcher; an IOException from reading it goes to the caller.
     */
    protected ReviewDetailsResult loadResult(IndexSearcher searcher, int doc) throws IOException {
        return DefaultReviewItemIndexer.loadReviewDetailsDoc(projectManager, searcher, doc);
    }
}

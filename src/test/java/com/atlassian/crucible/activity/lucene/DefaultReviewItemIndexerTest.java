/*
 * Opens a test instance, starts the review indexer through its static entry point, and stores one
 * review in a new project inside a user transaction. The indexer picks the review up only after
 * the commit, so the test keeps polling the quick search's review-details results until the title
 * word matches. The indexer is started and stopped through static calls, so tearDown stops it
 * before closing the instance, which keeps one test's indexer out of the next.
 */
package com.atlassian.crucible.activity.lucene;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.search.common.api.QuickSearchService;
import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.user.UserManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;

/**
 * The review index, started the way Run starts it, fed by the commits that store reviews
 * and searched by the quick search's review tab.
 */
public class DefaultReviewItemIndexerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null when the test fails before the instance opens; tearDown checks for that so a
     * NullPointerException does not replace the first failure.
     */
    private CrucibleTestInstance instance;

    @After
    public void tearDown() {
        DefaultReviewItemIndexer.doStop();
        if (instance != null) {
            instance.close();
        }
    }

    @Test
    public void startedIndexerFindsStoredReviewsByTitle() throws Exception {
        instance = new CrucibleTestInstance(tmp.newFolder("inst")).open();
        instance.addUser("alice", "alice@example.com");
        DefaultReviewItemIndexer.doStart();
        final ReviewManager reviewManager = (ReviewManager) instance.bean("reviewManager");
        final ProjectManager projectManager = (ProjectManager) instance.bean("projectManager");
        instance.asUser("alice", new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) throws Exception {
                Project project = projectManager.createProject("Search", "SE");
                Review review = reviewManager.createReviewWithDefaults(projectManager, project, "Tidy the parser", instance.bean(UserManager.class).getActiveUser("alice"));
                return review.getPermaId();
            }
        });

        // the commit hands the review to the indexer's queue
        long deadline = System.currentTimeMillis() + 10000;
        // Holds the last count read, at up to about 100 polls of 100 ms each. When the 10-second
        // deadline passes without a match, the assertion below reports the count that was actually
        // seen.
        int found;
        while ((found = searchReviews("parser").getTotalCount()) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(1, found);
        // A word that is not in the title gives no hit, so the earlier match comes from the title
        // text and not from a search that returns every review.
        assertEquals(0, searchReviews("lexer").getTotalCount());
    }

    private SearchResults<? extends SearchResult> searchReviews(final String query) throws Exception {
        return instance.asUser("alice", new TxCallback<SearchResults<? extends SearchResult>>() {
            public SearchResults<? extends SearchResult> doInTransaction(TransactionStatus status) {
                SearchScope scope = SearchScope.builder().withTo(10).withRepositories(Collections.emptyList()).build();
                // Only the review-details type is asked for, so the first element of the returned
                // collection is taken as its results; the search runs as the same user inside a
                // transaction.
                return instance.bean(QuickSearchService.class).search(query, scope, Collections.singleton(SearchType.REVIEW_DETAILS)).iterator().next();
            }
        });
    }
}

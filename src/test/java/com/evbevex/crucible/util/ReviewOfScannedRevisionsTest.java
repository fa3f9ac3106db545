/*
 * Creates a review from one changeset of a scanned Git repository through ReviewService, then
 * reads it back two ways. The first is the review's items; the second is
 * FileRevisionToReviewMapper, which finds the reviews of a file revision. describe joins both into
 * one string, and the same string is expected before and after fe.restart().
 */
package com.evbevex.crucible.util;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;

/**
 * A review of a changeset of a scanned Git repository: its revisions come from the repository,
 * the file revision maps back to the review, and all of it reads back after a restart.
 */
public class ReviewOfScannedRevisionsTest {
    /**
     * This rule supplies the scanned repository and its application context; getContext is read
     * again after restart.
     */
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void changesetReviewMapsBackToItsRevisionsAfterARestart() throws Exception {
        // The review item indexer is started before any review is created, and again after the
        // restart.
        DefaultReviewItemIndexer.doStart();
        CrucibleTestInstance.addUser(fe.getContext(), "alice", "alice@example.com");
        // HEAD~1 is the commit before the tip, and the review covers that changeset alone; trim
        // drops the newline at the end of git's output.
        final String second = fe.run("git", "rev-parse", "HEAD~1").trim();
        final ReviewService reviewService = (ReviewService) fe.getBean("reviewService");
        // Creation runs as the added user in a transaction, and only the review's PermId is handed
        // out.
        final PermId<ReviewData> id = CrucibleTestInstance.asUser(fe.getContext(), "alice", new TxCallback<PermId<ReviewData>>() {
            public PermId<ReviewData> doInTransaction(TransactionStatus status) throws Exception {
                return reviewService.createReviewFromChangeSets(new ReviewData.Builder().setProjectKey("CR").setName("Second").build(),
                        ScannedRepositoryInstance.REPOSITORY_NAME, Collections.singletonList(new ChangesetData(second))).getPermaId();
            }
        });
        // Project key CR makes this review CR-1, and its only item is src/Hello.java at the
        // reviewed commit.
        assertEquals("[src/Hello.java@" + second + "] in [CR-1]", describe(fe.getContext(), id, second));

        fe.restart();
        DefaultReviewItemIndexer.doStart();
        // The same id and revision must give the same description after the restart, so both the
        // items and the mapping come from storage.
        assertEquals("[src/Hello.java@" + second + "] in [CR-1]", describe(fe.getContext(), id, second));
    }

    /** The review's items, and the reviews found for the reviewed revision of Hello.java. */
    private static String describe(final ApplicationContext context, final PermId<ReviewData> id, final String revision) throws Exception {
        return CrucibleTestInstance.asUser(context, "alice", new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) {
                List<String> items = new ArrayList<String>();
                for (ReviewItemData item : ((ReviewService) context.getBean("reviewService")).getReviewItemsForReview(id)) {
                    // Each item is cast to FisheyeReviewItemData and shown as its to-path, "@",
                    // and its to-revision.
                    FisheyeReviewItemData fisheyeItem = (FisheyeReviewItemData) item;
                    items.add(fisheyeItem.getToPath() + "@" + fisheyeItem.getToRevision());
                }
                // a repository source holds the engine for the thread's disposer, as in a request
                Disposer.pushThreadInstance();
                try {
                    SourceFactory sources = (SourceFactory) context.getBean("sourceFactory");
                    // The source is the one for the scanned repository under the transaction's
                    // effective principal.
                    FileRevisionToReviewMapper mapper = new FileRevisionToReviewMapper(sources.getSource(
                            ScannedRepositoryInstance.REPOSITORY_NAME, context.getBean(TxTemplate.class).getEffectivePrincipal()));
                    List<String> reviews = new ArrayList<String>();
                    for (Review review : mapper.findReviewsForRevision(new RevInfoKey(new Path("src/Hello.java"), revision))) {
                        reviews.add(review.getPermaId());
                    }
                    // Both lists print through toString, which gives the bracketed form the test
                    // asserts.
                    return items + " in " + reviews;
                } finally {
                    // The pop in finally matches the push even when a lookup throws.
                    Disposer.popThreadInstance();
                }
            }
        });
    }
}

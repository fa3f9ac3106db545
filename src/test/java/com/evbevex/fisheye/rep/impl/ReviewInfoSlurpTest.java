package com.evbevex.fisheye.rep.impl;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.fisheye.CrucibleReindexMessage;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;

/**
 * The review ids a repository keeps on its revisions. With no licence the scan skips the review
 * slurp (the check stays in force), so the test queues it on the repository, where it runs as in a
 * scan once the check has passed. The review reindex messages are queued by hand: nothing in the
 * tree queues them.
 */
public class ReviewInfoSlurpTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void reviewedRevisionsCarryTheReviewIdAfterTheSlurp() throws Exception {
        DefaultReviewItemIndexer.doStart();
        CrucibleTestInstance.addUser(fe.getContext(), "alice", "alice@example.com");
        String first = fe.run("git", "rev-parse", "HEAD~2").trim();
        String second = fe.run("git", "rev-parse", "HEAD~1").trim();
        RevInfoKey helloFirst = new RevInfoKey(new Path("src/Hello.java"), first);
        RevInfoKey helloSecond = new RevInfoKey(new Path("src/Hello.java"), second);
        Integer secondReview = createReview(second);
        assertEquals(Collections.emptyList(), reviewIds(helloSecond));

        // the first slurp of a repository indexes all review data
        fe.getHandle().requestCrucibleIncrementalScan();
        fe.rescan();
        assertEquals(Collections.singletonList(secondReview), reviewIds(helloSecond));
        assertEquals(Collections.emptyList(), reviewIds(helloFirst));

        // later ones take the queued messages of reviewed revisions
        final Integer firstReview = createReview(first);
        fe.getContext().getBean(TxTemplate.class).execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                Session session = HibernateUtil.currentSession();
                for (Object revision : session.createQuery("from CrucibleRevision").list()) {
                    session.save(new CrucibleReindexMessage(firstReview, (CrucibleRevision) revision));
                }
                return null;
            }
        });
        fe.getHandle().requestCrucibleIncrementalScan();
        fe.rescan();
        assertEquals(Collections.singletonList(secondReview), reviewIds(helloSecond));
        assertEquals(Collections.singletonList(firstReview), reviewIds(helloFirst));
    }

    /** Creates a review of the changeset and returns its id. */
    private Integer createReview(final String changeset) throws Exception {
        final ReviewService reviewService = (ReviewService) fe.getBean("reviewService");
        final ReviewManager reviewManager = (ReviewManager) fe.getBean("reviewManager");
        return CrucibleTestInstance.asUser(fe.getContext(), "alice", new TxCallback<Integer>() {
            public Integer doInTransaction(TransactionStatus status) throws Exception {
                String permaId = reviewService.createReviewFromChangeSets(new ReviewData.Builder().setProjectKey("CR").setName(changeset).build(),
                        ScannedRepositoryInstance.REPOSITORY_NAME, Collections.singletonList(new ChangesetData(changeset))).getPermaId().getId();
                return reviewManager.getReviewByPermaId(permaId).getId();
            }
        });
    }

    private List<Integer> reviewIds(RevInfoKey key) throws Exception {
        Disposer.pushThreadInstance();
        try {
            RepositoryEngine engine = fe.getHandle().acquireEngine();
            return engine.getRevisionCache().getFileRevision(key).getReviewIds();
        } finally {
            Disposer.popThreadInstance();
        }
    }
}

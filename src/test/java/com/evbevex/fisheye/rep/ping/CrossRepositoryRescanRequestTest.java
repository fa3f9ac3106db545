/*
 * Checks the cross-repository Lucene index for a scanned repository. The tagged changeset is
 * counted by querying the METADATA index for changeset documents with its id. The test expects one
 * document and a finished rescan status both after the start and after a forced rescan. A second
 * document would show that the forced rescan indexed again without deleting first.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cross-repository rescan a started repository queues puts its changesets into the
 * cross-repository index; a forced rescan deletes them from it and indexes them again, once.
 */
public class CrossRepositoryRescanRequestTest {

    /**
     * A fresh repository, started and scanned, for each test.
     */
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void changesetsReachTheCrossRepositoryIndexAndAreReindexedOnForce() throws Exception {
        RepositoryHandle handle = fe.getHandle();
        // The tag is resolved to the commit id that the index stores.
        String csid = fe.run("git", "rev-parse", "v1.0").trim();
        // The repository's first rescan has already indexed the changeset exactly once.
        assertEquals(1, count(csid));
        assertDone(handle, true);

        handle.requestCrossRepositoryRescan(true);
        handle.oneOffScan(true);
        // Still one document after the forced rescan, so the earlier entries were deleted before
        // indexing again.
        assertEquals(1, count(csid));
        assertDone(handle, true);
        // After the forced rescan completes, the repository is no longer reported as being
        // reindexed.
        assertFalse(CrossRepositoryRescanRequest.isRepositoryBeingReindexed(handle.getName()));
    }

    /**
     * The engine is acquired between a push and a pop of the thread's Disposer. The pop sits in
     * finally so the stack stays balanced even when the assertion fails.
     */
    private static void assertDone(RepositoryHandle handle, boolean done) throws Exception {
        Disposer.pushThreadInstance();
        try {
            CrossRepLuceneIndex index = AppConfig.getsConfig().getCrossRepLuceneIndex();
            assertEquals(done, index.getRescanStatus(handle.acquireEngine().getRevisionCache()).isDone());
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Counts matching documents inside withIndexSearcher, which supplies the searcher for the
     * METADATA index.
     */
    private static int count(final String csid) {
        return AppConfig.getsConfig().getCrossRepLuceneIndex().getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA,
                new LuceneConnection.IndexSearcherAction<Integer>() {
                    public Integer perform(IndexSearcher searcher) throws IOException, DbException {
                        return LuceneHelper.countMatchingDocuments(searcher,
                                ChangesetQueryBuilder.newCrossRepoBuilder().changesetsOnly().withChangeSetId(csid).build());
                    }
                });
    }
}

package com.evbevex.fisheye.perforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DefaultCrossRepositorySearcher;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

/**
 * A Perforce depot kept by the p4 stand-in (stubs/p4/p4), configured in config.xml with the
 * stand-in as p4-location, started behind the licence check as DefaultRepositoryManager does and
 * scanned: changelists become changesets with their file histories and diffs, a
 * branched file's changeset is on the branch its branch spec names, which the branch list offers,
 * the label is a tag, and the job a changelist fixes is stored with it.
 */
public class P4StartedScanTest {

    private P4TestDepot depot;

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance().repository(new ScannedRepositoryInstance.RepositoryMaker() {
        public String make(File dir) throws Exception {
            depot = new P4TestDepot(dir, "one\nTWO\nthree\n");
            return "<perforce server=\"" + depot.getDepot().getAbsolutePath() + "\" port=\"1666\" path=\"//depot/...\"/>";
        }

        public String settings() {
            return "<p4-config p4-location=\"" + depot.getP4().getAbsolutePath() + "\"/>";
        }
    });

    @Test
    public void scanStoresChangesetsHistoriesDiffsAndFixedJobs() throws Exception {
        Disposer.pushThreadInstance();
        try {
            RepositoryEngine engine = fe.getHandle().acquireEngine();
            P4Cache cache = (P4Cache) engine.getRevisionCache();
            List<String> log = new ArrayList<String>();
            for (String id : new String[] {"1", "2", "3"}) {
                P4ChangeSet changeset = cache.getChangeSetDAO().load(id);
                log.add(changeset.getAuthor() + ": " + changeset.getComment() + " " + changeset.getFileRevisions());
            }
            assertEquals("[bob: First change [main/a.txt#1@1, main/b.txt#1@1], bob: Edit a [main/a.txt#2@2], bob: Delete b [main/b.txt#2@3]]",
                    log.toString());
            assertEquals(2, cache.getFileHistory(new Path("main/a.txt")).getRevisions().size());
            assertTrue(cache.findFileRevision(new Path("main/b.txt"), "3").isDead());
            assertEquals("[@@ -2,1 +3,0 @@, @@ -2,0 +2,1 @@]", cache.getHunks(new RevInfoKey(new Path("main/a.txt"), "2")).toString());

            // the branch spec names the branch of the changelist that branched a.txt; rel/a.txt is its head there
            assertEquals("[rel]", cache.getChangeSetDAO().load("4").getBranches().toString());
            DefaultCrossRepositorySearcher searcher = (DefaultCrossRepositorySearcher) fe.getBean("crossRepositorySearcher");
            assertEquals("[head, rel]", new TreeSet<String>(searcher.findRecentlyModifiedBranches(ScannedRepositoryInstance.REPOSITORY_NAME, "", 10).getSecond()).toString());
            assertEquals("rel/a.txt#1@4", cache.getFileRevisionAtBranch(new Path("rel/a.txt"), "rel").toString());
            assertEquals("v1", cache.getAllTags().iterator().next().getName());
            assertEquals(Arrays.asList("job000001"), new ArrayList<String>(cache.getChangeSetDAO().load("2").getFixes()));
            assertEquals("Crash on start", cache.getJob("job000001").getDescription());
        } finally {
            Disposer.popThreadInstance();
        }
    }
}

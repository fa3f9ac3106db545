/*
 * Runs the recent-changeset search and the committer statistics against one repository that the
 * class rule scans once for all tests, while each test acquires its own engine. The expected lists
 * pin the repository's four commits, newest first. The two oldest touch src, then come a change to
 * feature.txt and a rename of the readme, with alice and bob committing two each.
 */
package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The recent changesets (newest first) and commit statistics of a scanned Git
 * repository, read from the changeset index the scan wrote.
 */
public class RecentChangesSearcher2Test {

    @ClassRule
    public static final ScannedRepositoryInstance FE = new ScannedRepositoryInstance();

    private RepositoryEngine engine;

    @Before
    public void acquireEngine() {
        // Pushed before acquireEngine and popped in releaseEngine, so each test's engine is
        // acquired inside its own thread Disposer scope.
        Disposer.pushThreadInstance();
        engine = FE.getHandle().acquireEngine();
    }

    @After
    public void releaseEngine() {
        Disposer.popThreadInstance();
    }

    @Test
    public void recentChangesetsOfTheRepositoryOfAPathAndOfACommitter() throws Exception {
        RecentChangesParams2 params = new RecentChangesParams2();
        assertEquals("[rename readme, change feature.txt, second, first]", comments(new RecentChangesSearcher2(engine).findRecentChangeSets(params)));

        params.setBasePath(new Path("src"));
        assertEquals("[second, first]", comments(new RecentChangesSearcher2(engine).findRecentChangeSets(params)));

        // Fresh params are needed because setBasePath on the old ones would still restrict the
        // search to src.
        params = new RecentChangesParams2();
        // The committer filter plus a maximum of one result keeps only bob's newest changeset, the
        // rename.
        params.addAnyCommiter("bob <bob@example.com>");
        params.setMaxReturn(1);
        assertEquals("[rename readme]", comments(new RecentChangesSearcher2(engine).findRecentChangeSets(params)));
    }

    @Test
    public void commitCountsPerCommitter() throws Exception {
        List<String> volumes = new ArrayList<String>();
        for (ChangesetStatsCalculator.VolumeData volume : ChangesetStatsCalculator.calculateMostActiveCommitters(engine, Path.ROOT, TimeZone.getTimeZone("UTC"), 0, 10)) {
            volumes.add(volume.getName() + "=" + volume.getNumCommits());
        }
        assertEquals("[alice <alice@example.com>=2, bob <bob@example.com>=2]", volumes.toString());
        // countChangeSets on src agrees with the two changesets that the path-restricted search
        // returned above.
        assertEquals(2, engine.getRevisionCache().countChangeSets(new Path("src"), null));
    }

    /**
     * Trims each comment so that trailing whitespace in stored messages cannot break the string
     * comparisons.
     */
    private static String comments(List<ChangeSet> changeSets) {
        List<String> comments = new ArrayList<String>();
        for (ChangeSet changeSet : changeSets) {
            comments.add(changeSet.getComment().trim());
        }
        return comments.toString();
    }
}

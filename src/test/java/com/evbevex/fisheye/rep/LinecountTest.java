package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A line-count reindex of a scanned repository fills the buckets (the data of the LOC charts) per
 * path, branch, extension and author from the blame of each revision; lines follow a file across a
 * rename.
 */
public class LinecountTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void bucketsHoldLinesAndRevisionsPerAuthor() throws Exception {
        fe.getHandle().requestLinecountReindex();
        fe.getHandle().oneOffScan(true);
        String buckets = buckets();
        assertTrue(buckets, buckets.contains("src/Hello.java data [master, .java, __ALL_AUTHORS__] [4,2]"));
        assertTrue(buckets, buckets.contains("src/Hello.java data [master, .java, alice <alice@example.com>] [2,1]"));
        assertTrue(buckets, buckets.contains("src/Hello.java data [master, .java, bob <bob@example.com>] [2,1]"));
        // the renamed file keeps alice's line; bob made the revision
        assertTrue(buckets, buckets.contains("README.md data [master, .md, alice <alice@example.com>] [1,0]"));
        assertTrue(buckets, buckets.contains("README.md data [master, .md, bob <bob@example.com>] [0,1]"));
        assertTrue(buckets, buckets.contains("feature.txt data [feature, .txt, alice <alice@example.com>] [1,1]"));
    }

    private String buckets() throws Exception {
        Disposer.pushThreadInstance();
        try {
            RepositoryEngine engine = fe.getHandle().acquireEngine();
            assertEquals("[.java, .md, .txt]", engine.getBucketGraph().getAvailableExtensions(new Path("")).toString());
            // bucket ranges are day numbers, which depend on the commit dates
            return engine.getBucketGraph().toStringFull().replaceAll(" \\d+-\\d+=", " ");
        } finally {
            Disposer.popThreadInstance();
        }
    }
}

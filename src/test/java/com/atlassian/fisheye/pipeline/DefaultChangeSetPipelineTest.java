/*
 * Builds a two-revision Subversion repository with the svnadmin and svnmucc command-line tools and
 * lets the scanned instance index it. It then polls the changeset DAO until changesets "1" and "2"
 * both reach at least the content-indexed state. After a restart the same poll runs again, and
 * every queue depth of the pipeline bean must be zero. Together these checks show that the
 * indexing states survive the restart and that nothing is queued again.
 */
package com.atlassian.fisheye.pipeline;

import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The changeset pipeline of the running program takes the changesets a
 * Subversion scan queues through its metadata and content indexing phases; after a restart the
 * states are kept and nothing is left queued.
 */
public class DefaultChangeSetPipelineTest {

    /**
     * The maker runs against a scratch directory before the instance scans. The element it returns
     * points the instance at the trunk path of the repository made here.
     */
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance().repository(new ScannedRepositoryInstance.RepositoryMaker() {
        public String make(File dir) throws Exception {
            File repo = new File(dir, "svnrepo");
            run("svnadmin", "create", "--compatible-version", "1.8", repo.getPath());
            String url = "file://" + repo.getAbsolutePath();
            File file = new File(dir, "a.txt");
            FileUtils.writeStringToFile(file, "one\n", "UTF-8");
            // Revision 1, by alice, creates trunk and puts the local a.txt into it in one commit.
            // Revision 2, by bob, copies trunk/a.txt as of revision 1 to trunk/b.txt. These two
            // revisions are the changesets "1" and "2" polled below.
            run("svnmucc", "-U", url, "--username", "alice", "-m", "add a", "mkdir", "trunk", "put", file.getPath(), "trunk/a.txt");
            run("svnmucc", "-U", url, "--username", "bob", "-m", "copy a", "cp", "1", "trunk/a.txt", "trunk/b.txt");
            return "<svn url=\"" + url + "\" path=\"trunk\"/>";
        }
    });

    @Test
    public void scannedChangesetsPassAllPhasesAndKeepThemOverRestart() throws Exception {
        // The first poll waits for the initial scan. The second poll, after the restart, must
        // succeed without any new commits.
        assertTrue(indexedThroughAllPhases());
        fe.restart();
        assertTrue(indexedThroughAllPhases());
        ChangeSetPipeline pipeline = fe.getContext().getBean(ChangeSetPipeline.class);
        // A nonzero depth would mean a changeset was queued again after the restart.
        for (AtomicInteger depth : pipeline.getQueueDepths().values()) {
            assertEquals(0, depth.get());
        }
    }

    /** Waits until both changesets have passed the metadata and the content indexing phase. */
    private boolean indexedThroughAllPhases() throws Exception {
        // The Disposer thread instance is pushed before the engine is acquired and popped in the
        // finally block. It is therefore popped whether the poll returns true, returns false or
        // throws.
        Disposer.pushThreadInstance();
        try {
            InternalRevisionCache<?> cache = fe.getHandle().acquireEngine().getInternalRevisionCache();
            // A 20-second deadline with 100 ms sleeps allows roughly 200 polls before the method
            // gives up and returns false.
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                // A compareTo result of zero or more accepts CONTENT_INDEXED and any state ordered
                // after it. A changeset that has already moved further along still counts.
                if (cache.getChangeSetDAO().getIndexingState("1").compareTo(ChangeSetIndexingState.CONTENT_INDEXED) >= 0
                        && cache.getChangeSetDAO().getIndexingState("2").compareTo(ChangeSetIndexingState.CONTENT_INDEXED) >= 0) {
                    return true;
                }
                Thread.sleep(100);
            }
            return false;
        } finally {
            Disposer.popThreadInstance();
        }
    }

    private static void run(String... command) throws Exception {
        // Merging stderr into stdout lets one read drain both streams, and the failure message
        // then carries the tool's error text. The output is read to the end before waitFor, so the
        // child cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        // Any nonzero exit status aborts the repository setup with the command line and its
        // output.
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}

package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.RepositoryConfigFactory;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The committer limit a repository runs under is enforced by its scanner (Git and Mercurial): a
 * repository holding the licensed number of committers does not store a changeset by a further
 * committer, and the scan stops and reports the limit.
 */
@RunWith(Parameterized.class)
public class CommitterLimitTest {

    @Parameterized.Parameters(name = "hg={0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[] {false}, new Object[] {true});
    }

    @Rule
    public ScannedRepositoryInstance fe;

    private final boolean hg;

    public CommitterLimitTest(boolean hg) {
        this.hg = hg;
        this.fe = hg ? new ScannedRepositoryInstance().hg() : new ScannedRepositoryInstance();
    }

    @Test
    public void scanStopsAtNewCommitterBeyondLimit() throws Exception {
        RepositoryHandle handle = fe.getHandle();
        assertTrue(handle.tryStop(10000));
        // started again as DefaultRepositoryManager does, under a licence for two committers (alice and bob)
        RepositoryConfig config = ((RepositoryConfigFactory) fe.getBean("configFactory")).createRepositoryConfig(
                AppConfig.getsConfig().getConfig().getRepositoryArray(0), new DefaultLicenseEnforcer(2));
        assertTrue(handle.run(config));

        fe.commit("carol", "carol.txt", "by carol\n");
        String newest = head(0);
        handle.oneOffScan(true);

        assertEquals("License limit reached, indexing stopped", handle.getStatus().getEngineError());
        Disposer.pushThreadInstance();
        try {
            assertFalse(handle.acquireEngine().getRevisionCache().existsChangeSet(newest));
            assertTrue(handle.acquireEngine().getRevisionCache().existsChangeSet(head(1)));
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /** The id of the commit {@code back} steps before the working copy's head. */
    private String head(int back) throws Exception {
        return hg ? fe.run("hg", "log", "-r", ".~" + back, "--template", "{node}").trim()
                  : fe.run("git", "rev-parse", "HEAD~" + back).trim();
    }
}

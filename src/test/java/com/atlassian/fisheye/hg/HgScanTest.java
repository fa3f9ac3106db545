package com.atlassian.fisheye.hg;

import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import org.junit.Rule;
import org.junit.Test;

import static com.atlassian.fisheye.git.GitScanTest.checkScannedRestartedAndRescanned;
import static org.junit.Assert.assertEquals;

/**
 * A Mercurial repository configured in config.xml is scanned by its engine (HgScmConfig,
 * HgScanner): changesets, named branches, tags, renames (with the deletion of the old path) and
 * diffs are stored and survive a restart, a file's latest revision is found by its path, and a
 * later commit is picked up by the next scan.
 */
public class HgScanTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance().hg();

    @Test
    public void storesChangesetsBranchesTagsRenamesAndDiffsAcrossRestart() throws Exception {
        checkScannedRestartedAndRescanned(fe, "[first alice, second bob, Added tag v1.0 for changeset x bob, change feature.txt alice, rename readme bob]",
                "[default, feature]");
        assertEquals("[@@ -1,1 +0,0 @@]", renamedAwayHunks());
    }

    /** The hunks of README.txt's deletion in the rename changeset. */
    private String renamedAwayHunks() throws Exception {
        Disposer.pushThreadInstance();
        try {
            RevisionCache<?> cache = fe.getHandle().acquireEngine().getRevisionCache();
            for (ChangeSet changeSet : cache.findRecentChangeSets(new RecentChangesParams2())) {
                for (FileRevision revision : changeSet.getFileRevisions()) {
                    if (changeSet.getComment().startsWith("rename") && revision.getPath().getPath().equals("README.txt")) {
                        return String.valueOf(cache.getHunks(revision.getRevInfoKey()));
                    }
                }
            }
            return null;
        } finally {
            Disposer.popThreadInstance();
        }
    }
}

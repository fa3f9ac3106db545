package com.atlassian.fisheye.git;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A Git repository configured in config.xml is scanned by its engine (GitScmConfig, GitScanner):
 * changesets, branches, tags, renames and diffs are stored and survive a restart, and a later
 * commit is picked up by the next scan.
 */
public class GitScanTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void storesChangesetsBranchesTagsRenamesAndDiffsAcrossRestart() throws Exception {
        checkScannedRestartedAndRescanned(fe, "[first alice, second bob, change feature.txt alice, rename readme bob]", "[feature, master]");
    }

    /**
     * Checks the stored state ({@link #describe}) with the given commits and branches, the rest
     * being the same for Git and Mercurial (a changeset id in a commit message reads "x"), that a
     * restart keeps it, and that a later commit by bob is picked up by the next scan.
     */
    public static void checkScannedRestartedAndRescanned(ScannedRepositoryInstance fe, String commits, String branches) throws Exception {
        String scanned = describe(fe);
        assertEquals(commits + " branches " + branches + " tag v1.0 src/Hello.java second"
                + " README.md moved from README.txt"
                + " src/Hello.java hunks [@@ -1,0 +2,2 @@] latest second", scanned.replaceFirst("changeset \\w+", "changeset x"));

        fe.restart();
        assertEquals(scanned, describe(fe));

        fe.commit("bob", "src/Hello.java", "class Hello {\n}\n");
        fe.rescan();
        assertTrue(describe(fe).contains("rename readme bob, change src/Hello.java bob]"));
    }

    /**
     * The stored commits (oldest first), branches, the tagged revision, the rename, the hunks of
     * "second" and the comment of Hello.java's latest revision (what its file page looks up).
     */
    public static String describe(ScannedRepositoryInstance fe) throws Exception {
        Disposer.pushThreadInstance();
        try {
            RevisionCache<?> cache = fe.getHandle().acquireEngine().getRevisionCache();
            List<ChangeSet> changeSets = new ArrayList<ChangeSet>(cache.findRecentChangeSets(new RecentChangesParams2()));
            changeSets.sort(ChangeSet.COMPARE_TOWARDS_FUTURE);
            List<String> commits = new ArrayList<String>();
            String moved = "";
            String hunks = "";
            for (ChangeSet changeSet : changeSets) {
                commits.add(changeSet.getComment().trim() + " " + changeSet.getAuthor().replaceAll(" <.*", ""));
                for (FileRevision revision : changeSet.getFileRevisions()) {
                    if (revision.isMove()) {
                        moved = revision.getPath() + " moved from " + revision.getMoveSource().getPath();
                    }
                    if (changeSet.getComment().startsWith("second")) {
                        hunks = revision.getPath() + " hunks " + cache.getHunks(revision.getRevInfoKey());
                    }
                }
            }
            TreeSet<String> branches = new TreeSet<String>();
            for (Branch branch : cache.getBranches()) {
                branches.add(branch.getName());
            }
            FileRevision tagged = cache.getFileRevisionAtTag(new Path("src/Hello.java"), "v1.0");
            return commits + " branches " + branches + " tag v1.0 " + tagged.getPath() + " "
                    + tagged.getComment().trim() + " " + moved + " " + hunks
                    + " latest " + cache.getLatestFileRevision(new Path("src/Hello.java")).getComment().trim();
        } finally {
            Disposer.popThreadInstance();
        }
    }
}

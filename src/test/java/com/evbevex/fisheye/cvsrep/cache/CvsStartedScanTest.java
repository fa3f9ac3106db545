/*
 * Builds a real CVS repository by running the cvs command-line tool, gives its root to the
 * scanned-repository rule, and then checks what the scan stored. It also checks that a rescan
 * finds a commit made after the first scan. The rule gets the repository configuration from make,
 * which also stores the checked-out module in the module field; the test method later writes into
 * that module for its extra commit. Every cvs call goes through the cvs helper, which fails the
 * test on a non-zero exit and puts the tool's output in the message.
 */
package com.evbevex.fisheye.cvsrep.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * A CVS repository made with cvs init and a few commits, configured in config.xml, started behind
 * the licence check as DefaultRepositoryManager does and scanned: the RCS
 * revisions are stored as file histories and grouped into changesets, a branch's newest revision
 * is its head; a later commit, named in CVSROOT/history, is found by the next scan.
 */
public class CvsStartedScanTest {

    /**
     * Working copy of mod, set inside make and reused by the test method to commit after the first
     * scan; it is null until make has run.
     */
    private File module;

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance().repository(new ScannedRepositoryInstance.RepositoryMaker() {
        public String make(File dir) throws Exception {
            // cvsroot is the repository that the returned configuration points at; work is only a
            // scratch area for checkouts.
            File root = new File(dir, "cvsroot");
            File work = new File(dir, "work");
            assertTrue(work.mkdir());
            cvs(work, "-d", root.getPath(), "init");
            // cvs init creates only CVSROOT, so the module directory is made by hand inside the
            // root before it can be checked out.
            assertTrue(new File(root, "mod").mkdir());
            cvs(work, "-d", root.getPath(), "checkout", "mod");
            module = new File(work, "mod");
            FileUtils.writeStringToFile(new File(module, "a.txt"), "one\ntwo\n", "UTF-8");
            FileUtils.writeStringToFile(new File(module, "b.txt"), "bee\n", "UTF-8");
            cvs(module, "add", "a.txt", "b.txt");
            cvs(module, "commit", "-m", "Add a and b");
            // Waits over a second so each commit gets a later timestamp than the one before, since
            // CVS records commit times to the whole second.
            Thread.sleep(1100);
            FileUtils.writeStringToFile(new File(module, "a.txt"), "one\nTWO\n", "UTF-8");
            cvs(module, "commit", "-m", "Edit a");
            Thread.sleep(1100);
            // The file is deleted from disk first because cvs remove, without -f, refuses a file
            // that still exists; the commit makes b.txt revision 1.2 dead.
            assertTrue(new File(module, "b.txt").delete());
            cvs(module, "remove", "b.txt");
            cvs(module, "commit", "-m", "Delete b");
            // The branch tag dev is laid on the current revisions, so a.txt's branch starts at
            // 1.2. update -r makes the working copy sticky to dev, so the next commit goes onto
            // the branch.
            cvs(module, "tag", "-b", "dev");
            cvs(module, "update", "-r", "dev");
            Thread.sleep(1100);
            FileUtils.writeStringToFile(new File(module, "a.txt"), "one\nTWO\ndev\n", "UTF-8");
            cvs(module, "commit", "-m", "Edit a on dev");
            // update -A clears the sticky tag, so the test's later commit goes to the trunk.
            cvs(module, "update", "-A");
            return "<cvs dir=\"" + root.getAbsolutePath() + "\"/>";
        }
    });

    @Test
    public void scanStoresChangesetsAndHistoriesAndFindsALaterCommit() throws Exception {
        // Engine work runs inside a pushed Disposer thread instance, popped in finally so a
        // failing assertion does not leave it on the thread.
        Disposer.pushThreadInstance();
        try {
            RepositoryEngine engine = fe.getHandle().acquireEngine();
            // Four commits give four changesets, newest first; the add of a and b is one changeset
            // although it touched two files.
            assertEquals("[Edit a on dev, Delete b, Edit a, Add a and b]", comments(engine));
            assertEquals(3, engine.getRevisionCache().getFileHistory(new Path("mod/a.txt")).getRevisions().size());
            assertTrue(engine.getRevisionCache().findFileRevision(new Path("mod/b.txt"), "1.2").isDead());
            // dev branches from a.txt 1.2, so its branch number is 1.2.2 and the only commit on it
            // is 1.2.2.1.
            assertEquals("1.2.2.1", engine.getRevisionCache().getFileRevisionAtBranch(new Path("mod/a.txt"), "dev").getRevision());

            Thread.sleep(1100);
            FileUtils.writeStringToFile(new File(module, "a.txt"), "one\nTWO\nthree\n", "UTF-8");
            cvs(module, "commit", "-m", "Edit a again");
            // The engine acquired before the rescan is queried again; the new trunk commit must
            // come first and move the trunk head of a.txt from 1.2 to 1.3.
            fe.rescan();
            assertEquals("[Edit a again, Edit a on dev, Delete b, Edit a, Add a and b]", comments(engine));
            assertEquals("1.3", engine.getRevisionCache().getFileHistory(new Path("mod/a.txt")).getHead());
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Lists the trimmed comments of the recent changesets, in the order findRecentChangeSets
     * returns them for default parameters; trimming drops any white space stored around a message.
     */
    private static String comments(RepositoryEngine engine) throws Exception {
        List<String> comments = new ArrayList<String>();
        for (ChangeSet changeset : engine.getRevisionCache().findRecentChangeSets(new RecentChangesParams2())) {
            comments.add(changeset.getComment().trim());
        }
        return comments.toString();
    }

    /**
     * Runs cvs with -Q in the given directory, with stderr merged into stdout. All output is read
     * before waitFor so a full pipe cannot block the process, and the output goes into the
     * assertion message so a failing command shows why.
     */
    private static void cvs(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("cvs", "-Q"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8");
        assertEquals(command + ": " + output, 0, process.waitFor());
    }
}

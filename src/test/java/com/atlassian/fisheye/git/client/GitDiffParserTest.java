/*
 * Makes two commits that rename and edit one file and delete another. It takes git's zero-context
 * diff between them with full hashes and streams that diff through a GitDiffParser whose
 * processDiffInfo hook collects each per-file result. setUp must run first: it skips the test
 * without git at the fixed path and sets an identity so commits succeed. The parent commit id is
 * given to the parser before process runs, and complete follows process.
 */
package com.atlassian.fisheye.git.client;

import com.evbevex.fisheye.rep.RepositoryStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Feeds the diff the git scanner asks for between two commits, made by a real git, through the
 * diff parser.
 */
public class GitDiffParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repo;

    @Before
    public void setUp() throws Exception {
        // A skip rather than a failure when git is not installed at this exact path.
        Assume.assumeTrue(new File("/usr/bin/git").canExecute());
        repo = tmp.newFolder("repo");
        git("init", "-q");
        git("config", "user.name", "Ann");
        git("config", "user.email", "ann@example.com");
    }

    /**
     * Runs git in the working tree with stderr merged. It drains the output before waiting, fails
     * on a nonzero exit and returns the output decoded as UTF-8.
     */
    private String git(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("git"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(repo).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        assertEquals("git " + cmd, 0, p.waitFor());
        return out.toString("UTF-8");
    }

    private void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(repo, name));
        w.write(text);
        w.close();
    }

    @Test
    public void oneDiffInfoPerFileWithCountsAndRenames() throws Exception {
        // Ten lines, so one changed line and one added line still leave a.txt and b.txt similar
        // enough for -M to pair them as a rename.
        write("a.txt", "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n");
        write("gone.txt", "x\ny\n");
        git("add", ".");
        git("commit", "-q", "-m", "first");
        String parent = git("rev-parse", "HEAD").trim();
        git("mv", "a.txt", "b.txt");
        // The third line is replaced and an eleventh line appended. With no context this gives one
        // line removed and two added, the counts asserted for the rename.
        write("b.txt", "1\n2\nTHREE\n4\n5\n6\n7\n8\n9\n10\n11\n");
        // Deleting a two-line file yields the second info, with two lines removed and no move.
        git("rm", "-q", "gone.txt");
        git("add", ".");
        git("commit", "-q", "-m", "second");
        String commit = git("rev-parse", "HEAD").trim();

        // -M pairs the rename, --no-abbrev and --full-index keep full hashes, and -U0 drops
        // context so hunk counts equal changed lines.
        String diff = git("diff", "-M", "--no-abbrev", "--full-index", "-U0", parent + ".." + commit);
        final List<GitDiffInfo> infos = new ArrayList<GitDiffInfo>();
        GitDiffParser parser = new GitDiffParser(new RepositoryStatus("test"), Charset.forName("UTF-8"), null) {
            @Override
            protected void processDiffInfo(GitDiffInfo info) {
                infos.add(info);
            }
        };
        // Set before process. Each info then reports this commit as its parent, which
        // getParentChangesetId returns below.
        parser.setParentChangesetId(parent);
        parser.process(new ByteArrayInputStream(diff.getBytes("UTF-8")));
        parser.complete();

        // One info per file is expected, with the rename delivered before the deletion.
        assertEquals(2, infos.size());
        GitDiffInfo renamed = infos.get(0);
        assertEquals("a.txt", renamed.getFromPath());
        assertEquals("b.txt", renamed.getToPath());
        assertTrue(renamed.isMove());
        assertEquals(2, renamed.getNumAdded());
        assertEquals(1, renamed.getNumRemoved());
        assertEquals(parent, renamed.getParentChangesetId());

        GitDiffInfo deleted = infos.get(1);
        assertEquals("gone.txt", deleted.getFromPath());
        assertFalse(deleted.isMove());
        assertEquals(2, deleted.getNumRemoved());
    }
}

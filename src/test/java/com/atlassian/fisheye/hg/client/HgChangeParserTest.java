/*
 * Creates a Mercurial history with a rename, a named branch and a merge. It runs the felog command
 * of the log extension script for one revision at a time and feeds the output to an HgChangeParser
 * whose processCommit hook collects commits. Every hg call loads the extension from a relative
 * path and sets a username, so setUp skips the test when hg or the script is missing. parse
 * asserts that exactly one commit comes out per revision. The test then checks revision numbers,
 * branches, parents, moves, added-line counts and the parent a merged file came from.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.git.client.GitDiffParser;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Runs the log extension the Mercurial scanner loads on a real repository and feeds its output
 * through the change parser.
 */
public class HgChangeParserTest {

    /**
     * Resolved against the JVM's working directory. When that directory does not lead to the
     * script, setUp skips the test instead of failing.
     */
    private static final File FELOG = new File("../../src/main/home/python/hg/hgfelog/hgfelog.py");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repo;

    @Before
    public void setUp() throws Exception {
        Assume.assumeTrue(new File("/usr/bin/hg").canExecute() && FELOG.isFile());
        repo = tmp.newFolder("repo");
        hg("init");
    }

    private String hg(String... args) throws Exception {
        // The extension and the username are passed as --config options on every command, so the
        // temporary repository needs no hgrc.
        List<String> cmd = new ArrayList<String>(Arrays.asList("hg", "--config", "extensions.felog=" + FELOG.getAbsolutePath(),
                "--config", "ui.username=Ann <ann@example.com>"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(repo);
        // HGENCODING makes hg write UTF-8, matching the decoding below and the parser's charset.
        // HGPLAIN turns off user settings that change output format.
        pb.environment().put("HGENCODING", "UTF-8");
        pb.environment().put("HGPLAIN", "1");
        Process p = pb.start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        assertEquals("hg " + cmd, 0, p.waitFor());
        return out.toString("UTF-8");
    }

    private void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(repo, name));
        w.write(text);
        w.close();
    }

    private HgCommitDetails parse(String rev) throws Exception {
        final List<HgCommitDetails> commits = new ArrayList<HgCommitDetails>();
        HgChangeParser parser = new HgChangeParser(Charset.forName("UTF-8"), new RepositoryStatus("test"), null,
                new AllowRules(Collections.emptyList(), Collections.emptyList())) {
            @Override
            protected boolean processCommit(HgCommitDetails commitDetails) {
                commits.add(commitDetails);
                return true;
            }
        };
        // A single revision is passed, so one call yields one commit, which the size check below
        // enforces.
        String log = hg("--config", "ui.verbose=false", "felog", rev, "-p", "-m");
        parser.process(new ByteArrayInputStream(log.getBytes("UTF-8")));
        assertEquals(1, commits.size());
        return commits.get(0);
    }

    @Test
    public void parsesCommitsRenamesAndMerges() throws Exception {
        write("a.txt", "one\ntwo\n");
        hg("add", "a.txt");
        hg("commit", "-m", "first\nsecond line");
        hg("mv", "a.txt", "b.txt");
        write("b.txt", "one\ntwo\nthree\n");
        hg("commit", "-m", "moved");
        // hg branch only marks the working directory, so revision 2 is the first commit on
        // feature.
        hg("branch", "feature");
        write("c.txt", "c\n");
        hg("add", "c.txt");
        hg("commit", "-m", "on feature");
        // Back on default, revision 3 adds d.txt. Merging feature then makes revision 4 with
        // parents 3 and 2.
        hg("update", "default");
        write("d.txt", "d\n");
        hg("add", "d.txt");
        hg("commit", "-m", "d");
        hg("merge", "feature");
        hg("commit", "-m", "merged");

        HgCommitDetails first = parse("0");
        assertEquals(0, first.getRev());
        assertEquals("default", first.getBranch());
        assertEquals("Ann <ann@example.com>", first.getAuthor());
        // The root revision may report its parents as null or empty, and both are accepted.
        assertTrue(first.getParents() == null || first.getParents().isEmpty());
        assertEquals(1, first.getDiffInfoList().size());
        HgDiffInfo added = first.getDiffInfoList().get(0);
        assertTrue(added.isNewlyAdded());
        assertEquals(2, added.getNumAdded());

        HgCommitDetails moved = parse("1");
        // The rename's only parent is revision 0, compared by hash.
        assertEquals(Collections.singletonList(first.getCommitHash()), moved.getParents());
        assertEquals(1, moved.getDiffInfoList().size());
        HgDiffInfo rename = moved.getDiffInfoList().get(0);
        assertTrue(rename.isMove());
        assertEquals("a.txt", rename.getFromPath());
        assertEquals("b.txt", rename.getToPath());
        assertEquals(1, rename.getNumAdded());
        // The moved file's parent revision is the commit that first added a.txt.
        assertEquals(first.getCommitHash(), rename.getFileParents().get(0).getCommitHash());

        HgCommitDetails feature = parse("2");
        assertEquals("feature", feature.getBranch());

        HgCommitDetails merge = parse("4");
        assertEquals(2, merge.getParents().size());
        // Only c.txt differs from the first parent, because d.txt already exists on default. So
        // the merge carries one diff info.
        assertEquals(1, merge.getDiffInfoList().size());
        HgDiffInfo merged = merge.getDiffInfoList().get(0);
        assertEquals("c.txt", merged.getToPath());
        assertTrue(merged.isMerge());
        // c.txt came from the second parent, so it is not a merge from the first parent. Its
        // commit is the feature revision.
        assertFalse(merge.isMergeFromFirstParent(merged));
        assertEquals(feature.getCommitHash(), merged.getCommit());
    }
}

/*
 * Creates commits with the real git in a fresh temporary repository, prints them with whatchanged
 * in the parser's LOG_FORMAT, and runs that text through a GitChangeParser whose processCommit
 * hook collects each commit instead of storing it. setUp must run first: it skips the test when no
 * executable git exists at the fixed path, and it sets the identity that later commits and
 * assertions depend on. Every repository step goes through the git helper, which fails the test on
 * a nonzero exit, so a broken step is reported at the command that failed rather than in the
 * parser checks.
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
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Feeds the log that the git scanner asks for, made by a real git in a temporary repository,
 * through the change parser.
 */
public class GitChangeParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Working tree of the temporary repository. It is set in setUp before any git or write call
     * uses it.
     */
    private File repo;

    @Before
    public void setUp() throws Exception {
        // Assume turns a missing git into a skipped test rather than a failure. Only this exact
        // path is checked, so a git installed elsewhere still leads to a skip.
        Assume.assumeTrue(new File("/usr/bin/git").canExecute());
        repo = tmp.newFolder("repo");
        git("init", "-q");
        // A local identity lets commits succeed without a global git config and supplies the
        // author name and e-mail the first test compares.
        git("config", "user.name", "Ann Author");
        git("config", "user.email", "ann@example.com");
    }

    private String git(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add("git");
        for (String a : args) {
            cmd.add(a);
        }
        // Stderr is merged into stdout so a single read loop drains all output. Reading to the end
        // before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(repo).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // The exit code must be 0, and the failure message names the command that failed.
        assertEquals("git " + cmd, 0, p.waitFor());
        // Output is decoded as UTF-8, the same charset the parser is built with, so non-ASCII
        // paths keep their characters.
        return out.toString("UTF-8");
    }

    private void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(repo, name));
        w.write(text);
        w.close();
    }

    /**
     * Re-encodes the log as UTF-8 and streams it through the parser. processCommit returns true so
     * parsing goes on, and complete() follows process to end the run. The list keeps commits in
     * the order processCommit received them.
     */
    private List<GitCommitDetails> parse(String log) throws Exception {
        final List<GitCommitDetails> commits = new ArrayList<GitCommitDetails>();
        GitChangeParser parser = new GitChangeParser(Charset.forName("UTF-8"), new RepositoryStatus("test")) {
            @Override
            protected boolean processCommit(GitCommitDetails changeset) {
                commits.add(changeset);
                return true;
            }
        };
        // The branch set here is what getBranch later returns for the parsed commit.
        parser.setBranch("master");
        parser.process(new ByteArrayInputStream(log.getBytes("UTF-8")));
        parser.complete();
        return commits;
    }

    @Test
    public void parsesCommitsParentsAndChangedPaths() throws Exception {
        write("a.txt", "one\ntwo\nthree\nfour\nfive\n");
        git("add", "a.txt");
        // Two -m options give a subject and a separate body paragraph, which are checked as
        // "first" and "body line\n".
        git("commit", "-q", "-m", "first", "-m", "body line");
        // A git mv and a newly added file in the same commit give the second commit exactly two
        // changed paths: one rename and one add.
        git("mv", "a.txt", "b.txt");
        write("c.txt", "new\n");
        git("add", "c.txt");
        git("commit", "-q", "-m", "second");

        // --reverse lists the oldest commit first so index 0 is "first". -M reports a.txt to b.txt
        // as a rename rather than a delete and an add. --no-abbrev keeps full hashes, so the
        // parent id equals the first commit's hash.
        String log = git("whatchanged", "--always", "--reverse", "--date-order", "-m", "--no-abbrev", "-M",
                "--pretty=format:" + GitChangeParser.LOG_FORMAT);
        List<GitCommitDetails> commits = parse(log);

        assertEquals(2, commits.size());
        GitCommitDetails first = commits.get(0);
        GitCommitDetails second = commits.get(1);
        assertEquals("first", first.getSubject());
        assertEquals("body line\n", first.getBody());
        assertEquals("Ann Author", first.getAuthor());
        assertEquals("ann@example.com", first.getEmail());
        assertEquals("master", first.getBranch());
        // A root commit has no parents, and the parser gives an empty list rather than null.
        assertTrue(first.getParents().isEmpty());
        assertEquals(1, first.getPaths().size());
        assertEquals(GitAction.ADD, first.getPaths().iterator().next().getAction());

        assertEquals(first.getCommitHash(), second.getParents().get(0));
        assertEquals(2, second.getPaths().size());
        boolean renamed = false;
        // Path order is not fixed, so the loop accepts the rename and the add in either order. The
        // flag proves the rename was seen.
        for (GitChangePath path : second.getPaths()) {
            if (path.getAction() == GitAction.RENAME) {
                renamed = true;
                assertEquals("b.txt", path.getPath());
                assertEquals("a.txt", path.getSrcPath());
            } else {
                assertEquals(GitAction.ADD, path.getAction());
                assertEquals("c.txt", path.getPath());
            }
        }
        assertTrue(renamed);
    }

    @Test
    public void quotedPathsAreUnescaped() throws Exception {
        // With git's default quoting, the non-ASCII letter makes the path appear quoted with octal
        // escapes in the log. The assertion checks that the parser restores the original UTF-8
        // name.
        write("caf\u00e9 x.txt", "x\n");
        git("add", ".");
        git("commit", "-q", "-m", "accent");
        String log = git("whatchanged", "--always", "--no-abbrev", "--pretty=format:" + GitChangeParser.LOG_FORMAT);
        List<GitCommitDetails> commits = parse(log);
        assertEquals("caf\u00e9 x.txt", commits.get(0).getPaths().iterator().next().getPath());
    }
}

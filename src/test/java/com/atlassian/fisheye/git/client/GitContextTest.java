/*
 * Builds a small history with a merge in a temporary repository and mirrors it into the repository
 * location of a GitContext made from a configuration. It then asks that context for a commit's
 * manifest, the branch list and the per-parent path sets of the merge. setUp must run before each
 * test: it skips without git, points the instance directory at the temporary folder, loads
 * config.xml from the test classpath, and adds a git repository entry naming the working
 * repository. The context is created from that entry. The mirror clone is made before any query on
 * the context.
 */
package com.atlassian.fisheye.git.client;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryConfigFactoryImpl;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.RepositoryType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the git context the scanner uses on a clone, made by a real git, of a temporary repository.
 */
public class GitContextTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repo;
    /**
     * Built in setUp from the generated repository configuration. The test clones into its
     * repository location.
     */
    private GitContext context;

    @Before
    public void setUp() throws Exception {
        Assume.assumeTrue(new File("/usr/bin/git").canExecute());
        repo = tmp.newFolder("repo");
        // -b main fixes the initial branch name, which the later checkout of main relies on
        // whatever the user's git default is.
        git(repo, "init", "-q", "-b", "main");
        git(repo, "config", "user.name", "Ann");
        git(repo, "config", "user.email", "ann@example.com");

        AppConfig.setInstanceDir(tmp.getRoot());
        File configFile = new File(tmp.getRoot(), "config.xml");
        FileUtils.copyURLToFile(getClass().getResource("/config.xml"), configFile);
        RootConfig rootConfig = new RootConfig();
        rootConfig.load(configFile);
        RepositoryType repository = RepositoryType.Factory.newInstance();
        repository.setName("gittest");
        GitRepType gitRep = repository.addNewGit();
        gitRep.setLocation(repo.getAbsolutePath());
        // The factory turns the hand-built repository entry into the configuration the context
        // needs. The entry's location is the working repository's absolute path.
        context = new GitContext(new RepositoryConfigFactoryImpl(rootConfig, null).createRepositoryConfig(repository, null));
    }

    private String git(File dir, String... args) throws Exception {
        // Unlike the per-repository helpers, this one takes the directory to run in. That lets the
        // clone run from the temporary root while other commands run in the working tree.
        List<String> cmd = new ArrayList<String>(Arrays.asList("git"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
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
    public void readsManifestsAndGivesMergesOnePathSetPerParent() throws Exception {
        write("a.txt", "a\n");
        git(repo, "add", "a.txt");
        git(repo, "commit", "-q", "-m", "first");
        git(repo, "checkout", "-q", "-b", "topic");
        write("b.txt", "b\n");
        git(repo, "add", "b.txt");
        git(repo, "commit", "-q", "-m", "on topic");
        String topic = git(repo, "rev-parse", "HEAD").trim();
        git(repo, "checkout", "-q", "main");
        String main = git(repo, "rev-parse", "HEAD").trim();
        git(repo, "merge", "-q", "--no-ff", "-m", "merged", "topic");
        String merge = git(repo, "rev-parse", "HEAD").trim();
        // --mirror makes a bare copy carrying every branch ref, so both main and topic exist at
        // the context's repository location.
        git(tmp.getRoot(), "clone", "-q", "--mirror", repo.getAbsolutePath(), context.getRepoLocation().getAbsolutePath());

        // The merge's tree holds a.txt and b.txt, hence two entries. Each value is the blob hash
        // that rev-parse prints for commit:path, as the next assertion compares.
        Map<Path, String> manifest = context.getManifestContentHashesForChangeset(merge);
        assertEquals(2, manifest.size());
        assertEquals(git(repo, "rev-parse", merge + ":b.txt").trim(), manifest.get(new Path("b.txt")));
        // main and topic both came over with the mirror, giving two branches.
        assertEquals(2, context.getBranchesInRepo().size());

        // the merge differs from main by b.txt and not at all from topic, so git gives one path set
        GitCommitDetails details = new GitCommitDetails("main", merge);
        // Parents are added first parent first, the order git records for a merge made on main.
        details.addParentCommit(main);
        details.addParentCommit(topic);
        // Only b.txt is given as a changed path. addEmptyPathSets must supply a set for each
        // parent that lacks one, so afterwards main's set holds b.txt and topic's set exists but
        // is empty.
        details.addPath(new GitChangePath("b.txt"));
        context.addEmptyPathSets(details);
        assertTrue(details.hasAllPathSets());
        assertEquals(1, details.getChangedPaths(main).size());
        assertTrue(details.getChangedPaths(topic).isEmpty());
    }
}

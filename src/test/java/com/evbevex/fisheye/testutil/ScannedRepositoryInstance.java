package com.evbevex.fisheye.testutil;

import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.RepositoryConfigFactory;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.impl.DefaultLicenseEnforcer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A JUnit rule giving a test a fresh instance folder, the real Spring context (loaded as
 * FisheyeContextLoader does) and a repository made in a temp folder with the real git/hg, configured
 * in config.xml as "testrep", started and scanned.
 * <p>
 * Git (default, renames="rename") or Mercurial, see {@link #hg()}. Commits, a minute apart, by
 * "alice" and "bob": "first" (alice adds README.txt, src/Hello.java); "second" (bob edits
 * Hello.java), tagged "v1.0" (hg adds a tag commit); "change feature.txt" (alice, on branch
 * "feature"); "rename readme" (bob moves README.txt to README.md on "master" / "default").
 * <p>
 * The licence check stays in force: with no licence RootConfig runs no repository, so the rule
 * starts the repository the way DefaultRepositoryManager.runRepository does once the check has
 * passed (a RepositoryConfig from the "configFactory" bean, then RepositoryHandle.run), with a
 * committer limit of {@link #COMMITTER_LIMIT}, and waits until the initial scan and indexing are
 * complete. {@link #restart()} closes everything and reopens it over the same instance folder;
 * {@link #commit} adds a commit and {@link #rescan()} scans again.
 * <pre>
 * &#64;Rule public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();
 * ... fe.getHandle(), fe.getBean("eventPublisher"), fe.restart() ...
 * </pre>
 */
public class ScannedRepositoryInstance extends CrucibleTestInstance {

    /** The repository's name in config.xml. */
    public static final String REPOSITORY_NAME = "testrep";
    /** The committer limit the started repository runs under. */
    public static final int COMMITTER_LIMIT = 10;
    private static final long SCAN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(90);

    private boolean hg;
    private RepositoryMaker maker;
    private File repositoryDir;
    private RepositoryHandle handle;
    private long commitSeconds = System.currentTimeMillis() / 1000 - 86400;

    /** Makes a Mercurial repository in place of the Git repository. */
    public ScannedRepositoryInstance hg() {
        this.hg = true;
        return this;
    }

    /** Makes the repository with the given maker (Subversion, CVS, Perforce) in place of the Git repository. */
    public ScannedRepositoryInstance repository(RepositoryMaker maker) {
        this.maker = maker;
        return this;
    }

    /** Makes a source repository of another kind and says how config.xml names it. */
    public interface RepositoryMaker {
        /** Makes the repository in the given folder and returns its element in config.xml, e.g. {@code <svn url="..."/>}. */
        String make(File dir) throws Exception;

        /** Elements that follow the repositories in config.xml (tool settings such as p4-config). */
        default String settings() {
            return "";
        }
    }

    @Override
    protected void before() throws Throwable {
        // the JVM fixes its temp folder at its first temp file: one that outlives the instance, whose
        // tmp folder RootConfig.start makes java.io.tmpdir
        new File(System.getProperty("java.io.tmpdir")).mkdirs();
        File.createTempFile("fecru", null).delete();
        super.before();
    }

    /** Stops the repository and closes the context, then loads both again over the same instance folder. */
    public void restart() throws Exception {
        close();
        open();
    }

    /** Adds a commit writing {@code content} to {@code file} (as {@code author}) to the source repository. */
    public void commit(String author, String file, String content) throws IOException {
        File target = new File(repositoryDir, file);
        FileUtils.writeStringToFile(target, content, "UTF-8");
        run(hg ? "hg" : "git", "add", file);
        commitAs(author, "change " + file);
    }

    /** Queues an incremental scan and waits until it has been processed. */
    public void rescan() throws Exception {
        waitForScan();
    }

    public RepositoryHandle getHandle() {
        return handle;
    }

    public Object getBean(String name) {
        return bean(name);
    }

    public File getRepositoryDir() {
        return repositoryDir;
    }

    /** The control of the database the instance currently runs on. */
    public DBControl getDatabaseControl() {
        return ((DBControlFactory) getBean("dbControlFactory")).getCurrentControl();
    }

    /** Stores a review row in state "Review" with the given name straight into the database. */
    public void insertReview(String name) throws Exception {
        Connection conn = getDatabaseControl().getConnection();
        try {
            PreparedStatement st = conn.prepareStatement("INSERT INTO cru_review (cru_name, cru_state, cru_create_date) VALUES (?, ?, ?)");
            st.setString(1, name);
            st.setString(2, "Review");
            st.setLong(3, System.currentTimeMillis());
            st.executeUpdate();
        } finally {
            getDatabaseControl().closeConnection(conn);
        }
    }

    /** The name of a review in state "Review" read from the database, or null if there is none. */
    public String findReviewName() throws Exception {
        Connection conn = getDatabaseControl().getConnection();
        try {
            PreparedStatement st = conn.prepareStatement("SELECT cru_name FROM cru_review WHERE cru_state = ?");
            st.setString(1, "Review");
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            getDatabaseControl().closeConnection(conn);
        }
    }

    /** Runs a command in the source repository folder and returns its output. */
    public String run(String... command) throws IOException {
        return runAs("alice", command);
    }

    /**
     * Makes the repository and adds it to config.xml on the first start, then loads the context and
     * starts and scans the repository.
     */
    @Override
    public ScannedRepositoryInstance open() throws Exception {
        if (repositoryDir == null) {
            repositoryDir = getTemporaryFolder().newFolder("repo");
            String element = maker != null ? maker.make(repositoryDir) : null;
            if (maker == null) {
                makeRepository();
            }
            String repository = "<repository name=\"" + REPOSITORY_NAME + "\" enabled=\"true\">"
                    + (element != null ? element : hg ? "<hg location=\"" + repositoryDir.getAbsolutePath() + "\"/>"
                          : "<git location=\"" + repositoryDir.getAbsolutePath() + "\" renames=\"rename\"/>")
                    + "</repository>";
            withConfig(repository + "\n" + (maker != null ? maker.settings() : ""));
        }
        openContext();
        RootConfig rootConfig = AppConfig.getsConfig();

        // behind the licence check: what DefaultRepositoryManager.runRepository does once the run permit is granted
        handle = rootConfig.getRepositoryManager().getRepository(REPOSITORY_NAME);
        RepositoryType definition = rootConfig.getConfig().getRepositoryArray(0);
        RepositoryConfigFactory factory = (RepositoryConfigFactory) bean("configFactory");
        RepositoryConfig config = factory.createRepositoryConfig(definition, new DefaultLicenseEnforcer(COMMITTER_LIMIT));
        if (config.getConfigException() != null) {
            throw config.getConfigException();
        }
        if (!handle.run(config)) {
            throw new IllegalStateException("repository did not start: " + handle.getStatus());
        }
        waitForScan();
        return this;
    }

    @Override
    public void close() {
        handle = null;
        super.close();
    }

    private void waitForScan() throws Exception {
        long deadline = System.currentTimeMillis() + SCAN_TIMEOUT_MS;
        while (!handle.getStatus().isInitialIndexingComplete() || handle.getStatus().isRefreshing()) {
            if (handle.getStatus().getEngineHasError()) {
                throw new IllegalStateException("scan failed: " + handle.getStatus().getEngineError());
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("scan not complete: " + handle.getStatus());
            }
            Thread.sleep(100);
        }
        // requests run in order, so this returns once everything queued before it has run
        handle.oneOffScan(true);
    }

    private void makeRepository() throws IOException {
        if (hg) {
            run("hg", "init", ".");
        } else {
            run("git", "init", "-q", "-b", "master", ".");
        }
        FileUtils.writeStringToFile(new File(repositoryDir, "README.txt"), "read me\n", "UTF-8");
        FileUtils.writeStringToFile(new File(repositoryDir, "src/Hello.java"), "class Hello {\n}\n", "UTF-8");
        run(hg ? "hg" : "git", "add", "README.txt", "src/Hello.java");
        commitAs("alice", "first");
        FileUtils.writeStringToFile(new File(repositoryDir, "src/Hello.java"),
                "class Hello {\n    void hi() {\n    }\n}\n", "UTF-8");
        commitAs("bob", "second");
        if (hg) {
            runAs("bob", "hg", "tag", "-d", nextDate() + " 0", "v1.0");
            run("hg", "branch", "-q", "feature");
            commit("alice", "feature.txt", "a feature\n");
            run("hg", "update", "-q", "default");
            run("hg", "rename", "README.txt", "README.md");
        } else {
            run("git", "tag", "v1.0");
            run("git", "checkout", "-q", "-b", "feature");
            commit("alice", "feature.txt", "a feature\n");
            run("git", "checkout", "-q", "master");
            run("git", "mv", "README.txt", "README.md");
        }
        commitAs("bob", "rename readme");
    }

    /** Commits all changes of tracked files, a minute after the previous commit. */
    private void commitAs(String author, String message) throws IOException {
        if (hg) {
            runAs(author, "hg", "commit", "-d", nextDate() + " 0", "-m", message);
        } else {
            String date = "@" + nextDate() + " +0000";
            runAs(author, "env", "GIT_AUTHOR_DATE=" + date, "GIT_COMMITTER_DATE=" + date, "git", "commit", "-q", "-a", "-m", message);
        }
    }

    private long nextDate() {
        commitSeconds += 60;
        return commitSeconds;
    }

    private String runAs(String author, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(repositoryDir).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        env.put("GIT_AUTHOR_NAME", author);
        env.put("GIT_AUTHOR_EMAIL", author + "@example.com");
        env.put("GIT_COMMITTER_NAME", author);
        env.put("GIT_COMMITTER_EMAIL", author + "@example.com");
        env.put("HGUSER", author + " <" + author + "@example.com>");
        env.put("HGPLAIN", "1");
        Process process = builder.start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(Arrays.toString(command) + " failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return output;
    }
}

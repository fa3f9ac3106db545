package com.atlassian.fisheye.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.atlassian.fisheye.pipeline.ChangeSetEntry;
import com.atlassian.fisheye.pipeline.ChangeSetPipeline;
import com.atlassian.fisheye.pipeline.PhaseProcessor;
import com.atlassian.fisheye.pipeline.PipelinePhase;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.RepositoryConfigFactoryImpl;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.crossrepo.BranchIndexer;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.DefaultLicenseEnforcer;
import com.evbevex.fisheye.svn.SvnChangeSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Subversion scan of a repository made with svnadmin: the engine reads the log into
 * changesets and file revisions, and the infill phase hands them to the changeset pipeline.
 */
public class Svn2ScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<ChangeSetEntry> queued = new ArrayList<ChangeSetEntry>();

    @Test
    public void scanStoresChangesetsAndQueuesThem() throws Exception {
        File repo = new File(tmp.getRoot(), "repo");
        run("svnadmin", "create", "--compatible-version", "1.8", repo.getPath());
        String url = repo.toURI().toString().replaceFirst("^file:/+", "file:///").replaceFirst("/$", "");
        File a1 = tmp.newFile("a1");
        FileUtils.writeStringToFile(a1, "one\ntwo\n", "UTF-8");
        run("svnmucc", "-U", url, "--username", "alice", "-m", "Add a", "mkdir", "trunk", "put", a1.getPath(), "trunk/a.txt");
        FileUtils.writeStringToFile(a1, "one\nTWO\nthree\n", "UTF-8");
        run("svnmucc", "-U", url, "--username", "bob", "-m", "Edit a", "put", a1.getPath(), "trunk/a.txt");

        // the JVM fixes its temp folder at its first temp file: one that outlives this test's
        // instance, whose tmp folder RootConfig.start makes java.io.tmpdir
        new File(System.getProperty("java.io.tmpdir")).mkdirs();
        File.createTempFile("svnscan", null).delete();
        AppConfig.setInstanceDir(tmp.getRoot());
        File configFile = new File(tmp.getRoot(), "config.xml");
        FileUtils.copyURLToFile(getClass().getResource("/config.xml"), configFile);
        RootConfig rootConfig = new RootConfig();
        rootConfig.load(configFile);
        rootConfig.start();
        RepositoryType repository = RepositoryType.Factory.newInstance();
        repository.setName("svnscan");
        SvnRepType svn = repository.addNewSvn();
        svn.setUrl(url);
        svn.setPath("trunk");
        RepositoryConfig config = new RepositoryConfigFactoryImpl(rootConfig, null).createRepositoryConfig(repository,
                new DefaultLicenseEnforcer(5));

        CrossRepLuceneIndex crossRep = new CrossRepLuceneIndex(tmp.newFolder("crossrep"));
        IndexingContext context = new IndexingContext(crossRep, new QueueingPipeline(), null, false, null, null, new BranchIndexer(crossRep));
        Svn2RepositoryEngine engine = (Svn2RepositoryEngine) config.createRepositoryEngine(null, context);
        engine.start();
        try {
            engine.slurp();
            Svn2Cache cache = engine.getRevisionCache();
            SvnChangeSet first = cache.getChangeSet("1");
            assertEquals("alice", first.getAuthor());
            assertEquals("Add a", first.getComment());
            SvnChangeSet second = cache.getChangeSet("2");
            assertEquals("bob", second.getAuthor());
            assertNotNull(cache.findFileRevision(new Path("a.txt"), "2"));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            cache.getBinaryRevision(new RevInfoKey(new Path("a.txt"), "2"), content);
            assertEquals("one\nTWO\nthree\n", content.toString("UTF-8"));
            assertEquals(1, queued.size());
            assertEquals("1", queued.get(0).getFromID());
            assertEquals("2", queued.get(0).getToID());
        } finally {
            engine.forceClose();
        }
    }

    /** Keeps what the infill phase queues for the later indexing phases. */
    private class QueueingPipeline implements ChangeSetPipeline {
        public void registerPhaseProcessor(PipelinePhase phase, PhaseProcessor processor, int workers) {
        }

        public void startup(RepositoryManager repositoryManager) {
        }

        public void shutdown() {
        }

        public boolean isStarted() {
            return true;
        }

        public boolean isPaused() {
            return false;
        }

        public void pause() {
        }

        public void resume() {
        }

        public void put(ChangeSetEntry entry) {
            queued.add(entry);
        }

        public Map<PipelinePhase, AtomicInteger> getQueueDepths() {
            return null;
        }

        public void dumpPipelineState() {
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8");
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}

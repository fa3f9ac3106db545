/*
 * Runs P4Client against a four-changelist Perforce depot that P4TestDepot builds in a temporary
 * folder, and checks what each read returns. setUp builds the depot, loads config.xml, points
 * P4Exec at the depot's p4 executable and only then creates the client, so every test starts from
 * the same depot and settings. The scan test reads changelists 1 to 4 with their paths, sizes,
 * diff counts, fixes and branch sources. The other tests stream file contents, read the job and
 * the branch spec, and run the connection test against the depot folder and against a folder that
 * does not exist.
 */
package com.evbevex.fisheye.perforce.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.utils.process.Watchdog;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryConfigFactoryImpl;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.perforce.P4BranchMapping;
import com.evbevex.fisheye.perforce.P4BranchSpec;
import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.perforce.P4ScmConfig;
import com.evbevex.fisheye.perforce.P4TestDepot;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.Throttle;

import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scanning a Perforce depot through the p4 command line: the program's P4Client and
 * its output processors run against the p4 stand-in (stubs/p4/p4), which keeps a {@link P4TestDepot}:
 * an add, an edit fixing a job, a delete, a branch and a branch spec. The admin connection
 * test answers for that depot and fails for a server with no depot folder.
 */
public class P4ClientScanTest {

    /**
     * A new folder for each test holds the depot, the files submitted into it and the copied
     * config.xml, so no test sees another test's changes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are set in order by setUp: rootConfig first, because repositoryConfig(File) builds
     * from it, and the client last.
     */
    private P4Client client;
    private RootConfig rootConfig;
    private RepositoryConfig repositoryConfig;

    @Before
    public void setUp() throws Exception {
        // The edited a.txt turns "two" into "TWO" and appends "four", which gives changelist 2 the
        // added and removed line counts checked below.
        P4TestDepot depot = new P4TestDepot(tmp.getRoot(), "one\nTWO\nthree\nfour\n");

        // the repository as config.xml defines it, its server naming the stand-in's depot folder
        AppConfig.setInstanceDir(tmp.getRoot());
        File config = new File(tmp.getRoot(), "config.xml");
        // The resource is copied to a real file because RootConfig.load takes a File.
        FileUtils.copyURLToFile(getClass().getResource("/config.xml"), config);
        rootConfig = new RootConfig();
        rootConfig.load(config);
        // This is set statically before the client exists, so the p4 commands run by the client
        // and by the connection test use the depot's executable.
        P4Exec.setupExecutable(depot.getP4().getPath());
        repositoryConfig = repositoryConfig(depot.getDepot());
        // The status name matches the repository name "p4test" that repositoryConfig(File) sets.
        client = new P4Client(new P4RepositoryInfo(repositoryConfig), new Throttle(), new RepositoryStatus("p4test"));
    }

    @Test
    public void scansChangelistsWithTheirFilesDiffsBranchesAndFixes() throws Exception {
        long latest = client.getLatestRevision();
        // Only the four stub-submit calls make changelists, and the branch spec, label, job and
        // fix commands add none, so the latest is 4.
        assertEquals(4, latest);

        Long2ObjectSortedMap<P4ChangeList> changeLists = client.getChangeLists(1, 0, latest, true, true, new DiffTextCache("p4test", false));
        // The keys come back in ascending order, one for each changelist.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), new ArrayList<Long>(changeLists.keySet()));

        P4ChangeList first = changeLists.get(1L);
        assertEquals("First change", first.getComment());
        assertEquals("[//depot/main/a.txt#1 add, //depot/main/b.txt#1 add]", first.getChangePaths().toString());
        // The text "one\ntwo\nthree\n" is 3+1+3+1+5+1 = 14 bytes.
        assertEquals(14, first.getChangePath("//depot/main/a.txt").getFileSize());
        assertEquals("text", first.getChangePath("//depot/main/a.txt").getFileType());

        P4ChangeList edit = changeLists.get(2L);
        P4ChangePath a2 = edit.getChangePath("//depot/main/a.txt");
        assertEquals("edit", a2.getAction());
        // Diffing one/two/three against one/TWO/three/four removes "two" and adds "TWO" and
        // "four", so there are 2 added lines and 1 removed.
        assertEquals(2, a2.getNumAdded());
        assertEquals(1, a2.getNumRemoved());
        assertEquals(1, edit.getFixes().size());
        assertEquals("job000001", edit.getFixes().get(0).getJobName());
        assertEquals(2, edit.getFixes().get(0).getChangeId());

        assertEquals("delete", changeLists.get(3L).getChangePath("//depot/main/b.txt").getAction());
        // A delete carries no integration source, unlike the branch in changelist 4.
        assertNull(changeLists.get(3L).getChangePath("//depot/main/b.txt").getSourceFileSpec());

        P4ChangePath branched = changeLists.get(4L).getChangePath("//depot/rel/a.txt");
        assertEquals("branch", branched.getAction());
        assertEquals("branch", branched.getIntegrationAction());
        // The branch takes a.txt from no earlier integration up to #2, the revision made by
        // changelist 2.
        assertEquals(new P4FileSpec("//depot/main/a.txt", "#none", "#2"), branched.getSourceFileSpec());
    }

    @Test
    public void streamingContentFailsWhenARevisionOfAFullBatchCannotBePrinted() throws Exception {
        // 101 revisions of a.txt make one full print batch; the depot has only #1 and #2
        Set<P4FileSpec> specs = new HashSet<P4FileSpec>();
        // Revisions run from 1 through getMaxPrint() + 1 inclusive, so every revision after #2
        // names one the depot does not have.
        for (int rev = 1; rev <= client.getMaxPrint() + 1; rev++) {
            specs.add(new P4FileSpec("//depot/main/a.txt", rev));
        }
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // The visitor copies each printed stream into one buffer. Because visit declares no
            // checked exception, an IOException is wrapped.
            client.streamMultipleContent(specs, new P4Visitor.ProcessOutputVisitor() {
                public void visit(Watchdog watchdog, InputStream is, String encoding) {
                    try {
                        IOHelper.copyStream(is, printed);
                        IOHelper.close(is);
                    } catch (IOException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
            // This is reached only if streaming returned without a P4ClientException.
            fail("streaming revisions the depot does not have succeeded");
        } catch (P4ClientException expected) {
        }
    }

    @Test
    public void readsFixedJobsAndBranchSpecs() throws Exception {
        P4Job job = client.getJob("job000001");
        assertEquals("job000001", job.getName());
        assertEquals("Crash on start", job.getDescription());
        // P4TestDepot creates the job with status open, and the test expects the fix on changelist
        // 2 to leave it closed.
        assertEquals("closed", job.getField("Status"));

        // An update time keyed by "rel" shows that the client lists the branch spec made by
        // P4TestDepot.
        assertNotNull(client.getBranchUpdateTimes().get("rel"));
        P4BranchSpec rel = client.getBranchSpec("rel");
        List<P4BranchMapping> mappings = rel.getMappings();
        assertEquals(1, mappings.size());
        assertEquals("//depot/main/...", mappings.get(0).getFrom());
        assertEquals("//depot/rel/...", mappings.get(0).getTo());
    }

    @Test
    public void connectionTestAnswersForTheDepotAndFailsWithoutOne() throws Exception {
        ((P4ScmConfig) repositoryConfig.getScmConfig()).testConnection(repositoryConfig);
        // This folder is never created, so the connection test has no depot to answer for and must
        // throw ConfigException.
        RepositoryConfig missing = repositoryConfig(new File(tmp.getRoot(), "missing"));
        try {
            ((P4ScmConfig) missing.getScmConfig()).testConnection(missing);
            fail("a server with no depot passed the connection test");
        } catch (ConfigException expected) {
        }
    }

    /** The repository as config.xml defines it, its server naming the stand-in's depot folder. */
    private RepositoryConfig repositoryConfig(File depotFolder) throws Exception {
        // The entry is named "p4test" and its path covers the whole depot, so both //depot/main
        // and //depot/rel are in range.
        RepositoryType repository = RepositoryType.Factory.newInstance();
        repository.setName("p4test");
        P4RepType perforce = repository.addNewPerforce();
        perforce.setServer(depotFolder.getPath());
        perforce.setPath("//depot/...");
        // The second argument is null here, whereas CommitterLimitTest passes a
        // DefaultLicenseEnforcer in that position.
        return new RepositoryConfigFactoryImpl(rootConfig, null).createRepositoryConfig(repository, null);
    }
}

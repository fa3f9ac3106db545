package com.evbevex.fisheye.perforce.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.RepositoryConfigFactoryImpl;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.perforce.P4BranchMapping;
import com.evbevex.fisheye.perforce.P4BranchSpec;
import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.Throttle;

import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scanning a Perforce depot through the p4 command line (J3-82, J2-72): the program's P4Client and
 * its output processors run against the p4 stand-in (stubs/p4/p4), which keeps a small depot built
 * here: an add, an edit fixing a job, a delete, a branch and a branch spec.
 */
public class P4ClientScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File p4;
    private File depot;
    private P4Client client;

    @Before
    public void setUp() throws Exception {
        File dir = new File("").getAbsoluteFile();
        while (!new File(dir, "stubs/p4/p4").isFile()) {
            dir = dir.getParentFile();
        }
        p4 = new File(dir, "stubs/p4/p4");
        depot = tmp.newFolder("depot");

        File a1 = write("a1", "one\ntwo\nthree\n");
        File a2 = write("a2", "one\nTWO\nthree\nfour\n");
        File b1 = write("b1", "bee\n");
        p4(null, "stub-submit", "-d", "First change", "add", "//depot/main/a.txt", a1.getPath(), "add", "//depot/main/b.txt", b1.getPath());
        p4(null, "stub-submit", "-d", "Edit a", "edit", "//depot/main/a.txt", a2.getPath());
        p4(null, "stub-submit", "-d", "Delete b", "delete", "//depot/main/b.txt");
        p4(null, "stub-submit", "-d", "Branch a", "branch", "//depot/main/a.txt", "//depot/rel/a.txt");
        p4("Job: job000001\nStatus: open\nDescription:\n\tCrash on start\n", "job", "-i");
        p4(null, "fix", "-c", "2", "job000001");
        p4("Branch: rel\nView:\n\t//depot/main/... //depot/rel/...\n", "branch", "-i");

        // the repository as config.xml defines it, its server naming the stand-in's depot folder
        AppConfig.setInstanceDir(tmp.getRoot());
        File config = new File(tmp.getRoot(), "config.xml");
        FileUtils.copyURLToFile(getClass().getResource("/config.xml"), config);
        RootConfig rootConfig = new RootConfig();
        rootConfig.load(config);
        P4Exec.setupExecutable(p4.getPath());
        RepositoryType repository = RepositoryType.Factory.newInstance();
        repository.setName("p4test");
        P4RepType perforce = repository.addNewPerforce();
        perforce.setServer(depot.getPath());
        perforce.setPath("//depot/...");
        RepositoryConfig repositoryConfig = new RepositoryConfigFactoryImpl(rootConfig, null).createRepositoryConfig(repository, null);
        client = new P4Client(new P4RepositoryInfo(repositoryConfig), new Throttle(), new RepositoryStatus("p4test"));
    }

    @Test
    public void scansChangelistsWithTheirFilesDiffsBranchesAndFixes() throws Exception {
        long latest = client.getLatestRevision();
        assertEquals(4, latest);

        Long2ObjectSortedMap<P4ChangeList> changeLists = client.getChangeLists(1, 0, latest, true, true, new DiffTextCache("p4test", false));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), new ArrayList<Long>(changeLists.keySet()));

        P4ChangeList first = changeLists.get(1L);
        assertEquals("First change", first.getComment());
        assertEquals("[//depot/main/a.txt#1 add, //depot/main/b.txt#1 add]", first.getChangePaths().toString());
        assertEquals(14, first.getChangePath("//depot/main/a.txt").getFileSize());
        assertEquals("text", first.getChangePath("//depot/main/a.txt").getFileType());

        P4ChangeList edit = changeLists.get(2L);
        P4ChangePath a2 = edit.getChangePath("//depot/main/a.txt");
        assertEquals("edit", a2.getAction());
        assertEquals(2, a2.getNumAdded());
        assertEquals(1, a2.getNumRemoved());
        assertEquals(1, edit.getFixes().size());
        assertEquals("job000001", edit.getFixes().get(0).getJobName());
        assertEquals(2, edit.getFixes().get(0).getChangeId());

        assertEquals("delete", changeLists.get(3L).getChangePath("//depot/main/b.txt").getAction());
        assertNull(changeLists.get(3L).getChangePath("//depot/main/b.txt").getSourceFileSpec());

        P4ChangePath branched = changeLists.get(4L).getChangePath("//depot/rel/a.txt");
        assertEquals("branch", branched.getAction());
        assertEquals("branch", branched.getIntegrationAction());
        assertEquals(new P4FileSpec("//depot/main/a.txt", "#none", "#2"), branched.getSourceFileSpec());
    }

    @Test
    public void readsFixedJobsAndBranchSpecs() throws Exception {
        P4Job job = client.getJob("job000001");
        assertEquals("job000001", job.getName());
        assertEquals("Crash on start", job.getDescription());
        assertEquals("closed", job.getField("Status"));

        assertNotNull(client.getBranchUpdateTimes().get("rel"));
        P4BranchSpec rel = client.getBranchSpec("rel");
        List<P4BranchMapping> mappings = rel.getMappings();
        assertEquals(1, mappings.size());
        assertEquals("//depot/main/...", mappings.get(0).getFrom());
        assertEquals("//depot/rel/...", mappings.get(0).getTo());
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    /** Runs the stand-in on the depot, as the test's own tool for building it. */
    private void p4(String input, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(p4.getPath(), "-p", depot.getPath() + ":1666", "-u", "bob"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes("UTF-8"));
        }
        process.getOutputStream().close();
        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        assertEquals(output, 0, process.waitFor());
    }
}

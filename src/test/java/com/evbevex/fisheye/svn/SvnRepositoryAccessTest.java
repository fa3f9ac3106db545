package com.evbevex.fisheye.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.atlassian.fisheye.svn.Svn2Utils;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryConfigFactoryImpl;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.MD5;
import com.evbevex.fisheye.util.Throttle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.Revision;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A real Subversion repository made with svnadmin: the admin connection test (J2-71) and the log
 * reading a Subversion scan starts from (J3-81), through the program's throttled client.
 */
public class SvnRepositoryAccessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;
    private RootConfig rootConfig;

    @Before
    public void setUp() throws Exception {
        File repo = new File(tmp.getRoot(), "repo");
        run("svnadmin", "create", "--compatible-version", "1.8", repo.getPath());
        url = repo.toURI().toString().replaceFirst("^file:/+", "file:///").replaceFirst("/$", "");
        File a1 = tmp.newFile("a1");
        FileUtils.writeStringToFile(a1, "one\ntwo\n", "UTF-8");
        run("svnmucc", "-U", url, "--username", "alice", "-m", "Add a", "mkdir", "trunk", "put", a1.getPath(), "trunk/a.txt");
        run("svnmucc", "-U", url, "--username", "bob", "-m", "Branch", "mkdir", "branches", "cp", "1", "trunk", "branches/b1");

        AppConfig.setInstanceDir(tmp.getRoot());
        File config = new File(tmp.getRoot(), "config.xml");
        FileUtils.copyURLToFile(getClass().getResource("/config.xml"), config);
        rootConfig = new RootConfig();
        rootConfig.load(config);
    }

    @Test
    public void connectionTestHonoursTheAccessProperty() throws Exception {
        testConnection(null);

        run("svnmucc", "-U", url, "-m", "deny", "propset", "fisheye.access", "deny", "");
        try {
            testConnection(null);
            fail("access was denied by the repository");
        } catch (ConfigException expected) {
        }

        run("svnmucc", "-U", url, "-m", "key", "propset", "fisheye.access", "md5:" + MD5.hash("s3cret"), "");
        testConnection("s3cret");
        try {
            testConnection("other");
            fail("a wrong access key was accepted");
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void readsTheLogOfNewRevisions() throws Exception {
        Throttle throttle = new Throttle();
        SvnClientFactory factory = new SvnClientFactory("svntest", throttle, url,
                new SvnPasswordSupplier(null, null, new RepositoryStatus("svntest")), 60000, null);
        SvnThrottledClient client = factory.createClient();
        final List<SvnLogMessage> messages = new ArrayList<SvnLogMessage>();
        try {
            client.logMessages(url, Revision.HEAD, Svn2Utils.createRevisionRange(Revision.getInstance(1), Revision.getInstance(2)),
                    false, true, false, null, 0, new LogMessageCallback() {
                        public void singleMessage(Set<ChangePath> changedPaths, long revision, Map<String, byte[]> revprops, boolean hasChildren) {
                            messages.add(new SvnLogMessage(changedPaths, revision, revprops));
                        }
                    });
        } finally {
            client.dispose();
        }

        assertEquals(2, messages.size());
        SvnLogMessage first = messages.get(0);
        assertEquals(1, first.getRevisionNumber());
        assertEquals("alice", first.getAuthor());
        assertEquals("Add a", first.getMessage());
        assertEquals(2, first.getNumChangePaths());
        SvnLogMessage second = messages.get(1);
        assertEquals("bob", second.getAuthor());
        for (SvnChangePath changePath : second.getChangePaths()) {
            if (changePath.getPath().equals("/branches/b1")) {
                assertEquals(ChangePath.Action.add, changePath.getAction());
                assertEquals("/trunk", changePath.getCopySrcPath());
                assertEquals(1, changePath.getCopySrcRevision());
            } else {
                assertEquals("/branches", changePath.getPath());
                assertNull(changePath.getCopySrcPath());
            }
        }
    }

    private void testConnection(String accessKey) throws Exception {
        RepositoryConfig config = repositoryConfig(accessKey);
        ((SvnScmConfig) config.getScmConfig()).testConnection(config);
    }

    private RepositoryConfig repositoryConfig(String accessKey) throws Exception {
        RepositoryType repository = RepositoryType.Factory.newInstance();
        repository.setName("svntest");
        SvnRepType svn = repository.addNewSvn();
        svn.setUrl(url);
        if (accessKey != null) {
            svn.setAccess(accessKey);
        }
        return new RepositoryConfigFactoryImpl(rootConfig, null).createRepositoryConfig(repository, null);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8");
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}

package com.evbevex.fisheye.svn;

import static org.junit.Assert.fail;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryConfigFactoryImpl;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.util.MD5;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin connection test against a Subversion repository made with svnadmin: the
 * repository's fisheye.access property allows, denies, or asks for the configured access key; a
 * URL with no repository behind it fails the test.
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

        AppConfig.setInstanceDir(tmp.getRoot());
        File config = new File(tmp.getRoot(), "config.xml");
        FileUtils.copyURLToFile(getClass().getResource("/config.xml"), config);
        rootConfig = new RootConfig();
        rootConfig.load(config);
    }

    @Test
    public void connectionTestHonoursTheAccessProperty() throws Exception {
        testConnection(null);

        run("svnmucc", "-U", url, "-m", "deny", "propset", "fisheye.access", "deny", "trunk");
        try {
            testConnection(null);
            fail("access was denied by the repository");
        } catch (ConfigException expected) {
        }

        run("svnmucc", "-U", url, "-m", "key", "propset", "fisheye.access", "md5:" + MD5.hash("s3cret"), "trunk");
        testConnection("s3cret");
        try {
            testConnection("other");
            fail("a wrong access key was accepted");
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void connectionTestFailsForAUrlWithNoRepository() throws Exception {
        url = new File(tmp.getRoot(), "missing").toURI().toString().replaceFirst("^file:/+", "file:///");
        try {
            testConnection(null);
            fail("a URL with no repository passed the connection test");
        } catch (ConfigException expected) {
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
        svn.setPath("trunk");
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

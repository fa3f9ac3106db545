/*
 * Runs ManagedRepositoryServiceHelper against real bare git repositories under a temporary root.
 * The RepositoryAdminService is a proxy that stores each created or updated repository's
 * configuration element in the configured map and reads it back from there. Setup is skipped
 * through Assume when /usr/bin/git is not executable. The create method first makes the repository
 * on disk, either as an empty bare repository or as a mirror clone of its parent, and only then
 * registers it. Tests then check the configured map and the fork's git remotes to follow
 * reparenting.
 */
package com.atlassian.fisheye.repomgmt.service;

import com.atlassian.fisheye.repomgmt.Configuration;
import com.atlassian.fisheye.repomgmt.utils.ManagedRepositoryUtils;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.impl.AdminSpiUtil;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.evbevex.fisheye.config1.RepositoryType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Registers and reparents managed git repositories, made by a real git, through a repository
 * admin service that keeps the configuration elements in memory.
 */
public class ManagedRepositoryServiceHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The configuration element of each repository, as the admin service stores it. */
    private final Map<String, RepositoryType> configured = new TreeMap<String, RepositoryType>();
    /**
     * Hands the helper the temporary managed root and the git binary name, which is resolved on
     * the PATH.
     */
    private Configuration config;
    private ManagedRepositoryServiceHelper helper;

    @Before
    public void setUp() throws Exception {
        // Assume marks the tests as skipped rather than failed when git is absent.
        Assume.assumeTrue(new File("/usr/bin/git").canExecute());
        final File root = tmp.newFolder("managed");
        config = new Configuration() {
            public File getRepositoriesRoot() {
                return root;
            }

            public String getGitBinary() {
                return "git";
            }
        };
        // The proxy treats create and update alike, converting the data and storing it under its
        // name. getRepositoryData and getRepositories convert stored elements back into data
        // objects, with getRepositories building a new set on each call. Every other method
        // returns null.
        RepositoryAdminService service = (RepositoryAdminService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RepositoryAdminService.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("create") || name.equals("update")) {
                            RepositoryData data = (RepositoryData) args[0];
                            configured.put(data.getName(), AdminSpiUtil.toRepositoryType(data));
                        } else if (name.equals("getRepositoryData")) {
                            return AdminSpiUtil.toRepositoryData(configured.get(args[0]));
                        } else if (name.equals("getRepositories")) {
                            Set<RepositoryData> all = new HashSet<RepositoryData>();
                            for (RepositoryType type : configured.values()) {
                                all.add(AdminSpiUtil.toRepositoryData(type));
                            }
                            return all;
                        }
                        return null;
                    }
                });
        // The helper gets the in-memory service, null in its second slot, and the temporary
        // configuration.
        helper = new ManagedRepositoryServiceHelper(service, null, config);
    }

    private String git(File dir, String... args) throws Exception {
        // Runs git in the given directory with stderr merged into stdout. All output is read
        // before waiting, and the exit status must be 0, with the command list in the failure
        // message.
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

    private File create(String name, String parent) throws Exception {
        // The repository directory comes from the same utility the helper uses, so the paths
        // asserted below line up.
        File dir = ManagedRepositoryUtils.getRepositoryRoot(config, name);
        if (parent == null) {
            git(tmp.getRoot(), "init", "-q", "--bare", dir.getAbsolutePath());
        } else {
            // A fork starts as a mirror clone of its parent's directory.
            git(tmp.getRoot(), "clone", "-q", "--mirror", ManagedRepositoryUtils.getRepositoryRoot(config, parent).getAbsolutePath(), dir.getAbsolutePath());
        }
        // The description is "the " followed by the name, and the parent is passed through
        // unchanged, which may be null.
        helper.registerRepository(name, "the " + name, parent);
        return dir;
    }

    @Test
    public void forksKeepTheirParentAndFollowAReparent() throws Exception {
        create("base", null);
        File other = create("other", null);
        File fork = create("fork", "base");

        // Registering with a parent must store the fork as managed, with parent base and the fork
        // directory as its git location.
        RepositoryType forkConfig = configured.get("fork");
        assertTrue(forkConfig.getManaged());
        assertEquals("base", forkConfig.getParent());
        assertEquals(fork.getAbsolutePath(), forkConfig.getGit().getLocation());

        // Reparenting from base to other must move the fork's parent to other, keep it managed and
        // point its origin remote at other's directory.
        helper.reparent("base", "other");
        assertEquals("other", configured.get("fork").getParent());
        assertTrue(configured.get("fork").getManaged());
        assertEquals(other.getAbsolutePath(), git(fork, "config", "remote.origin.url").trim());

        // Reparenting to null must unset the parent and leave the fork with no remotes, so git
        // remote prints nothing.
        helper.reparent("other", null);
        assertTrue(!configured.get("fork").isSetParent());
        assertEquals("", git(fork, "remote").trim());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aParentThatIsNotGitIsRefused() throws Exception {
        // An Subversion repository is placed straight into the map, bypassing the helper. Naming
        // it as a parent must raise IllegalArgumentException.
        configured.put("svn", AdminSpiUtil.toRepositoryType(new SvnRepositoryData("svn", "file:///x")));
        helper.registerRepository("fork", null, "svn");
    }
}

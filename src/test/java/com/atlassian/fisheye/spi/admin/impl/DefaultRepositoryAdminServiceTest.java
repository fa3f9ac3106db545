package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.DefaultUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.PolledUpdateOptions;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.config.RepositoryConfigFactory;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.impl.DefaultLicenseEnforcer;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A Git repository added through the repository admin service of the running program's context
 * is written to the configuration; starting it meets the licence check, and behind the check it
 * runs and scans its commit.
 */
public class DefaultRepositoryAdminServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CrucibleTestInstance instance;
    private TxTemplate txTemplate;

    @Before
    public void setUp() throws Exception {
        instance = new CrucibleTestInstance(tmp.newFolder("inst")).open();
        txTemplate = instance.bean(TxTemplate.class);
        txTemplate.pushEffectivePrincipal(Principal.SuperUser.INSTANCE, null);
    }

    @After
    public void tearDown() {
        txTemplate.popEffectivePrincipal();
        instance.close();
    }

    @Test
    public void addedRepositoryScans() throws Exception {
        File repo = tmp.newFolder("repo");
        git(repo, "init", "-q", "-b", "master", ".");
        FileUtils.writeStringToFile(new File(repo, "Hello.java"), "class Hello {\n}\n", "UTF-8");
        git(repo, "add", "Hello.java");
        git(repo, "-c", "user.name=alice", "-c", "user.email=alice@example.com", "commit", "-q", "-m", "first");

        RepositoryAdminService service = (RepositoryAdminService) instance.bean("repositoryAdminService");
        GitRepositoryData data = new GitRepositoryData("added", repo.getAbsolutePath());
        data.setEnabled(true);
        service.create(data);
        assertTrue(service.exists("added"));
        // the default config's repository defaults (polled every minute), changed
        DefaultRepositoryOptions defaults = service.getDefaultOptions();
        defaults.setUpdateOptions(new DefaultUpdateOptions(defaults.getUpdateOptions().getCvsUpdateOptions(), new PolledUpdateOptions("5 minutes")));
        service.setDefaultOptions(defaults);
        assertEquals("5 minutes", ((PolledUpdateOptions) service.getEffectiveOptions("added").getUpdateOptions()).getPollInterval());
        try {
            service.start("added");
            fail("without a licence no repository may run");
        } catch (RepositoryConfigException expected) {
            assertTrue(expected.getCause().getMessage(), expected.getCause().getMessage().contains("license"));
        }

        // behind the licence check: what DefaultRepositoryManager.runRepository does once the run permit is granted
        RepositoryHandle handle = AppConfig.getsConfig().getRepositoryManager().getRepository("added");
        RepositoryType definition = AppConfig.getsConfig().getRepositoryType(0);
        RepositoryConfig config = ((RepositoryConfigFactory) instance.bean("configFactory"))
                .createRepositoryConfig(definition, new DefaultLicenseEnforcer(10));
        assertTrue(handle.run(config));
        long deadline = System.currentTimeMillis() + 60000;
        while (!handle.getStatus().isInitialIndexingComplete() && System.currentTimeMillis() < deadline) {
            assertTrue(String.valueOf(handle.getStatus().getEngineError()), !handle.getStatus().getEngineHasError());
            Thread.sleep(100);
        }
        Disposer.pushThreadInstance();
        try {
            List<String> comments = new ArrayList<String>();
            for (ChangeSet changeSet : handle.acquireEngine().getRevisionCache().findRecentChangeSets(new RecentChangesParams2())) {
                comments.add(changeSet.getComment().trim());
            }
            assertEquals("[first]", comments.toString());
        } finally {
            Disposer.popThreadInstance();
        }
    }

    private static void git(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        assertEquals(0, process.waitFor());
    }
}

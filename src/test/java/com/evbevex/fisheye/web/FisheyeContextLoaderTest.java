/*
 * Builds the web application's Spring context from the same three XML files, in the same order,
 * that FisheyeContextLoader uses. The instance folder is a fresh temporary copy. The test then
 * checks that every bean the code looks up by name or type through SpringContext can be found.
 * setUp loads and starts the configuration before the context refreshes, and tearDown shuts the
 * configuration down before closing the context.
 */
package com.evbevex.fisheye.web;

import com.atlassian.activeobjects.spi.Backup;
import com.atlassian.crucible.migration.BackupManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.template.TemplateManager;
import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.plugin.DelegatingFisheyePluginManager;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;

import java.io.File;

import net.sf.ehcache.CacheManager;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Refreshes the web application's context files, in the order FisheyeContextLoader loads
 * them, over a fresh instance folder, and looks up the beans the code fetches by name.
 */
public class FisheyeContextLoaderTest {

    /**
     * Gives each test its own empty folder, so instance data does not carry over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GenericXmlApplicationContext context;

    @Before
    public void setUp() throws Exception {
        File home = CrucibleTestInstance.findProjectDir("src/main/home");
        File instanceDir = tmp.newFolder("inst");
        // Only config.xml is copied. The configuration file then points at the copy, so anything
        // written to it lands in the temporary folder, not in src/main/home.
        FileUtils.copyFile(new File(home, "config.xml"), new File(instanceDir, "config.xml"));
        // The application home stays the source tree, so content and templates come from there.
        AppConfig.setAppHome(home);
        AppConfig.setInstanceDir(instanceDir);
        AppConfig.setConfigurationFile(new File(instanceDir, "config.xml"));
        RootConfig rootConfig = AppConfig.getsConfig();
        rootConfig.load(AppConfig.getConfigurationFile());
        // The configuration is loaded first and then started, and both happen before the context
        // refreshes.
        rootConfig.start();

        File content = CrucibleTestInstance.findProjectDir("src/main/home/content");
        context = new GenericXmlApplicationContext();
        // the web application context gives the current request to the actions that ask for it
        WebApplicationContextUtils.registerWebApplicationScopes(context.getDefaultListableBeanFactory());
        // A bean defined in a later file replaces one of the same name in an earlier file, so this
        // order must match the loader's order.
        context.load("file:" + new File(content, FisheyeContextLoader.APP_CONTEXT_XML).getAbsolutePath(),
                "file:" + new File(content, FisheyeContextLoader.PROFILING_CONTEXT_XML).getAbsolutePath(),
                "file:" + new File(content, FisheyeContextLoader.PRODUCTION_APP_CONTEXT_XML).getAbsolutePath());
        // Refreshing creates the singleton beans; if any bean fails, setUp fails and no test runs.
        context.refresh();
    }

    @After
    public void tearDown() {
        // The context is null when setUp failed before creating it, so there is nothing to shut
        // down.
        if (context != null) {
            // as the server's shutdown: the database is closed too, else a later context in this JVM
            // finds it open with the caches that this context's cache manager shuts down
            AppConfig.getsConfig().fullShutdown();
            context.close();
        }
    }

    @Test
    public void beansLookedUpByNameAreInTheContext() {
        // Nothing else here registers SpringContext, so this relies on the refresh having set it
        // up.
        assertTrue(SpringContext.isSetup());
        assertTrue(SpringContext.getComponent("quartzManager") instanceof QuartzManager);
        assertTrue(SpringContext.getComponent("eventPublisher") instanceof EventPublisher);
        assertTrue(SpringContext.getComponent("dbControlFactory") instanceof DBControlFactory);
        assertTrue(SpringContext.getComponent("templateManager") instanceof TemplateManager);
        assertTrue(SpringContext.getComponent("crucibleUserManager") instanceof CrucibleUserManager);
        assertTrue(SpringContext.getComponent("changesetCommentManager") instanceof ChangesetCommentManager);
        assertTrue(SpringContext.getComponent("upgradeManager") instanceof UpgradeManager);
        assertTrue(SpringContext.getComponent("backupManager") instanceof BackupManager);
        // This lookup also takes the expected type, so a bean of another class under that name
        // would not pass.
        assertNotNull(SpringContext.getComponent(Backup.class, "backup"));
        assertNotNull(SpringContext.getComponent(AuthenticationController.class, "salAuthenticationController"));
        assertTrue(SpringContext.getComponent("feCacheManager") instanceof CacheManager);
        // This bean is found by class, not by name.
        assertNotNull(SpringContext.getComponentByClass(DelegatingFisheyePluginManager.class));
    }
}

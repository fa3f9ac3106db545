package com.atlassian.fecru.upgrade;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The upgrade manager as the program starts it finds the pre-upgrade checks and config upgrades on
 * the class path: it refuses to start with a ClearCase or a managed repository unless told to, and
 * converts managed repositories into standard ones in config.xml (the repository cache upgrade
 * chain is tested in RepositoryUpgradeTest).
 */
public class DefaultUpgradeManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static RootConfig config(String repositories) throws Exception {
        // the default config.xml of the application home, with the given repositories
        String defaults = IOUtils.toString(DefaultUpgradeManagerTest.class.getResourceAsStream("/config.xml"), "UTF-8");
        RootConfig rootConfig = new RootConfig();
        rootConfig.load(ConfigDocument.Factory.parse(defaults.replace("</config>", repositories + "</config>")));
        return rootConfig;
    }

    @Test
    public void preUpgradeCheckRefusesClearCaseRepositoriesUnlessDisabled() throws Exception {
        UpgradeManager manager = new DefaultUpgradeManager();
        assertTrue(manager.preUpgradeCheck(config("<repository name=\"git\" enabled=\"true\"><git location=\"/tmp\"/></repository>")));
        RootConfig withClearCase = config("<repository name=\"cc\" enabled=\"true\"><clearcase view-location=\"/tmp\"/></repository>");
        assertFalse(manager.preUpgradeCheck(withClearCase));
        System.setProperty("fisheye.clearcase.disable", "true");
        try {
            assertTrue(manager.preUpgradeCheck(withClearCase));
        } finally {
            System.clearProperty("fisheye.clearcase.disable");
        }
    }

    @Test
    public void managedRepositoriesAreConvertedWhenForced() throws Exception {
        File file = tmp.newFile("config.xml");
        FileUtils.writeStringToFile(file, IOUtils.toString(DefaultUpgradeManagerTest.class.getResourceAsStream("/config.xml"), "UTF-8")
                .replace("</config>", "<repository name=\"m\" enabled=\"true\" managed=\"true\"><git location=\"/tmp/m\"/></repository></config>"), "UTF-8");
        AppConfig.setInstanceDir(tmp.getRoot());
        AppConfig.setConfigurationFile(file);
        RootConfig rootConfig = new RootConfig();
        rootConfig.load(file);
        UpgradeManager manager = new DefaultUpgradeManager();
        assertFalse(manager.preUpgradeCheck(rootConfig));
        System.setProperty("fisheye.managed.repos.convert", "true");
        try {
            assertTrue(manager.preUpgradeCheck(rootConfig));
        } finally {
            System.clearProperty("fisheye.managed.repos.convert");
        }
        manager.upgradeRootConfig(rootConfig);
        String saved = FileUtils.readFileToString(file, "UTF-8");
        assertTrue(saved, saved.contains("name=\"m\"") && !saved.contains("managed="));
    }
}

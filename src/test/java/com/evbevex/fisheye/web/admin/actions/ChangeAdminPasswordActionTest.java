/*
 * Checks the admin password action against a private copy of the shipped configuration, held in
 * the static AppConfig state that both the action and the test read. setUp finds the source home,
 * copies its config.xml into a fresh temporary instance directory, and points AppConfig at the
 * home, that directory and the copy before loading it. Each test therefore starts from the shipped
 * settings, and saves go to the copy. submit drives the action the way the web framework would: it
 * validates first and executes only when no errors were recorded.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The setup page sets the first admin password; after that the current password must be given.
 */
public class ChangeAdminPasswordActionTest {

    /**
     * The rule makes the folder before each test and deletes it afterwards, so every test gets its
     * own instance directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File home = findHome();
        File instanceDir = tmp.newFolder("inst");
        // Copying the file means the saved admin hash lands in the temporary folder and
        // src/main/home is left unchanged.
        FileUtils.copyFile(new File(home, "config.xml"), new File(instanceDir, "config.xml"));
        AppConfig.setAppHome(home);
        AppConfig.setInstanceDir(instanceDir);
        AppConfig.setConfigurationFile(new File(instanceDir, "config.xml"));
        // Loading reads the file set on the line above, so the three setters must run before it.
        AppConfig.getsConfig().load(AppConfig.getConfigurationFile());
    }

    @Test
    public void setupSetsThePasswordThenTheCurrentOneIsRequired() throws Exception {
        RootConfig config = AppConfig.getsConfig();
        // The shipped configuration has not done the initial setup, which is why a first submit
        // with no current password is accepted.
        assertFalse(config.getAdminConfig().haveDoneInitialSetup());

        assertEquals("success", submit(null, "first1"));
        assertTrue(config.getAdminConfig().haveDoneInitialSetup());
        assertTrue(config.getAdminConfig().verifyAdminPassword("first1"));
        // Checks that the hash reached the file on disk, not only the in-memory configuration.
        assertTrue(FileUtils.readFileToString(AppConfig.getConfigurationFile(), "UTF-8").contains("admin-hash="));

        // Once setup is done, a missing or wrong current password fails validation, so submit
        // returns "input" and the password stays "first1".
        assertEquals("input", submit(null, "second2"));
        assertEquals("input", submit("wrong", "second2"));
        assertEquals("success", submit("first1", "second2"));
        assertTrue(config.getAdminConfig().verifyAdminPassword("second2"));
    }

    private static File findHome() {
        // Walks from the working directory up to the file system root, where getParentFile returns
        // null, and stops at the nearest ancestor that holds src/main/home. For example, from
        // /w/proj/mod it tries /w/proj/mod/src/main/home and then /w/proj/src/main/home.
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "src/main/home").isDirectory()) {
                return new File(dir, "src/main/home");
            }
        }
        throw new IllegalStateException("src/main/home not found above " + System.getProperty("user.dir"));
    }

    /**
     * The same value goes into both new-password fields, so a confirmation mismatch is never what
     * makes a call return "input".
     */
    private static String submit(String current, String newPassword) throws Exception {
        ChangeAdminPasswordAction action = new ChangeAdminPasswordAction();
        action.setPassword(current);
        action.setNewpassword(newPassword);
        action.setNewpasswordconfirm(newPassword);
        action.validate();
        return action.hasErrors() ? "input" : action.execute();
    }
}

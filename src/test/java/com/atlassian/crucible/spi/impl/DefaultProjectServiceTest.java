/*
 * Opens a fresh test instance per test with one ordinary user, and calls the project service only
 * through the impersonation service under a test plugin id. Creating a project as that user must
 * fail with NotPermittedException. The same project data then succeeds inside a privileged action,
 * which also lists all projects. Deleting the default project CR is refused even when privileged.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.crucible.spi.services.ProjectService;
import com.evbevex.crucible.CrucibleTestInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The project service of the running program's context, called by a plugin through the
 * impersonation service: a user may not create projects, a privileged action may, and the
 * default project made at start cannot be deleted.
 */
public class DefaultProjectServiceTest {
    private static final PluginId PLUGIN = new PluginId("test-plugin");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CrucibleTestInstance instance;
    private ProjectService projects;
    private ImpersonationService impersonation;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own instance folder, so a project created in one test is not seen by
        // the other.
        instance = new CrucibleTestInstance(tmp.newFolder("inst")).open();
        instance.addUser("alice", "alice@example.com");
        projects = (ProjectService) instance.bean("projectService");
        impersonation = (ImpersonationService) instance.bean("impersonationService");
    }

    @After
    public void tearDown() {
        instance.close();
    }

    @Test
    public void privilegedActionCreatesAProject() throws Exception {
        final ProjectData web = ProjectData.ProjectDataBuilder.builder().setProjectKey("WEB").setName("Web site").build();
        try {
            // The user has no admin rights, so create throws and the exception passes out of
            // doAsUser to the catch below.
            impersonation.doAsUser(PLUGIN, "alice", new Operation<Void, RuntimeException>() {
                public Void perform() {
                    projects.create(web);
                    return null;
                }
            });
            fail("a user without admin rights must not create projects");
        } catch (NotPermittedException expected) {
            // refused
        }
        // The first attempt was refused, so the WEB key is still free for this create; the listing
        // is read in the same privileged operation.
        List<String> keys = impersonation.doPrivilegedAction(PLUGIN, new Operation<List<String>, RuntimeException>() {
            public List<String> perform() {
                projects.create(web);
                List<String> keys = new ArrayList<String>();
                for (ProjectData project : projects.getAllProjects()) {
                    keys.add(project.getKey() + " " + project.getName());
                }
                return keys;
            }
        });
        // Each entry is key, space, name; the default project made at start comes first, followed
        // by the new one.
        assertEquals("[CR Default Project, WEB Web site]", keys.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void defaultProjectCannotBeDeleted() {
        impersonation.doPrivilegedAction(PLUGIN, new Operation<Void, RuntimeException>() {
            public Void perform() {
                // CR is the key of the default project; the expected IllegalArgumentException
                // shows that privilege does not lift this rule.
                projects.delete("CR");
                return null;
            }
        });
    }
}

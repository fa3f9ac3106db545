package com.atlassian.fecru.user;

import com.atlassian.fisheye.util.DevMode;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The dev-mode default users (CreateDefaultUsersTask, a Spring bean run at start). With no licence
 * the task stops at its licence check, so the test calls the steps the task runs once the check has
 * passed, on the bean of the real context.
 */
public class CreateDefaultUsersTaskTest {

    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void defaultUsersGroupsAndAdminsBehindTheLicenceCheck() throws Exception {
        CreateDefaultUsersTask task = fe.getContext().getBean(CreateDefaultUsersTask.class);
        UserManager userManager = fe.getContext().getBean(UserManager.class);

        // in dev mode over an empty database the task stops at its check: no licence, no users
        System.setProperty(DevMode.DEV_MODE, "true");
        try {
            call(task, "createUsers");
        } finally {
            System.clearProperty(DevMode.DEV_MODE);
        }
        assertEquals(0, userManager.getActiveUsersCount());

        // an existing active user is skipped; a new one reaches the user manager's own licence check
        TestUsers.create(fe.getContext(), "bob", User.AuthType.BUILTIN, "bob");
        call(task, "addUser", "bob", "Bob Turner", "bob@devteam.example", true);
        try {
            call(task, "addUser", "carl", "Carl Jensen", "carl@devteam.example", false);
            fail("carl was added without a licence");
        } catch (LicensePolicyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("license is missing"));
        }

        // the group is made on first use; an unknown user is left out
        call(task, "addtoGroup", "team-1", "bob");
        call(task, "addtoGroup", "team-1", "carl");
        assertTrue(userManager.builtInGroupExists("team-1"));
        assertEquals(Collections.singletonList("bob"), userManager.getUsersInGroup("team-1"));

        call(task, "addUserToAdmins", "bob");
        assertTrue(AppConfig.getsConfig().getAdminUserManager().isAdminUser("bob"));
    }

    /** Calls the task's private step with the given arguments, as the task's own start-up does. */
    private static void call(CreateDefaultUsersTask task, String name, Object... args) throws Exception {
        for (Method method : CreateDefaultUsersTask.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    method.invoke(task, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}

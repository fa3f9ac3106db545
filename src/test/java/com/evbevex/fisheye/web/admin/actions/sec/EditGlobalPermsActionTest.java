/*
 * Checks that the global permissions action changes the shared configuration only for a system
 * administrator. Called with no effective user, execute still returns "success", but it records an
 * error mentioning "administrator" and allowAnon stays true. The test then adds a built-in user
 * root2 to the admin user manager and pushes it as the effective principal. Under that principal
 * the same kind of change goes through, and the pop in finally restores the caller.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserManager;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The global permissions are changed by a system administrator only; anyone else's change is
 * refused and the stored configuration stays as it was.
 */
public class EditGlobalPermsActionTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void onlyASystemAdministratorChangesThePermissions() throws Exception {
        // The instance starts with anonymous access on, so seeing false at the end proves the
        // change was made.
        assertTrue(AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon());

        EditGlobalPermsAction anonymous = action();
        anonymous.setAllowAnon(false);
        // The refusal does not show in the result. It shows only in the action errors and in the
        // unchanged setting.
        assertEquals("success", anonymous.execute());
        assertTrue(anonymous.getActionErrors().toString(), anonymous.getActionErrors().toString().contains("administrator"));
        assertTrue(AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon());

        // a user made a system administrator in the configuration
        TestUsers.create(fe.getContext(), "root2", User.AuthType.BUILTIN, null);
        // Listing root2 in the admin user manager is what makes the permission check treat this
        // user as a system administrator.
        AppConfig.getsConfig().getAdminUserManager().addUser("root2");
        UserManager users = AppConfig.getsConfig().getUserManager();
        EffectiveUserProvider effectiveUser = (EffectiveUserProvider) fe.getBean("effectiveUserProvider");
        // The trusted login needs no password, and the pushed principal is the caller the action
        // sees.
        effectiveUser.pushEffectivePrincipal(users.createTrustedUserLogin("root2"), users.getUser("root2"));
        try {
            EditGlobalPermsAction admin = action();
            admin.setAllowAnon(false);
            admin.setAllowUserMapping(false);
            assertEquals("success", admin.execute());
            assertFalse(admin.hasErrors());
        } finally {
            // Popping in finally keeps a failed assertion from leaving root2 as the effective user
            // on this thread.
            effectiveUser.popEffectivePrincipal();
        }
        assertFalse(AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon());
        assertFalse(AppConfig.getsConfig().getConfig().getSecurity().getAllowUserMapping());
        // allowCruAnon was never set on the action and is still true after the save.
        assertTrue(AppConfig.getsConfig().getConfig().getSecurity().getAllowCruAnon());
    }

    /**
     * createBean has Spring wire the action's dependencies, as the web framework does for each
     * request.
     */
    private EditGlobalPermsAction action() {
        return fe.getContext().getAutowireCapableBeanFactory().createBean(EditGlobalPermsAction.class);
    }
}

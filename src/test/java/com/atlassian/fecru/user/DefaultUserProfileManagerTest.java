/*
 * Runs DefaultUserProfileManager over two dynamic proxies and no database. The UserDAO proxy knows
 * only alice and records the name of every method called on it except the lookup. The TxTemplate
 * proxy runs each callback straight away. The recorded names show whether a save was an insert or
 * an update.
 */
package com.atlassian.fecru.user;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fisheye.spi.TxTemplate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * A user's own settings: a user without a stored profile sees the defaults, and saving inserts the
 * profile the first time and updates it afterwards.
 */
public class DefaultUserProfileManagerTest {
    /**
     * The only user the fake DAO returns; a created profile is attached to this object, so later
     * reads see it.
     */
    private final User alice = new User("alice");
    private final List<String> daoCalls = new ArrayList<String>();
    private DefaultUserProfileManager manager;

    @Before
    public void setUp() {
        // Lookups return alice or null and are not recorded; any other call is recorded and
        // returns null.
        UserDAO userDAO = (UserDAO) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{UserDAO.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getActiveByUsername"))
                    return "alice".equals(args[0]) ? alice : null;
                daoCalls.add(method.getName());
                // Acts as the database insert by attaching the profile to alice, so that later
                // reads return the stored profile instead of defaults.
                if (method.getName().equals("create"))
                    alice.setUserProfile((UserProfile) args[0]);
                return null;
            }
        });
        TxTemplate txTemplate = (TxTemplate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{TxTemplate.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                // No real transaction: the callback runs inline with a null status and its result
                // is returned.
                return ((TxCallback<?>) args[0]).doInTransaction(null);
            }
        });
        manager = new DefaultUserProfileManager(userDAO, txTemplate);
    }

    @Test
    public void userWithoutStoredProfileGetsDefaults() throws Exception {
        UserProfile profile = manager.getProfile("alice");

        assertSame(alice, profile.getUser());
        // Nothing is stored for alice yet, so the values must equal DEFAULT_PROFILE's.
        assertEquals(UserProfileManager.DEFAULT_PROFILE.getChangesetsPerPage(), profile.getChangesetsPerPage());
        assertEquals(UserProfileManager.DEFAULT_PROFILE.getEmailFormat(), profile.getEmailFormat());
    }

    @Test
    public void savingInsertsFirstThenUpdates() throws Exception {
        UserProfile profile = manager.getProfile("alice");
        profile.setChangesetsPerPage(50);
        manager.setProfile("alice", profile);
        manager.setProfile("alice", manager.getProfile("alice"));

        // Exactly one insert and then one update; the lookups are not recorded, so no other
        // entries can appear.
        assertEquals("[create, update]", daoCalls.toString());
        assertEquals(50, manager.getProfile("alice").getChangesetsPerPage());
    }

    @Test(expected = IllegalStateException.class)
    public void unknownUserHasNoProfile() throws Exception {
        // The DAO returns null for any name other than "alice".
        manager.getProfile("nobody");
    }
}

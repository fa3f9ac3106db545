/*
 * Each test builds a Hibernate session factory over a fresh in-memory HSQL database whose schema
 * is generated from four mapping files. It opens one session with a transaction and gives that
 * session to three DAOs through a CurrentSessionProvider. Tests write through the DAOs, then flush
 * and clear the session before reading, so values come back from the database rather than the
 * session cache. `tearDown` rolls the transaction back and closes the session and factory.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.fisheye.user.LoginCookie;
import com.evbevex.fisheye.user.LoginCookieToken;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Users, their profiles, built-in groups and remember-me cookies stored through the program's own
 * DAOs and mappings, in an in-memory HSQL database.
 */
public class HibernateUserStoreTest {
    private SessionFactory sessionFactory;
    private Session session;
    private UserDAOImpl userDAO;
    private HibernateBuiltinGroupDAO groupDAO;
    private com.atlassian.fecru.user.HibernateLoginCookieDAO cookieDAO;

    @Before
    public void setUp() {
        // Set as a system property before the Configuration is built, since Hibernate reads this
        // setting from system properties rather than from the configuration.
        System.setProperty("hibernate.bytecode.provider", "cglib");
        // The nanoTime suffix in the URL gives each test a database of its own name, so no rows or
        // tables carry over between tests.
        Configuration cfg = new Configuration()
                .setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect")
                .setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbcDriver")
                .setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:users" + System.nanoTime())
                .setProperty("hibernate.connection.username", "sa")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .addResource("com/atlassian/fecru/user/User.hbm.xml")
                .addResource("com/atlassian/fecru/user/UserProfile.hbm.xml")
                .addResource("com/atlassian/fecru/user/BuiltinGroup.hbm.xml")
                .addResource("com/atlassian/fecru/user/LoginCookie.hbm.xml");
        // With hbm2ddl "create", building the factory creates the schema from the mappings.
        sessionFactory = cfg.buildSessionFactory();
        session = sessionFactory.openSession();
        // One transaction spans the whole test and is rolled back in `tearDown`.
        session.beginTransaction();
        // Every DAO call in the test goes through this single session.
        CurrentSessionProvider provider = new CurrentSessionProvider() {
            public Session currentSession() {
                return session;
            }
        };
        userDAO = new UserDAOImpl();
        userDAO.setCurrentSessionProvider(provider);
        groupDAO = new HibernateBuiltinGroupDAO();
        groupDAO.setCurrentSessionProvider(provider);
        cookieDAO = new HibernateLoginCookieDAO();
        cookieDAO.setCurrentSessionProvider(provider);
    }

    @After
    public void tearDown() {
        session.getTransaction().rollback();
        session.close();
        sessionFactory.close();
    }

    private User storeUser(String name, User.AuthType authType, boolean active) {
        User user = new User(name);
        user.setEmail(name + "@example.com");
        user.setAuthType(authType);
        user.setFisheyeEnabled(active);
        userDAO.create(user);
        // Flushing sends the insert, and clearing empties the session cache so later loads hit the
        // database.
        session.flush();
        session.clear();
        return user;
    }

    @Test
    public void storedUserKeepsAuthTypeAndGetsDefaultProfile() {
        storeUser("alice", User.AuthType.LDAP, true);

        // Read back from the database: the auth type and email survive the round trip, and a
        // profile exists although none was set.
        User loaded = userDAO.getActiveByUsername("alice");
        assertEquals(User.AuthType.LDAP, loaded.getAuthType());
        assertEquals("alice@example.com", loaded.getEmail());
        assertNotNull(loaded.getUserProfile());
        assertEquals(UserProfileManager.DEFAULT_PROFILE.getChangesetsPerPage(), loaded.getUserProfile().getChangesetsPerPage());
    }

    @Test
    public void inactiveUserIsNotFoundAsActive() {
        storeUser("bob", User.AuthType.BUILTIN, false);

        // A user stored with fisheyeEnabled false counts as inactive, so only the unfiltered
        // lookup finds it.
        assertNull(userDAO.getActiveByUsername("bob"));
        assertNotNull(userDAO.getByUsername("bob"));
    }

    @Test
    public void builtinGroupMembership() {
        User carol = storeUser("carol", User.AuthType.BUILTIN, true);
        groupDAO.addGroup(new BuiltinGroup("devs"));
        // The session was cleared, so the user is loaded again by name; the `carol` object is
        // detached from this session.
        groupDAO.addUserToGroup("devs", userDAO.getByUsername("carol"));
        session.flush();
        session.clear();

        // Membership is asked with the detached object, so the check can only work from data
        // already written to the database.
        assertTrue(groupDAO.isUserInGroup("devs", carol));
        assertEquals("devs", groupDAO.listGroupNamesForUser(userDAO.getByUsername("carol")).get(0));
        groupDAO.removeUserFromGroup("devs", userDAO.getByUsername("carol"));
        // Flushed so that the removal is in the database before the membership query runs.
        session.flush();
        assertFalse(groupDAO.isUserInGroup("devs", carol));
    }

    @Test
    public void rememberMeCookieMatchesItsEncodedToken() {
        storeUser("dave", User.AuthType.BUILTIN, true);
        User dave = userDAO.getByUsername("dave");
        // `addCookie` returns the stored cookie, whose encoded form is what a browser would carry.
        LoginCookie stored = cookieDAO.addCookie(LoginCookie.createRememberMeCookie(dave, "0123abcd"));
        session.flush();
        session.clear();

        // Decoding the encoded cookie yields the login id and username used to find the stored
        // cookie again.
        LoginCookieToken token = LoginCookieToken.decode(stored.encode());
        LoginCookie found = cookieDAO.findCookie(userDAO.getByUsername("dave"), token.getLoginId());
        assertTrue(found.matches(token, null));
        assertEquals("dave", token.getUsername());
    }
}

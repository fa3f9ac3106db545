package com.evbevex.fisheye.user.ldap;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config1.LdapConfigType;
import com.evbevex.fisheye.user.AuthTok;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * LDAP authentication against an in-memory directory server on the loopback interface.
 */
public class LDAPAuthTest {
    private InMemoryDirectoryServer server;
    private LDAPAuth auth;

    @Before
    public void setUp() throws Exception {
        server = TestDirectory.startWithPerson("alice", "Alice Smith", "Smith", "secret");

        LdapConfigType cfg = LdapConfigType.Factory.newInstance();
        cfg.setUrl("ldap://localhost:" + server.getListenPort());
        cfg.setBaseDn("ou=people,dc=example,dc=com");
        cfg.setFilter("(uid=${USERNAME})");
        cfg.setUidAttr("uid");
        cfg.setEmailAttr("mail");
        cfg.setDisplaynameAttr("cn");
        cfg.setAutoAdd(true);
        auth = new LDAPAuth(cfg, Logger.getLogger(LDAPAuthTest.class));
    }

    @After
    public void tearDown() {
        server.shutDown(true);
    }

    @Test
    public void directoryUserLogsInWithAttributes() throws Exception {
        AuthTok tok = auth.authenticate("alice", "secret", null, null);

        assertEquals("alice", tok.getUsername());
        assertEquals("alice@example.com", tok.getEmail());
        assertEquals("Alice Smith", tok.getDisplayName());
        assertEquals(User.AuthType.LDAP, tok.getAuthType());
    }

    @Test
    public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
        assertNull(auth.authenticate("alice", "wrong", null, null));
        assertNull(auth.authenticate("nobody", "secret", null, null));
        assertNull(auth.recreateAuth("nobody"));
    }

    @Test
    public void permissionFilterEscapesTheUsersDn() {
        String filter = new LDAPAuth.FilterBuilder("(member=${DN})").dn("cn=Smith\\, John,ou=people,dc=example,dc=com").build();
        assertEquals("(member=cn=Smith\\5c, John,ou=people,dc=example,dc=com)", filter);
    }
}

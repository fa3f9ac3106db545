package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.ldap.TestDirectory;
import com.evbevex.fisheye.web.WebTestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The administrator (signed in with the password the initial setup stores) configures LDAP on its
 * admin page against a directory server on the loopback interface, tests a directory user's
 * password on the test page, and the user then logs in at /login; all over HTTP, behind the
 * licence check (see {@link WebTestServer}).
 */
public class LdapLoginTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private InMemoryDirectoryServer directory;
    private WebTestServer web;

    @Before
    public void setUp() throws Exception {
        directory = TestDirectory.startWithPerson("carol", "Carol Directory", "Directory", "carolpw");
        AppConfig.getsConfig().getAdminConfig().updateAdminPassword("s3cret");
        web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9452);
        assertEquals(302, web.post("/admin/login.do", "adminPassword", "s3cret").status);
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        directory.shutDown(true);
    }

    @Test
    public void adminConfiguresLdapAndADirectoryUserLogsIn() throws Exception {
        String form = web.get("/admin/editLDAP-default.do").text();
        assertFalse(form, form.contains("You must be an administrator"));
        String refused = web.post("/admin/editLDAP.do", ldapForm("(uid=carol)")).text();
        assertTrue(refused, refused.contains("ldap.filter: The filter must contain a username variable"));
        assertEquals(302, web.post("/admin/editLDAP.do", ldapForm("(uid=${USERNAME})")).status);
        assertTrue(AppConfig.getsConfig().getConfig().getSecurity().isSetLdap());

        String test = web.post("/admin/authTest.do", "username", "carol", "password", "carolpw").text();
        assertTrue(test, test.contains("DN is uid=carol,ou=people,dc=example,dc=com</li>"));
        assertTrue(test, test.contains("<div class=\"log\"><div>performing search: (uid=carol)"));

        // the directory user's first log in would add them, which the licence check refuses
        assertEquals(200, web.post("/login", "username", "carol", "password", "carolpw").status);
        TestUsers.create(fe.getContext(), "carol", User.AuthType.LDAP, null);
        assertEquals(200, web.post("/login", "username", "carol", "password", "wrongpw").status);
        assertEquals(302, web.post("/login", "username", "carol", "password", "carolpw").status);
    }

    private String[] ldapForm(String filter) {
        return new String[]{"ldap.url", "ldap://127.0.0.1:" + directory.getListenPort(), "ldap.baseDn", "ou=people,dc=example,dc=com",
                "ldap.filter", filter, "ldap.uidAttr", "uid", "ldap.emailAttr", "mail", "ldap.displaynameAttr", "cn",
                "ldap.initialDn", "", "ldap.initialSecret", "", "ldap.positiveCacheTtl", "5 mins", "ldap.serverTimeout", "1m", "ldap.autoAdd", "true"};
    }
}

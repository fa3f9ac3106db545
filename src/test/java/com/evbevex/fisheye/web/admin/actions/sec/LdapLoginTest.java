package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.user.ldap.TestDirectory;
import com.evbevex.fisheye.web.TestServletContainer;
import com.evbevex.fisheye.web.admin.actions.user.EditSysAdminsAction;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A system administrator configures LDAP against a directory server on the loopback interface,
 * tests a directory user's password on the admin's test page, and the user then logs in through
 * LoginServlet (in an embedded container, without the licence filter in front).
 */
public class LdapLoginTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private InMemoryDirectoryServer directory;
    private TestServletContainer container;

    @Before
    public void setUp() throws Exception {
        directory = TestDirectory.startWithPerson("carol", "Carol Directory", "Directory", "carolpw");
        container = new TestServletContainer().addLoginServlet().start();
    }

    @After
    public void tearDown() throws Exception {
        container.stop();
        directory.shutDown(true);
    }

    @Test
    public void sysAdminConfiguresLdapAndADirectoryUserLogsIn() throws Exception {
        TestUsers.create(fe.getContext(), "root1", User.AuthType.BUILTIN, "rootpass");
        EditSysAdminsAction sysAdmins = action(EditSysAdminsAction.class);
        sysAdmins.setAddUser("Add");
        sysAdmins.setAddUsers(new String[]{"root1"});
        assertEquals("success", sysAdmins.execute());
        assertTrue(userManager().hasSysAdminPrivileges("root1"));

        EffectiveUserProvider effectiveUser = (EffectiveUserProvider) fe.getBean("effectiveUserProvider");
        effectiveUser.pushEffectivePrincipal(userManager().createTrustedUserLogin("root1"), userManager().getUser("root1"));
        try {
            LDAPEditAction ldap = action(LDAPEditAction.class);
            ldap.getLdap().setUrl("ldap://127.0.0.1:" + directory.getListenPort());
            ldap.getLdap().setBaseDn("ou=people,dc=example,dc=com");
            ldap.getLdap().setEmailAttr("mail");
            ldap.getLdap().setDisplaynameAttr("cn");
            ldap.validate();
            assertFalse(ldap.getActionErrors() + " " + ldap.getFieldErrors(), ldap.hasErrors());
            assertEquals("success", ldap.execute());
        } finally {
            effectiveUser.popEffectivePrincipal();
        }
        assertTrue(AppConfig.getsConfig().getConfig().getSecurity().isSetLdap());

        AuthTestAction test = action(AuthTestAction.class);
        test.setUsername("carol");
        test.setPassword("carolpw");
        assertEquals("success", test.execute());
        assertTrue(test.getResults().getResults().get(0).isSuccess());
        assertTrue(test.getResults().getResults().toString(), test.getResults().getResults().get(1).getMessage().contains("uid=carol"));

        // the directory user's first log in would add them, which the licence check refuses
        assertEquals(200, post("username=carol&password=carolpw"));
        TestUsers.create(fe.getContext(), "carol", User.AuthType.LDAP, null);
        assertEquals(200, post("username=carol&password=wrongpw"));
        assertEquals(302, post("username=carol&password=carolpw"));
    }

    private <T> T action(Class<T> type) {
        return fe.getContext().getAutowireCapableBeanFactory().createBean(type);
    }

    private static UserManager userManager() {
        return AppConfig.getsConfig().getUserManager();
    }

    private int post(String form) throws IOException {
        return container.post("/login", form).getResponseCode();
    }
}

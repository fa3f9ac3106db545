/*
 * Exercises user administration, log in, profile and password reset against one scanned repository
 * instance shared by the whole class. Because the configuration, database and users persist across
 * tests, each test uses its own user and group names. action() has Spring build each action the
 * way the web framework does. Checks read results back through the configuration's user manager.
 * An embedded container started once per class serves /login through LoginServlet and /profile
 * through ProfileServlet. Hibernate sessions are closed wherever a later read must see changes
 * made elsewhere.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SmtpType;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.mail.SmtpSink;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.TestServletContainer;
import com.evbevex.fisheye.web.login.PasswordResetAction;
import com.evbevex.fisheye.web.login.RequestPasswordResetAction;
import com.evbevex.fisheye.web.profile.actions.EditUserSettingsAction;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The admin's user pages and a user's log in and profile, over the real Spring context: the
 * actions are made and wired by Spring as the web framework makes them, the log in goes through
 * LoginServlet in an embedded container (without the licence filter in front).
 */
public class UserAdministrationTest {

    /**
     * Being a ClassRule, the instance lives for all tests in the class, so state one test creates
     * is visible to the others.
     */
    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static TestServletContainer container;

    @BeforeClass
    public static void startContainer() throws Exception {
        // Starting the container once per class keeps any session between the login and profile
        // requests within one test.
        container = new TestServletContainer().addLoginServlet().addServlet(new ProfileServlet(), "/profile").start();
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        container.stop();
    }

    @Test
    public void addingAUserIsRefusedWithoutALicence() throws Exception {
        UserAddAdminAction add = action(UserAddAdminAction.class);
        add.setUsername("dave");
        add.getUser().setAuthType(User.AuthType.BUILTIN);
        add.setPassword1("davepass");
        add.setPassword2("davepass");
        // Validation passes, so the refusal comes only from execute.
        add.validate();
        assertFalse(add.hasErrors());

        // "input" together with the licence error, and no user named dave, shows that execute
        // stopped before anything was stored.
        assertEquals("input", add.execute());
        assertTrue(add.getActionErrors().toString(), add.getActionErrors().toString().contains("license is missing"));
        assertFalse(userManager().userExists("dave"));
    }

    @Test
    public void adminGroupsUsersAndMapsACommitter() throws Exception {
        TestUsers.create(fe.getContext(), "gina", User.AuthType.BUILTIN, "ginapass");
        TestUsers.create(fe.getContext(), "hugo", User.AuthType.BUILTIN, "hugopass");

        GroupAddAction addGroup = action(GroupAddAction.class);
        addGroup.setGroupname("reviewers");
        addGroup.validate();
        assertEquals("success", addGroup.execute());
        // A fresh action is used for the duplicate. Its validate sees that "reviewers" already
        // exists and puts the error on the groupname field; execute is not reached.
        addGroup = action(GroupAddAction.class);
        addGroup.setGroupname("reviewers");
        addGroup.validate();
        assertTrue(addGroup.getFieldErrors().containsKey("groupname"));

        EditUserGroupsAdminAction join = action(EditUserGroupsAdminAction.class);
        join.setUname("gina");
        // The field is set as the form's Join button would send it.
        join.setJoin("Join");
        join.setAddGroups(new String[]{"reviewers"});
        assertEquals("success", join.execute());
        assertTrue(userManager().isUserInGroup("reviewers", "gina"));
        // hugo was not listed, which shows that only the named users join the group.
        assertFalse(userManager().isUserInGroup("reviewers", "hugo"));

        // the mapping to edit (adding one on the admin page: AdminSettingsPagesTest)
        CommitterUserMappingManager mappings = (CommitterUserMappingManager) fe.getBean("committerUserMappingManager");
        // Maps committer bob in the test repository to gina directly through the manager, giving
        // the edit below something to change.
        mappings.addMapping("gina", ScannedRepositoryInstance.REPOSITORY_NAME, "bob");
        // The old name, repository and committer identify the mapping, and the new ones replace
        // them; here only the user changes, from gina to hugo.
        EditUserMappingAdminAction map = action(EditUserMappingAdminAction.class);
        map.setOldUserName("gina");
        map.setOldRepositoryName(ScannedRepositoryInstance.REPOSITORY_NAME);
        map.setOldCommitterName("bob");
        map.setNewUserName("hugo");
        map.setNewRepositoryName(ScannedRepositoryInstance.REPOSITORY_NAME);
        map.setNewCommitterName("bob");
        assertEquals("success", map.execute());
        assertEquals("hugo", mappings.findByRepositoryAndCommitter(ScannedRepositoryInstance.REPOSITORY_NAME, "bob").getUserName());
    }

    @Test
    public void groupPageAddsAMember() throws Exception {
        TestUsers.create(fe.getContext(), "kate", User.AuthType.BUILTIN, "katepass");
        GroupAddAction addGroup = action(GroupAddAction.class);
        addGroup.setGroupname("testers");
        assertEquals("success", addGroup.execute());

        GroupEditAction edit = action(GroupEditAction.class);
        edit.setAddUsers(new String[]{"kate"}); // bound before the group, as the form's fields are
        edit.setGroup("testers");
        // The field is set as the group page's Add button would send it.
        edit.setAddUser("Add");
        assertEquals("success", edit.execute());
        assertTrue(userManager().isUserInGroup("testers", "kate"));
        assertTrue(edit.getGroupMembers().contains("kate"));
    }

    @Test
    public void userLogsInAndChangesTheirProfile() throws Exception {
        TestUsers.create(fe.getContext(), "ivan", User.AuthType.BUILTIN, "ivanpass");

        // A wrong password gives 200 with the login page again, while the right one gives a 302
        // redirect. The profile post then relies on that logged-in session.
        assertEquals(200, container.post("/login", "username=ivan&password=wrongpass").getResponseCode());
        assertEquals(302, container.post("/login", "username=ivan&password=ivanpass").getResponseCode());

        assertEquals(200, container.post("/profile", "displayName=Ivan+Renamed&email=ivan%40example.com").getResponseCode());
        HibernateUtil.closeSession(); // this thread's session still holds the user as created
        // After the session is closed, this read loads ivan afresh, including the profile
        // servlet's changes.
        User ivan = userManager().getUser("ivan");
        assertEquals("Ivan Renamed", ivan.getDisplayName());
        assertEquals("ivan@example.com", ivan.getEmail());
    }

    /** The reset mail's link mails a new password, and the user logs in with it. */
    @Test
    public void passwordIsResetByMail() throws Exception {
        // judy needs an email address, since the reset request below finds her by it.
        CrucibleTestInstance.addUser(fe.getContext(), "judy", "judy@example.com");
        // The sink takes a port from 9350 to 9359 and is closed when the block ends.
        try (SmtpSink smtp = new SmtpSink(9350, 9359)) {
            // as the SMTP settings page does
            SmtpType settings = SmtpType.Factory.newInstance();
            settings.setHost("127.0.0.1");
            settings.setPort(BigInteger.valueOf(smtp.getPort()));
            // The settings go into the configuration and are also handed to the Mailer, so
            // outgoing mail reaches the sink.
            AppConfig.getsConfig().getConfig().setSmtp(settings);
            fe.getContext().getBean(Mailer.class).reload(settings);

            RequestPasswordResetAction request = action(RequestPasswordResetAction.class);
            // An unknown user is rejected at validate with exactly this one error.
            request.setUsernameOrEmail("nobody");
            request.validate();
            assertEquals("[Could not find user 'nobody']", request.getActionErrors().toString());
            request = action(RequestPasswordResetAction.class);
            request.setUsernameOrEmail("judy@example.com");
            request.validate();
            assertEquals("success", request.execute());
            // poll waits up to 20 seconds for the first mail. The link's & is escaped as &amp; in
            // the mail body, and the code is taken as one run of word characters.
            String mail = smtp.poll(20, TimeUnit.SECONDS).data.toString();
            Matcher code = Pattern.compile("/login/passwordReset.do\\?usernameOrEmail=judy&amp;code=(\\w+)").matcher(mail);
            assertTrue(mail, code.find());

            PasswordResetAction reset = action(PasswordResetAction.class);
            reset.setUsernameOrEmail("judy");
            reset.setCode(code.group(1));
            reset.validate();
            assertEquals("success", reset.execute());
            mail = smtp.poll(20, TimeUnit.SECONDS).data.toString();
            // The second mail carries the new password between "is: <b>" and "</b>".
            Matcher password = Pattern.compile("is: <b>(\\w+)</b>").matcher(mail);
            assertTrue(mail, password.find());
            // This thread's Hibernate session still holds judy from before the reset, so it is
            // closed before the login.
            HibernateUtil.closeSession();
            // A 302 shows that the mailed password now logs judy in.
            assertEquals(302, container.post("/login", "username=judy&password=" + password.group(1)).getResponseCode());
        }
    }

    /**
     * Runs the profile page's update the way the web framework does: the action made by Spring,
     * given the request (with the logged-in user's session) and the submitted fields.
     */
    public static class ProfileServlet extends HttpServlet {
        /**
         * Each post builds a new action and validates it. updateEmail runs only when validation
         * recorded no errors, and "success" maps to 200 while anything else maps to 400.
         */
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            EditUserSettingsAction action = action(EditUserSettingsAction.class);
            action.setServletRequest(req);
            action.setServletResponse(resp);
            action.setDisplayName(req.getParameter("displayName"));
            action.setEmail(req.getParameter("email"));
            action.validate();
            try {
                String result = action.hasErrors() ? "input" : action.updateEmail();
                resp.setStatus("success".equals(result) ? 200 : 400);
            } finally {
                // Closing the session in finally, even after a failure, means the next request on
                // the container's thread starts with a new Hibernate session.
                HibernateUtil.closeSession();
            }
        }
    }

    /**
     * Spring builds and wires the action, as the web framework does.
     */
    private static <T> T action(Class<T> type) {
        return fe.getContext().getAutowireCapableBeanFactory().createBean(type);
    }

    private static UserManager userManager() {
        return AppConfig.getsConfig().getUserManager();
    }
}

/*
 * Drives the administration pages over HTTP against one scanned test instance and one embedded web
 * server, both made once for the class. The class setup stores an admin password, starts the
 * server, shows that an unsigned request is sent to the login page and that a wrong password is
 * refused, then signs in. The server's default visitor keeps its cookies and no test forgets them,
 * so every test reuses that signed-in session. Most tests post a form and then read the instance's
 * config.xml, the shared config object or the returned page to see what was kept. Nothing resets
 * the config between tests, so each assertion has to hold whatever an earlier test saved.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.SmtpSink;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.CustomAuthTest;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.web.WebTestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The administration pages over HTTP, behind the licence check (see {@link WebTestServer}): the
 * administrator signs in with the password the initial setup stores, and the forms are saved into
 * the instance's config.xml.
 */
public class AdminSettingsPagesTest {

    /**
     * A single instance serves every test of the class; its config.xml is the file that
     * savedConfig reads back.
     */
    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    /**
     * Set in startWebAndSignIn; it stays null if that method fails before the constructor returns,
     * which is why stopWeb checks for null.
     */
    private static WebTestServer web;

    @BeforeClass
    public static void startWebAndSignIn() throws Exception {
        // what the initial setup stores
        AppConfig.getsConfig().getAdminConfig().updateAdminPassword("s3cret");
        // The password is written to disk before the server is built; the login posts below are
        // checked against it.
        AppConfig.getsConfig().saveConfig();
        // The web work directory sits inside the instance; the three-argument constructor adds no
        // extra servlets and no front filter, and the server listens on a fixed loopback port.
        web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9242);

        // No session cookie has been sent yet, so the admin page answers with a 302 to the login
        // page rather than the form.
        WebTestServer.Response refused = web.get("/admin/editSmtpConfig-default.do");
        assertEquals(302, refused.status);
        assertTrue(refused.location, refused.location.contains("/admin/login-default.do"));
        // A wrong password gives a page with the message, not a redirect; its cookies go into the
        // same default jar, so the later correct login signs in that session.
        WebTestServer.Response wrong = web.post("/admin/login.do", "adminPassword", "nope");
        assertTrue(wrong.text().contains("Password incorrect"));
        assertEquals(302, web.post("/admin/login.do", "adminPassword", "s3cret").status);
    }

    @AfterClass
    public static void stopWeb() throws Exception {
        if (web != null) {
            web.stop();
        }
    }

    /**
     * Read afresh on each call, so it always reflects the latest save, including saves made by
     * earlier tests.
     */
    private static String savedConfig() throws Exception {
        return FileUtils.readFileToString(new File(fe.getInstanceDir(), "config.xml"), "UTF-8");
    }

    @Test
    public void smtpSettingsAreSavedAndShown() throws Exception {
        // The empty username is posted too; the regex below expects an smtp element with only
        // host, port and debug attributes.
        WebTestServer.Response saved = web.post("/admin/editSmtpConfig.do",
                "smtp.host", "mail.example.com", "smtp.port", "2525", "smtp.username", "", "debug", "true");
        // The save answers 200 with a page rather than a redirect, unlike most other admin forms
        // here.
        assertEquals(200, saved.status);
        String config = savedConfig();
        // The (?s) flag lets .* cross line breaks, so the element may sit anywhere in the
        // multi-line file.
        assertTrue(config, config.matches("(?s).*<smtp host=\"mail.example.com\" port=\"2525\" debug=\"true\"/>.*"));

        String form = web.get("/admin/editSmtpConfig-default.do").text();
        assertTrue(form, form.contains("mail.example.com") && form.contains("<tr><th>debug</th><td>true</td></tr>"));

        // the second time there is nothing left to delete
        for (int i = 0; i < 2; i++) {
            assertEquals(302, web.post("/admin/editSmtpConfig-deleteConfig.do").status);
            assertFalse(savedConfig().contains("<smtp"));
        }
        // Once the settings are deleted, the page shows the empty SMTP fragment with its angle
        // brackets escaped.
        web.pageShowing("/admin/editSmtpConfig-default.do", "<tr><th>smtp</th><td>&lt;xml-fragment/&gt;</td></tr>");
    }

    /** The test mail's log is shown on the page */
    @Test
    public void testMailIsSentAndItsLogShown() throws Exception {
        // The sink is given a range of ports; the port it actually bound is read with getPort and
        // posted as the SMTP port, and try-with-resources closes it.
        try (SmtpSink smtp = new SmtpSink(9450, 9459)) {
            web.post("/admin/editSmtpConfig.do", "smtp.host", "127.0.0.1", "smtp.port", "" + smtp.getPort(), "smtp.username", "", "debug", "false");
            // An empty recipient is refused with a field error before anything is sent.
            assertTrue(web.post("/admin/sendTestEmail.do", "to", "", "subject", "s").text().contains("to: Please enter a recipient address"));
            String page = web.post("/admin/sendTestEmail.do", "to", "eve@example.com", "from", "fe@example.com", "subject", "Hello", "message", "hi").text();
            assertTrue(page, page.contains(">Test mail sent successfully.</div>"));
            // poll waits up to ten seconds for the message to arrive at the sink.
            assertEquals("Hello", smtp.poll(10, TimeUnit.SECONDS).header("Subject"));
        }
    }

    /** The users list; a deleted user is gone from it and refused at log in */
    @Test
    public void usersAreListedAndADeletedUserIsRefused() throws Exception {
        // Both users are made directly through the application context, not through the pages.
        TestUsers.create(fe.getContext(), "kim", User.AuthType.BUILTIN, "kimpass");
        TestUsers.create(fe.getContext(), "lou", User.AuthType.BUILTIN, "loupass");
        web.pageShowing("/admin/users.do", "<tr><td>kim</td>", "<tr><td>lou</td>");
        assertEquals(302, web.post("/admin/deleteUser.do", "uname", "kim").status);
        String list = web.get("/admin/users.do").text();
        assertFalse(list, list.contains("<tr><td>kim</td>"));
        // The deleted user's login answers 200, the login page again, while the remaining user
        // gets a 302 redirect.
        assertEquals(200, web.post("/login", "username", "kim", "password", "kimpass").status);
        assertEquals(302, web.post("/login", "username", "lou", "password", "loupass").status);
    }

    /** A committer mapping is added and shown, and edited to another committer */
    @Test
    public void committerMappingIsAddedAndShown() throws Exception {
        TestUsers.create(fe.getContext(), "max", User.AuthType.BUILTIN, "maxpass");
        // Empty old fields add a new mapping; the later post names the old user, repository and
        // committer to say which mapping it replaces.
        assertEquals(302, web.post("/admin/editUserMapping.do", "oldUserName", "", "oldRepositoryName", "", "oldCommitterName", "",
                "newUserName", "max", "newRepositoryName", "testrep", "newCommitterName", "maxc").status);
        web.pageShowing("/admin/userMappings.do", "<tr class=\"mapping\"><td>max</td><td>testrep</td><td>maxc</td>");
        assertEquals(302, web.post("/admin/editUserMapping.do", "oldUserName", "max", "oldRepositoryName", "testrep", "oldCommitterName", "maxc",
                "newUserName", "max", "newRepositoryName", "testrep", "newCommitterName", "maxim").status);
        String mappings = web.pageShowing("/admin/userMappings.do", "<tr class=\"mapping\"><td>max</td><td>testrep</td><td>maxim</td>");
        // The edit replaces the mapping, so the old committer name no longer appears.
        assertFalse(mappings, mappings.contains("<td>maxc</td>"));
    }

    /** Each login method's page saves its settings; a bad cache time is refused */
    @Test
    public void loginMethodsAreSaved() throws Exception {
        // A cache time that is not an interval comes back as a field error on the page.
        String refused = web.post("/admin/editHostAuth.do", "hostauth.positiveCacheTtl", "soon").text();
        assertTrue(refused, refused.contains("hostauth.positiveCacheTtl: Invalid interval format."));
        // The domain is posted empty; the saved element checked below has no domain attribute.
        assertEquals(302, web.post("/admin/editHostAuth.do", "hostauth.domain", "", "hostauth.requiredGroup", "staff",
                "hostauth.positiveCacheTtl", "10 mins", "hostauth.autoAdd", "true").status);
        assertEquals(302, web.post("/admin/editAjpAuth.do", "ajpAuth.positiveCacheTtl", "2 mins", "ajpAuth.autoAdd", "false").status);
        assertEquals(302, web.post("/admin/editCustomAuth.do", "customAuth.classname", CustomAuthTest.OneUserAuthenticator.class.getName(),
                "customAuth.properties", "password=secret", "customAuth.positiveCacheTtl", "5 mins", "customAuth.autoAdd", "true").status);
        // The response is not checked; the config check below expects the Crowd URL with its
        // colons escaped as in a properties text.
        web.post("/admin/editCrowdAuth-fetchGroups.do", "applicationName", "fe", "applicationPassword", "pw", "crowdUrl", "http://127.0.0.1:9451/crowd/", "crowdAuth.autoAdd", "true");
        String config = savedConfig();
        assertTrue(config, config.contains("<host-auth auto-add=\"true\" positive-cache-ttl=\"10 mins\" required-group=\"staff\"/>"));
        assertTrue(config, config.contains("<ajp auto-add=\"false\" positive-cache-ttl=\"2 mins\"/>"));
        assertTrue(config, config.contains("classname=\"" + CustomAuthTest.OneUserAuthenticator.class.getName() + "\"><properties>password=secret</properties>"));
        assertTrue(config, config.contains("crowd.server.url=http\\://127.0.0.1\\:9451/crowd/"));
        web.post("/admin/deleteHostAuth.do");
        web.post("/admin/deleteCrowdAuth.do");
        // Both deletes remove their elements from the file.
        assertFalse(savedConfig().contains("<host-auth") || savedConfig().contains("<crowd"));
    }

    @Test
    public void adminPasswordIsChangedAndMistakesShown() throws Exception {
        // A wrong current password, a too-short new one and a mismatched confirmation are all
        // posted together; both field errors must appear on one page.
        String refused = web.post("/admin/changeAdminPassword.do", "password", "nope", "newpassword", "ab", "newpasswordconfirm", "cd").text();
        assertTrue(refused, refused.contains("newpassword: Password should have a minimum of 4 chars") && refused.contains("newpasswordconfirm: Passwords are different"));
        // The response is ignored; the check reads the stored admin config instead.
        web.post("/admin/changeAdminPassword.do", "password", "s3cret", "newpassword", "s3cret2", "newpasswordconfirm", "s3cret2");
        assertTrue(AppConfig.getsConfig().getAdminConfig().verifyAdminPassword("s3cret2"));
    }

    @Test
    public void serverSettingsAreSaved() throws Exception {
        // The web context is posted empty and the bind address has only a port.
        WebTestServer.Response saved = web.post("/admin/editServerSettings.do",
                "http.bind", ":9243", "siteUrl", "http://fe.example.com/", "timezone", "Europe/Paris", "webContext", "");
        assertEquals(200, saved.status);
        String config = savedConfig();
        assertTrue(config, config.contains("<http bind=\":9243\"/>"));
        assertTrue(config, config.contains("site-url=\"http://fe.example.com/\""));
        // Either the element form or the attribute form of the timezone is accepted.
        assertTrue(config, config.contains("<timezone>Europe/Paris</timezone>") || config.contains("timezone=\"Europe/Paris\""));
    }

    /** "check for updates now" reads the update document at the configured address */
    @Test
    public void updatesAreCheckedNow() throws Exception {
        // A local JDK HTTP server serves a fixed update document for the check to read.
        HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 13000), 0);
        updates.createContext("/update.xml", exchange -> {
            byte[] document = "<update><version>9.9.0</version><url>http://127.0.0.1/notes</url></update>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, document.length);
            exchange.getResponseBody().write(document);
            exchange.close();
        });
        updates.start();
        // Enabled and pointed at the local server directly on the shared config; nothing here
        // restores these settings afterwards.
        AppConfig.getsConfig().getConfig().getCheckForUpdates().setEnabled(true);
        AppConfig.getsConfig().getConfig().getCheckForUpdates().setUrl("http://127.0.0.1:13000/update.xml");
        try {
            String page = web.post("/admin/editServerSettings-checkNow.do").text();
            assertTrue(page, page.contains("<tr><th>latestUpdate</th><td>9.9.0 http://127.0.0.1/notes</td></tr>") && page.contains("<tr><th>updateAvailable</th><td>true</td></tr>"));
        } finally {
            // Stopped with no delay; the next check then finds nothing listening on that port.
            updates.stop(0);
        }
        String page = web.post("/admin/editServerSettings-checkNow.do").text();
        // With the update server gone, the page shows the connection error instead of a version.
        assertTrue(page, page.contains("<p class=\"error\">Problem communicating with the server: Connection refused</p>"));
    }

    /** Who may see email addresses is set from the security page; a value that is no number is refused */
    @Test
    public void emailVisibilityIsSet() throws Exception {
        // The value 2 comes back selected as the option labelled Hidden.
        assertEquals(302, web.post("/admin/editEmailVisibility.do", "emailVisibility", "2").status);
        web.pageShowing("/admin/security-default.do", "<option value=\"2\" selected>Hidden</option>");
        String refused = web.post("/admin/editEmailVisibility.do", "emailVisibility", "hidden").text();
        // A non-numeric value fails conversion; the quotes in the message are HTML-escaped as
        // &#034;.
        assertTrue(refused, refused.contains("emailVisibility: Invalid field value for field &#034;emailVisibility&#034;."));
    }

    /** The licence page asks for a key and takes none that the licence library refuses. */
    @Test
    public void licencePageRefusesAKeyItCannotRead() throws Exception {
        // With no licence entered, the default page asks for one.
        assertTrue(web.get("/admin/editLicense-default.do").text().contains("You must enter at least one license."));
        String refused = web.post("/admin/editLicense.do", "feLicense", "not a key", "cruLicense", "").text();
        assertTrue(refused, refused.contains("The FishEye license key you have entered is invalid."));
        // The licence element stays in the file, yet no licence is loaded, so the unreadable key
        // was not applied.
        assertTrue(savedConfig().contains("<license"));
        assertEquals(null, AppConfig.getsConfig().getLicense());
    }

    @Test
    public void resourceLimitsAreCheckedAndSaved() throws Exception {
        // Zero initial indexing threads is refused even though the incremental value is valid.
        String refused = web.post("/admin/editResourceLimits.do", "resources.initialIndexThreads.max", "0", "resources.incrementalIndexThreads.max", "2").text();
        assertTrue(refused, refused.contains("The number of threads for initial indexing cannot be less than 1."));
        web.post("/admin/editResourceLimits.do", "resources.initialIndexThreads.max", "3", "resources.incrementalIndexThreads.max", "2");
        String config = savedConfig();
        // The pattern requires the initial-threads element to come before the incremental one.
        assertTrue(config, config.matches("(?s).*<initial-index-threads[^>]*max=\"3\".*<incremental-index-threads[^>]*max=\"2\".*"));
    }

    @Test
    public void gitClientIsCheckedAndSaved() throws Exception {
        String refused = web.post("/admin/editGitConfig.do", "gitConfig.gitExecutable", "/no/such/git").text();
        assertTrue(refused, refused.contains("The file /no/such/git does not exist."));
        web.post("/admin/editGitConfig.do", "gitConfig.gitExecutable", "/usr/bin/git");
        assertTrue(savedConfig().contains("<git-config git-executable=\"/usr/bin/git\"/>"));
    }

    @Test
    public void clearedGitClientIsSaved() throws Exception {
        web.post("/admin/editGitConfig.do", "gitConfig.gitExecutable", "/usr/bin/git");
        // Posting an empty executable removes the git-config element entirely.
        web.post("/admin/editGitConfig.do", "gitConfig.gitExecutable", "");
        assertFalse(savedConfig().contains("<git-config"));
    }

    @Test
    public void svnClientJarIsCheckedAndSaved() throws Exception {
        // Two jars are built in the instance directory; only the second holds the class path the
        // check looks for, and the first holds an unrelated entry. Both entries are left empty.
        File other = new File(fe.getInstanceDir(), "other.jar");
        File javahl = new File(fe.getInstanceDir(), "javahl.jar");
        for (File jar : new File[]{other, javahl}) {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
            out.putNextEntry(new ZipEntry(jar == javahl ? "org/apache/subversion/javahl/ISVNClient.class" : "a.txt"));
            out.close();
        }
        String form = web.get("/admin/editSvnConfig-default.do").text();
        assertTrue(form, form.contains("name=\"svnConfig.jnilib\""));
        String refused = web.post("/admin/editSvnConfig.do", "svnConfig.jar", other.getPath(), "svnConfig.jnilib", "").text();
        // The jar without that class is refused.
        assertTrue(refused, refused.contains("does not appear to be a 1.7 compatible JavaHL jar"));
        web.post("/admin/editSvnConfig.do", "svnConfig.jar", javahl.getPath(), "svnConfig.jnilib", "");
        assertTrue(savedConfig(), savedConfig().contains("<svn-config jar=\"" + javahl.getPath() + "\"/>"));
    }

    @Test
    public void viewcvsMappingsAreAddedAndEdited() throws Exception {
        // The index 0 used below refers to this mapping only while it is the first in the list.
        web.post("/admin/addViewcvsMapping.do", "mapping.viewcvsname", "old", "mapping.rep", "testrep");
        assertTrue(savedConfig().contains("<map rep=\"testrep\" viewcvsname=\"old\"/>"));
        web.post("/admin/editViewcvsMapping.do", "idx", "0", "mapping.viewcvsname", "new", "mapping.rep", "testrep");
        assertTrue(savedConfig().contains("<map rep=\"testrep\" viewcvsname=\"new\"/>"));
        // The edit form loaded by index shows the new name.
        assertTrue(web.get("/admin/editViewcvsMapping-default.do?idx=0").text().contains("new"));
    }

    @Test
    public void systemInfoAndDebugLogging() throws Exception {
        String info = web.get("/admin/systemInfo-default.do").text();
        assertTrue(info, info.contains("<tr><th>fisheyeInst</th><td>" + fe.getInstanceDir().getAbsolutePath() + "</td></tr>"));
        info = web.post("/admin/systemInfo-writeThreadDump.do").text();
        // The message names the dump file under the instance's var/log directory.
        Matcher dump = Pattern.compile("Thread dump written to (" + Pattern.quote(fe.getInstanceDir().getAbsolutePath() + "/var/log/threaddump_") + "\\S+\\.txt)").matcher(info);
        // The dump is deleted afterwards, so this test leaves no dump behind; the support zip test
        // expects exactly one thread dump entry.
        assertTrue(info, dump.find() && new File(dump.group(1)).delete());
        assertTrue(web.post("/admin/systemInfo-forceGC.do").text().contains("<tr><th>usedMemoryPcStr</th>"));
        // the server's start gives the application log the level of the shipped log4j.xml, which
        // the test class path may lack
        Level configured = Logs.APP_LOG.getLevel();
        // Set to INFO before toggling and restored in the finally block.
        Logs.APP_LOG.setLevel(Level.INFO);
        try {
            // The first toggle turns debug mode on and answers with a redirect; the second turns
            // it off.
            assertEquals(302, web.get("/admin/toggleDebugMode.do").status);
            assertTrue(Logs.isDebugMode());
            web.get("/admin/toggleDebugMode.do");
            assertFalse(Logs.isDebugMode());
        } finally {
            Logs.APP_LOG.setLevel(configured);
        }
    }

    /** With profiling on, the action's and the service's timings reach the log. */
    @Test
    public void profilingTimesActionsAndServices() throws Exception {
        // The appender copies the application log into a string the test can search.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logs.APP_LOG.addAppender(appender);
        Level configured = Logs.APP_LOG.getLevel();
        Logs.APP_LOG.setLevel(Level.INFO);
        try {
            // what the launcher does at the start (BaseCommand): the timings go to the application log
            Logs.init();
            // This toggle also switches debug mode on; the finally block toggles it back off.
            web.get("/admin/toggleDebugMode.do?enableProfiling=true");
            // The id none still yields the page with status 200, and the request goes through the
            // service method named in the pattern below.
            assertEquals(200, web.get("/admin/updateJiraServer-default.do?id=none").status);
            // logged once the request's own timer stops
            for (int i = 0; i < 100 && !log.toString().contains("getJiraServer"); i++) {
                Thread.sleep(100);
            }
            // Expects the action's timing line followed directly by an indented line with the
            // service call's timing.
            assertTrue(log.toString(), log.toString().matches("(?s).*ms\\] - com.evbevex.fisheye.web.admin.actions.jira.UpdateJiraServerAction.doDefault\n"
                    + " +\\[\\d+ms\\] - com.atlassian.fisheye.jira.JiraServerServiceImpl.getJiraServer.*"));
        } finally {
            web.get("/admin/toggleDebugMode.do");
            Logs.APP_LOG.removeAppender(appender);
            Logs.APP_LOG.setLevel(configured);
        }
    }

    @Test
    public void supportZipHoldsTheChosenParts() throws Exception {
        // The form offers the thread dump checkbox that is posted below.
        assertTrue(web.get("/admin/supportZip-default.do").text().contains("name=\"includeThreadDumps\""));
        String page = web.post("/admin/supportZip.do", "includeConfig", "true", "includeThreadDumps", "true").text();
        // The page reports the path of the saved zip, and the group captures it.
        Matcher saved = Pattern.compile("Saved the support zip to (\\S+\\.zip)").matcher(page);
        assertTrue(page, saved.find());
        List<String> entries = new ArrayList<String>();
        ZipFile zip = new ZipFile(saved.group(1));
        try {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        } finally {
            zip.close();
        }
        // remove returns true only if config.xml was in the zip; exactly one entry must then
        // remain, and it must be a thread dump from var/log.
        assertTrue(entries.toString(), entries.remove("config.xml") && entries.size() == 1 && entries.get(0).startsWith("var/log/threaddump_"));
    }
}

/*
 * Drives the issue tracker features of the review pages over HTTP against a JiraStub tracker.
 * Before any test runs, the class rule starts a scanned repository instance. The setup method then
 * fills the tracker with project ABC and its users and starts a web server on port 9361 with users
 * alice, bob and carol. It also writes a tracker record into the config, which the upgrader turns
 * into an application link. The tests share this link, the project and the server, and each
 * creates its own issues, reviews and comments. inTx reads and changes model objects through
 * Spring beans inside a transaction.
 */
package com.atlassian.crucible.actions;

import static com.atlassian.crucible.actions.ReviewWebServer.keyParams;
import static com.atlassian.crucible.actions.ReviewWebServer.keyQuery;
import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerImpl;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.applinks.JiraUALUpgrader;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.soap.axis.RemoteWorklog;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.JiraCrucibleMappingType;
import com.evbevex.fisheye.config1.JiraKeyType;
import com.evbevex.fisheye.config1.JiraServerType;
import com.evbevex.fisheye.config1.JiraSubtask;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.stubs.jira.JiraStub;
import com.google.common.collect.Iterables;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The issue tracker calls of the review pages, behind the licence check (see {@link ReviewWebServer}),
 * against the tracker stand-in {@link JiraStub}. The tracker reaches the program the way an old
 * instance brings it: as a jira-server record in config.xml (with login, subtask settings and a
 * mapping of the review project to tracker project ABC) that the upgrader turns into an
 * application link when the links plugin is enabled.
 */
public class IssueTrackerPagesTest {
    /**
     * Started once for the class, around the setup and teardown methods. It provides the Spring
     * context, the instance directory and the scanned repository that every test uses.
     */
    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static JiraStub tracker;
    private static ReviewWebServer web;
    /**
     * Commit id of the parent of master; every review made by createReview is created from it.
     */
    private static String second;
    private static String trackerUrl;
    /**
     * The default project, whose key the config record maps to tracker project ABC.
     */
    private static Project project;

    @BeforeClass
    public static void startTrackerAndWeb() throws Exception {
        tracker = new JiraStub();
        tracker.addProject("ABC", "Alpha");
        // This user is the login the config record uses, so tracker actions made through the link
        // are written under its name.
        tracker.addUser("fecru", "Review Robot", "secret");
        tracker.addUser("dora", "Dora Developer", "pw");
        // start returns the tracker's base URL. It becomes the record's display URL and RPC URL,
        // and expected issue links begin with it.
        trackerUrl = tracker.start();
        // Saved to the config so the admin test can log in at /admin/login.do.
        AppConfig.getsConfig().getAdminConfig().updateAdminPassword("s3cret");
        AppConfig.getsConfig().saveConfig();
        web = new ReviewWebServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9361);
        for (String user : new String[]{"alice", "bob", "carol"}) {
            web.addUser(user);
        }
        // trim drops the newline that ends the command output.
        second = fe.run("git", "rev-parse", "master~1").trim();
        // Read inside a transaction through inTx.
        project = inTx(new TxCallback<Project>() {
            public Project doInTransaction(TransactionStatus status) {
                return fe.getContext().getBean(ProjectManager.class).getDefaultProject();
            }
        });

        // Written the way an older instance stores it. The upgrader turns it into a link and
        // removes the jira-servers element, which configuredTrackerBecomesTheProjectsLinkedServer
        // checks.
        JiraServerType old = AppConfig.getsConfig().getConfig().addNewJiraServers().addNewJiraServer();
        old.setName("Tracker");
        old.setUrl(trackerUrl);
        old.setRpcUrl(trackerUrl);
        old.setAllowUnassigned(true);
        old.setEnableTimeTracking(true);
        UserPassAuthType auth = old.addNewDefaultAuth();
        auth.setUsername("fecru");
        auth.setPassword("secret");
        // Subtask type 5, resolution action 5 and resolution 1. A resolved subtask is expected to
        // show status "5" and resolution "1", and the first test reads resolution 1 back from the
        // link.
        JiraSubtask subtask = old.addNewDefaultJiraSubtask();
        subtask.setSubtaskId(5);
        subtask.setSubtaskResolutionActionId(5);
        subtask.setSubtaskResolutionId(1);
        // Mapping the default project to ABC lets lookups made with a project context find this
        // tracker.
        JiraCrucibleMappingType mapping = old.addNewJiraMappings().addNewCrucibleProject();
        mapping.setProject(project.getProjKey());
        JiraKeyType key = mapping.addNewJiraKey();
        key.setKey("ABC");
        key.setName("Alpha");
        // what the plugin system does once the links plugin is enabled
        fe.getContext().getBean(JiraUALUpgrader.class).onPluginEnable(new PluginEnabledEvent(plugin("com.atlassian.applinks.applinks-plugin")));
    }

    /**
     * web is null when setup failed before the server was created.
     */
    @AfterClass
    public static void stop() throws Exception {
        if (web != null) {
            web.stop();
        }
        tracker.stop();
    }

    /**
     * getOnlyElement fails unless exactly one server is linked to the project. An issue URL is the
     * base URL, then /browse/, then the key, as ABC-7 shows.
     */
    @Test
    public void configuredTrackerBecomesTheProjectsLinkedServer() throws Exception {
        JiraServer server = Iterables.getOnlyElement(fe.getContext().getBean(JiraServerService.class).getLinkedJiraServers(project));
        assertEquals("Tracker", server.getApplicationLink().getName());
        assertEquals(trackerUrl + "/browse/ABC-7", server.getUrlForIssue("ABC-7"));
        assertTrue(server.isAllowUnassigned());
        assertEquals(Long.valueOf(1), server.getSubtaskConfiguration().getSubtaskResolutionId());
        assertFalse(AppConfig.getsConfig().getConfig().isSetJiraServers());
    }

    @Test
    public void issuesAreLookedUpOnTheLinkedTracker() throws Exception {
        String key = tracker.addIssue("ABC", "Crash on save", "dora", null, false);
        JiraIssueService issues = fe.getContext().getBean(JiraIssueService.class);
        // With a project context, the lookup goes through that project's linked tracker.
        QueryContext context = QueryContextImpl.Builder.newInstance(fe.getContext().getBean(JiraServerService.class)).project(project).build();

        JiraIssue issue = issues.getJiraIssueAggregateExceptions(key, context);
        assertEquals("Crash on save", issue.getSummary());
        assertEquals("Open", issue.getStatus().getName());
        assertEquals("Dora Developer", issue.getReporter().getDisplayName());
        assertFalse(issue.isSubTask());
        // An unknown key must throw RemoteJiraException; fail() covers the case where the call
        // returns normally.
        try {
            issues.getJiraIssueAggregateExceptions("ABC-999", context);
            fail();
        } catch (RemoteJiraException e) {
            assertEquals("Couldn't find JIRA issue with key ABC-999", e.getMessage());
        }
    }

    @Test
    public void reviewTimeIsLoggedOnTheReviewsIssue() throws Exception {
        String issue = tracker.addIssue("ABC", "Review the parser", "dora", null, false);
        String review = createReview();
        setReviewIssue(review, issue);

        // A duration the tracker cannot parse is refused, and the quotes around it come back as
        // the HTML entity &#034;.
        String refused = web.postAs("alice", "/cru/updateTimeInJira.do", keyParams(review, "timeToSubmit", "soon")).text();
        assertTrue(refused, refused.contains("\"errorMsg\": \"&#034;soon&#034; can not be submitted"));
        String json = web.postAs("alice", "/cru/updateTimeInJira.do", keyParams(review, "timeToSubmit", "1h 30m", "comment", "read it")).text();
        assertTrue(json, json.contains("\"worked\": true"));
        assertTrue(json, json.contains("\"timeSubmitted\": \"1h 30m\""));
        // A single worklog shows that the refused call logged nothing. Its author is the record's
        // login, not alice, who posted.
        List<RemoteWorklog> worklogs = tracker.getWorklogs(issue);
        assertEquals(1, worklogs.size());
        assertEquals("1h 30m", worklogs.get(0).getTimeSpent());
        assertEquals("read it", worklogs.get(0).getComment());
        assertEquals("fecru", worklogs.get(0).getAuthor());
    }

    @Test
    public void commentSubtaskStatusesAndAssignableUsersAreShown() throws Exception {
        String parent = tracker.addIssue("ABC", "Parent", "dora", null, false);
        String subtask = tracker.addIssue("ABC", "Rename this", "dora", "fecru", true);
        String review = createReview();
        setReviewIssue(review, parent);
        String comment = addComment(review, "Rename this", subtask);

        String statuses = web.getAs("alice", "/cru/commentIssueStatus.do?" + keyQuery(review)).text();
        assertTrue(statuses, statuses.contains("\"worked\": true"));
        // The subtask linked to the comment must be listed with status Open.
        assertTrue(statuses, statuses.contains("=" + subtask + " Open}"));
        String users = web.getAs("alice", "/cru/assignableUsersForSubtask.do?" + keyQuery(review) + "&commentId=" + comment).text();
        // Unassigned is offered under an empty key, alongside the tracker user dora.
        assertTrue(users, users.contains("\"assignableUsers\": \"{=Unassigned, dora=Dora Developer}\""));
        assertTrue(users, users.contains("\"sharedUserBase\": \"false\""));
    }

    @Test
    public void subtasksAreResolvedOneByOneOrAllAtOnce() throws Exception {
        String first = tracker.addIssue("ABC", "Typo", "dora", null, true);
        String secondTask = tracker.addIssue("ABC", "Naming", "dora", null, true);
        String notSubtask = tracker.addIssue("ABC", "Not a subtask", "dora", null, false);
        String review = createReview();
        String comment = addComment(review, "Fix the typo", first);
        addComment(review, "Better name", secondTask);
        String other = addComment(review, "Not mine to resolve", notSubtask);

        // Resolving by comment id acts on the subtask linked to that comment only.
        String one = web.postAs("alice", "/cru/resolveCommentIssue.do", keyParams(review, "commentId", comment)).text();
        assertTrue(one, one.contains("\"status\": \"Resolved\""));
        assertTrue(one, one.contains("\"key\": \"" + first + "\""));
        // the plain issue is no subtask: resolving all leaves it
        String all = web.postAs("alice", "/cru/resolveAllReviewSubtasks.do", keyParams(review)).text();
        // first was already resolved above, so only secondTask is counted.
        assertTrue(all, all.contains("\"resolved\": \"1\""));
        assertTrue(all, all.contains("\"worked\": true"));
        // Status 5 and resolution 1 are the action id and resolution id from the record's subtask
        // settings.
        assertEquals("5", tracker.getIssue(null, secondTask).getStatus());
        assertEquals("1", tracker.getIssue(null, secondTask).getResolution());

        // carol takes no part in alice's review, so she is refused and the plain issue stays
        // unresolved.
        String refused = web.postAs("carol", "/cru/resolveCommentIssue.do", keyParams(review, "commentId", other)).text();
        assertTrue(refused, refused.contains("only review participants can resolve subtasks"));
        assertNull(tracker.getIssue(null, notSubtask).getResolution());
    }

    @Test
    public void subtaskOfAnotherReviewsCommentIsNotResolved() throws Exception {
        String subtask = tracker.addIssue("ABC", "Elsewhere", "dora", null, true);
        String comment = addComment(createReview(), "Fix it elsewhere", subtask);
        String own = createReview();
        // The reviewers parameter takes user ids, so bob's id is looked up by his name.
        String bob = String.valueOf(fe.getContext().getBean(UserDAO.class).getByUsername("bob").getId());
        String added = web.postAs("alice", "/cru/editReviewDetails.do", keyParams(own, "command", "success", "reviewers", bob)).text();
        assertTrue(added, added.contains("\"worked\": true"));

        // bob takes part in his own review only: naming it does not reach the other review's comment
        String json = web.postAs("bob", "/cru/resolveCommentIssue.do", keyParams(own, "commentId", comment)).text();
        // An empty status means nothing was resolved, and the tracker confirms the subtask has no
        // resolution.
        assertTrue(json, json.contains("\"status\": \"\""));
        assertNull(tracker.getIssue(null, subtask).getResolution());
    }

    @Test
    public void adminTestsTheTrackerAndSavesItsSubtaskSettings() throws Exception {
        // The link the upgrader made; the admin pages take its id.
        ApplicationLink link = Iterables.getOnlyElement(fe.getContext().getBean(JiraServerService.class).getJiraServers()).getApplicationLink();
        // A correct password is answered with a redirect, status 302.
        assertEquals(302, web.post("/admin/login.do", "adminPassword", "s3cret").status);

        String test = web.post("/admin/updateJiraServer-testConnection.do", "id", link.getId().get()).text();
        assertTrue(test, test.contains("Test Successful"));
        // a tracker where nothing listens, linked as the upgrader links one
        MutatingApplicationLinkService links = fe.getContext().getBean(MutatingApplicationLinkService.class);
        // The second link points at port 13001 on the local host. The check depends on nothing
        // listening there, so the connection is refused.
        ApplicationLink down = links.addApplicationLink(new ApplicationId("down"), fe.getContext().getBean(TypeAccessor.class).getApplicationType(JiraApplicationType.class),
                ApplicationLinkDetails.builder().name("Down").displayUrl(URI.create("http://127.0.0.1:13001")).rpcUrl(URI.create("http://127.0.0.1:13001")).build());
        ((JiraServerImpl) fe.getContext().getBean(JiraServerService.class).getJiraServer(down.getId())).setUsernameAndPassword("fecru", "secret");
        try {
            test = web.post("/admin/updateJiraServer-testConnection.do", "id", "down").text();
            assertTrue(test, test.contains("<p class=\"error\">Couldn&#039;t send SOAP request to JIRA: Error from http://127.0.0.1:13001") && test.contains("Connection refused"));
        } finally {
            // Deleted in finally, so later getOnlyElement calls over all servers still find
            // exactly one.
            links.deleteApplicationLink(down);
        }
        // Saves the same subtask ids with allowUnassigned set to false; the next assertion reads
        // that flag back from the only server.
        String saved = web.post("/admin/updateJiraServer.do", "id", link.getId().get(), "subtaskId", "5",
                "subtaskResolutionActionId", "5", "subtaskResolutionId", "1", "allowUnassigned", "false").text();
        assertFalse(saved, saved.contains("class=\"error\""));
        assertFalse(Iterables.getOnlyElement(fe.getContext().getBean(JiraServerService.class).getJiraServers()).isAllowUnassigned());
        // An id that matches no link produces an error message in the page instead of an
        // exception.
        String unknown = web.post("/admin/updateJiraServer.do", "id", "nope").text();
        assertTrue(unknown, unknown.contains("Cannot update configuration for JIRA server nope. Server does not exist."));
    }

    /** A review of the "second" changeset made by alice and started. */
    private static String createReview() throws Exception {
        // The first post has no token and answers with the xsrfToken. The second post sends it as
        // atl_token, which creates the review, and returns the review's key as permaId.
        String token = value(web.postAs("alice", "/cru/createReviewFromChangeset.do", "repo", ScannedRepositoryInstance.REPOSITORY_NAME,
                "csid", second).text(), "xsrfToken");
        String key = value(web.postAs("alice", "/cru/createReviewFromChangeset.do", "repo", ScannedRepositoryInstance.REPOSITORY_NAME,
                "csid", second, "atl_token", token).text(), "permaId");
        // Approving as the author starts the review.
        web.approve("alice", key);
        return key;
    }

    /** Links the review to a tracker issue, as the review details form stores it. */
    private static void setReviewIssue(final String review, final String issueKey) throws Exception {
        inTx(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                // Finds the review by its key and sets its issue key inside a transaction.
                fe.getContext().getBean(ReviewManager.class).getReviewByPermaId(review).setJiraIssueKey(issueKey);
                return null;
            }
        });
    }

    /** Posts a file comment as alice and links it to the issue, as raising a subtask from it stores it. */
    private static String addComment(String review, String text, final String issueKey) throws Exception {
        // The first frx id on the review page; if none is found, the failure message shows the
        // review key.
        String frx = firstMatch(web.getAs("alice", "/cru/" + review).text(), "id=\"frx-(\\d+)\"", review);
        String json = web.postAs("alice", "/cru/frxComment.do", keyParams(review, "frxId", frx, "newText", text, "draft", "false")).text();
        // The new comment's id is read from the reloaded page. Pattern.quote makes the comment
        // text match literally, and if the match fails, the post's JSON is shown.
        final String commentId = firstMatch(web.getAs("alice", "/cru/" + review).text(),
                "id=\"comment-(\\d+)\">alice: " + Pattern.quote(text) + "</li>", json);
        inTx(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                // Integer.valueOf turns the matched digits into the id that CommentManager takes.
                Comment comment = fe.getContext().getBean(CommentManager.class).getById(Integer.valueOf(commentId));
                comment.setJiraIssueKey(issueKey);
                return null;
            }
        });
        return commentId;
    }

    private static <T> T inTx(TxCallback<T> callback) throws Exception {
        // Runs the callback through the instance's TxTemplate and returns what the callback
        // returns.
        return fe.getContext().getBean(TxTemplate.class).execute(callback);
    }

    private static Plugin plugin(final String key) {
        // A Plugin proxy whose getKey returns the given key and whose other methods return null. A
        // method with a primitive return type would throw NullPointerException, so getKey is the
        // only method callers can safely use.
        return (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[]{Plugin.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return "getKey".equals(method.getName()) ? key : null;
            }
        });
    }

    private static String value(String json, String name) {
        // Reads a JSON string field by name, so for "permaId": "X" this returns X. A value that
        // holds an escaped quote is cut off at that quote.
        return firstMatch(json, "\"" + name + "\": \"([^\"]*)\"", json);
    }

    private static String firstMatch(String text, String regex, String context) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // A missing match fails the test and prints the context and the searched text.
        assertTrue(context + "\n" + text, matcher.find());
        return matcher.group(1);
    }
}

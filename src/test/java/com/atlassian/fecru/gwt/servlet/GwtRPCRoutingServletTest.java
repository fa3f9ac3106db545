/*
 * Drives the routing servlet with hand-built GWT RPC requests over HTTP and checks the raw "//OK"
 * or "//EX" replies from the admin, changeset-comment and snippet services. One embedded container
 * is started for the class. It holds filters taken from the shared instance's context, a local
 * filter that pushes the effective user, the routing servlet under /gwt/ and the login servlet.
 * Admin calls carry a Basic header with the password set at start. Comment calls send no header
 * and run after a POST to /login for the same user. Each call goes through post and then read,
 * which returns the reply body whatever the status.
 */
package com.atlassian.fecru.gwt.servlet;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fecru.gwt.admin.client.RepositoryAdminRpcService;
import com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle;
import com.atlassian.fecru.gwt.admin.shared.repositories.AuthenticationOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob;
import com.atlassian.fecru.gwt.admin.shared.repositories.CheckoutURLAttributes;
import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.atlassian.fecru.gwt.cscomment.client.CsCommentRPCService;
import com.atlassian.fecru.gwt.snippet.client.SnippetRPCService;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.LoginServlet;
import com.evbevex.fisheye.web.TestServletContainer;
import com.evbevex.fisheye.web.security.UserDetector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GWT RPC calls in the wire format, POSTed to the routing servlet in an embedded container behind
 * the program's filters: upfrontFilter, crucibleFilter and, for the admin service, totalityFilter.
 * The comment services (changeset and snippet), which the licence check in totalityFilter does not
 * let through, run behind what that filter does once its checks have passed (detect the user, push
 * the effective principal).
 */
public class GwtRPCRoutingServletTest {

    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    /**
     * The password encoded here must match the one startContainer sets, or every admin call is
     * refused.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:adm1npass".getBytes());
    /**
     * Both fields are set once in startContainer and used by every helper.
     */
    private static TestServletContainer container;
    private static String base;

    @BeforeClass
    public static void startContainer() throws Exception {
        // Sets the admin password before any request, so the ADMIN header is accepted.
        AppConfig.getsConfig().getAdminConfig().updateAdminPassword("adm1npass");
        // what Run does once the web server is up: reviews and comments are indexed as they change
        DefaultReviewItemIndexer.doStart();

        container = new TestServletContainer();
        // upfrontFilter and crucibleFilter are mapped to every path; the filters below are mapped
        // to one service path each.
        container.addFilter((Filter) fe.getBean("upfrontFilter"), "/*");
        container.addFilter((Filter) fe.getBean("crucibleFilter"), "/*");
        // the admin screens' service passes the program's own filter: its licence check lets the
        // admin RPC services through (TotalityFilter.isAdminLicensingUrl)
        container.addFilter((Filter) fe.getBean("totalityFilter"), "/gwt/RepositoryAdminRpcService");
        // Each comment service path gets its own instance of the local filter in place of
        // totalityFilter.
        container.addFilter(new EffectiveUserFilter(), "/gwt/CsCommentRPCService");
        container.addFilter(new EffectiveUserFilter(), "/gwt/SnippetRPCService");
        // The routing servlet chooses the service by the path after /gwt/, as the unknown-service
        // test shows with "noSuchService".
        container.addServlet(new GwtRPCRoutingServlet(), "/gwt/*");
        container.addServlet(new LoginServlet(), "/login");
        // start() gives the base URL that every helper prefixes to its path.
        base = container.start().getBase();
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        // Stops the indexer started in startContainer before the container goes down.
        DefaultReviewItemIndexer.doStop();
        container.stop();
    }

    @Test
    public void adminListsCreatesAndStartsRepositories() throws Exception {
        // The summary is searched for the repository name in quotes, as it appears as a string in
        // the RPC reply.
        assertTrue(repositoryAdmin("getRepositoriesSummary", new Class<?>[0]).contains("\"" + ScannedRepositoryInstance.REPOSITORY_NAME + "\""));
        String info = repositoryAdmin("getFullRepositoryInfo", new Class<?>[]{String.class}, ScannedRepositoryInstance.REPOSITORY_NAME);
        assertTrue(info, info.startsWith("//OK") && info.contains("FullRepositoryInfo"));
        // A git repository with an empty name is expected to come back as a ValidationMessages
        // object in an OK reply, not as an exception.
        String unnamed = repositoryAdmin("validateNewRepository", new Class<?>[]{RepositoryDetails.class}, new GitRepositoryDetails("", null,
                fe.getRepositoryDir().getAbsolutePath(), null, new AuthenticationOptions(AuthenticationStyle.NONE, null, null, null, null), null, null, null));
        assertTrue(unnamed, unnamed.startsWith("//OK") && unnamed.contains("ValidationMessages"));
        String glob = repositoryAdmin("validateGlob", new Class<?>[]{CaseAwarePathGlob.class}, new CaseAwarePathGlob("", true));
        // An empty glob gets its message text back inside an OK reply.
        assertTrue(glob, glob.startsWith("//OK") && glob.contains("You must enter a pattern"));

        // A new git repository named "second" that points at the same directory as the scanned
        // one.
        RepositoryDetails details = new GitRepositoryDetails("second", "made over RPC", fe.getRepositoryDir().getAbsolutePath(), null,
                new AuthenticationOptions(AuthenticationStyle.NONE, null, null, null, null), null, null, null);
        // The types list both primitive boolean and boxed Boolean because the writer encodes the
        // signature from exactly the types given.
        String created = repositoryAdmin("createRepository",
                new Class<?>[]{RepositoryDetails.class, boolean.class, Boolean.class, CheckoutURLAttributes.class},
                details, false, Boolean.FALSE, new CheckoutURLAttributes(new HashMap<String, String>()));
        assertTrue(created, created.startsWith("//OK"));
        // Checks that the repository manager holds the new repository, beyond what the RPC reply
        // says.
        assertTrue(AppConfig.getsConfig().getRepositoryManager().getRepository("second") != null);
        assertTrue(repositoryAdmin("getRepositoriesSummary", new Class<?>[0]).contains("\"second\""));

        String enabled = repositoryAdmin("enableRepository", new Class<?>[]{String.class, boolean.class}, "second", true);
        assertTrue(enabled, enabled.startsWith("//OK"));
        String started = repositoryAdmin("startRepository", new Class<?>[]{String.class}, "second");
        // Enabling succeeds, but starting is answered with an exception that mentions the licence.
        assertTrue(started, started.startsWith("//EX") && started.contains("license"));
    }

    @Test
    public void repositoryAdminTabsComeFromThePluginsWebPanels() throws Exception {
        // no plugins are loaded, so no web panel adds a tab
        String tabs = repositoryAdmin("getRepositoryAdminTabs", new Class<?>[]{String.class}, ScannedRepositoryInstance.REPOSITORY_NAME);
        // The reply is an ArrayList with zero elements: the leading 0 is its size and the 1 refers
        // to the ArrayList type name in the string table.
        assertTrue(tabs, tabs.startsWith("//OK[0,1,[\"java.util.ArrayList/"));
    }

    @Test
    public void repositoryAdminRefusesAnonymousCalls() throws Exception {
        // No Authorization header is sent; the refusal is an HTTP 500, not a "//EX" reply.
        HttpURLConnection call = post("/gwt/RepositoryAdminRpcService", null, GwtRpcRequestWriter.request(base + "/admin/",
                RepositoryAdminRpcService.class, "getRepositoriesSummary", new Class<?>[0]));
        assertEquals(500, call.getResponseCode());
    }

    @Test
    public void changesetCommentIsCreatedAndListed() throws Exception {
        // A password is set so that the login form below can authenticate the user.
        TestUsers.create(fe.getContext(), "kim", User.AuthType.BUILTIN, "kimpass");
        // Login answers with a 302, which post does not follow.
        assertEquals(302, post("/login", null, "username=kim&password=kimpass").getResponseCode());
        // The comment is placed on the HEAD commit of the scanned repository.
        String csid = fe.run("git", "rev-parse", "HEAD").trim();

        CommentModel comment = new CommentModel(0, "looks right to me", null, null, null, false, false, false, false);
        // The null Integer argument is sent as an RPC null.
        String created = comments("createComment", new Class<?>[]{String.class, String.class, Integer.class, CommentModel.class},
                ScannedRepositoryInstance.REPOSITORY_NAME, csid, null, comment);
        // The reply echoes both the message and the author's username.
        assertTrue(created, created.startsWith("//OK") && created.contains("looks right to me") && created.contains("\"kim\""));

        ChangesetCommentManager manager = (ChangesetCommentManager) fe.getBean("changesetCommentManager");
        // Checks that the comment was stored, read back through the manager.
        assertEquals("looks right to me",
                manager.getCommentsForChangeset(ScannedRepositoryInstance.REPOSITORY_NAME, csid).get(0).getMessage());
        // the listing shows comments only with a review (Crucible) licence: RootConfig.isCrucible()
        String listed = comments("getInitialCommentDetails", new Class<?>[]{String.class, String.class},
                ScannedRepositoryInstance.REPOSITORY_NAME, csid);
        assertTrue(listed, listed.startsWith("//OK") && !listed.contains("looks right to me"));
    }

    @Test
    public void snippetCommentIsCreatedListedAndDeleted() throws Exception {
        TestUsers.create(fe.getContext(), "lena", User.AuthType.BUILTIN, "lenapass");
        final TxTemplate tx = fe.getContext().getBean(TxTemplate.class);
        tx.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                // The change is made inside a transaction so that it is stored.
                fe.getContext().getBean(UserDAO.class).getByUsername("lena").setCrucibleEnabled(true);
                return null;
            }
        });
        // a snippet review made by the review service, as lena
        UserManager userManager = fe.getContext().getBean(UserManager.class);
        // The review service acts as the effective user, so lena is pushed before it runs and
        // popped in the finally.
        tx.pushEffectivePrincipal(userManager.createTrustedUserLogin("lena"), userManager.getActiveUser("lena"));
        final String permaId;
        final int frxId;
        try {
            // Creates a snippet review in project CR holding two shell lines; its perma id is the
            // key that every later call uses.
            permaId = ((ReviewService) fe.getBean("reviewService")).createSnippetReview(
                    new ReviewData.Builder().setProjectKey("CR").setName("hello").build(), "echo hello\necho bye\n", "sh").getPermaId().getId();
            // Reads the id of the review's first file item, which the inline comments refer to.
            frxId = tx.execute(new TxCallback<Integer>() {
                public Integer doInTransaction(TransactionStatus status) {
                    return fe.getContext().getBean(ReviewManager.class).getReviewByPermaId(permaId).getFrxs().iterator().next().getId();
                }
            });
        } finally {
            tx.popEffectivePrincipal();
            // Closes the thread's Hibernate session once the setup calls are done, whether or not
            // they succeeded.
            HibernateUtil.closeSession();
        }

        assertEquals(302, post("/login", null, "username=lena&password=lenapass").getResponseCode());
        InlineCommentModel comment = new InlineCommentModel(0, "say bye first", null, null, null, false, false, false, false, frxId, new int[]{2});
        String created = snippets("createInlineComment", new Class<?>[]{String.class, InlineCommentModel.class}, permaId, comment);
        assertTrue(created, created.startsWith("//OK") && created.contains("say bye first"));
        // frxId + 1000 names a file item that is not in this review, so the service refuses the
        // comment.
        InlineCommentModel elsewhere = new InlineCommentModel(0, "lost", null, null, null, false, false, false, false, frxId + 1000, new int[]{1});
        String refused = snippets("createInlineComment", new Class<?>[]{String.class, InlineCommentModel.class}, permaId, elsewhere);
        assertTrue(refused, refused.startsWith("//EX") && refused.contains("not part of this snippet"));
        String listed = snippets("initialLoad", new Class<?>[]{String.class, boolean.class}, permaId, false);
        // the comment and the snippet's lines as uploaded
        assertTrue(listed, listed.startsWith("//OK") && listed.contains("say bye first") && !listed.contains("lost")
                && listed.contains("\"echo hello\"") && listed.contains("\"echo bye\""));

        // The comment id is read from the database rather than parsed out of the RPC reply.
        int commentId = tx.execute(new TxCallback<Integer>() {
            public Integer doInTransaction(TransactionStatus status) {
                return fe.getContext().getBean(ReviewManager.class).getReviewByPermaId(permaId).getFrxs().iterator().next()
                        .getInlineComments().iterator().next().getComment().getId();
            }
        });
        // Deletes by the id just read; listing again shows that the comment is gone.
        String deleted = snippets("deleteComment", new Class<?>[]{String.class, int.class}, permaId, commentId);
        assertTrue(deleted, deleted.startsWith("//OK"));
        listed = snippets("initialLoad", new Class<?>[]{String.class, boolean.class}, permaId, false);
        assertTrue(listed, listed.startsWith("//OK") && !listed.contains("say bye first"));
    }

    @Test
    public void unknownServiceIsRefused() throws Exception {
        // A valid admin header on an unmapped service name; the servlet answers with "//EX" rather
        // than an HTTP error.
        String response = read(post("/gwt/noSuchService", ADMIN, GwtRpcRequestWriter.request(base + "/admin/",
                RepositoryAdminRpcService.class, "getRepositoriesSummary", new Class<?>[0])));
        assertTrue(response, response.startsWith("//EX") && response.contains("Could not find service for path info noSuchService"));
    }

    /**
     * What TotalityFilter does for a request that passed its checks: finds the logged-in user and
     * makes them the effective user while the request runs.
     */
    public static class EffectiveUserFilter implements Filter {
        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // The provider is looked up from the shared instance on each request.
            EffectiveUserProvider users = (EffectiveUserProvider) fe.getBean("effectiveUserProvider");
            try {
                // UserDetector finds the user from the request; a null login is pushed together
                // with a null user.
                UserLogin login = new UserDetector().process((HttpServletRequest) request, (HttpServletResponse) response);
                users.pushEffectivePrincipal(login, login == null ? null : AppConfig.getsConfig().getUserManager().getUser(login.getUsername()));
                try {
                    chain.doFilter(request, response);
                } finally {
                    // Popping in the finally keeps the principal stack balanced even when the
                    // service throws.
                    users.popEffectivePrincipal();
                }
            } catch (Exception e) {
                // Any failure, including one from the detector, reaches the container as a
                // ServletException.
                throw new ServletException(e);
            } finally {
                // Closes the Hibernate session after every request, whatever its outcome.
                HibernateUtil.closeSession();
            }
        }

        public void destroy() {
        }
    }

    private static String repositoryAdmin(String method, Class<?>[] types, Object... args) throws Exception {
        // Each helper pairs a service path with the base URL of its module and the service
        // interface, then returns the reply body.
        return read(post("/gwt/RepositoryAdminRpcService", ADMIN,
                GwtRpcRequestWriter.request(base + "/admin/", RepositoryAdminRpcService.class, method, types, args)));
    }

    private static String comments(String method, Class<?>[] types, Object... args) throws Exception {
        return read(post("/gwt/CsCommentRPCService", null,
                GwtRpcRequestWriter.request(base + "/cscomment/", CsCommentRPCService.class, method, types, args)));
    }

    private static String snippets(String method, Class<?>[] types, Object... args) throws Exception {
        return read(post("/gwt/SnippetRPCService", null,
                GwtRpcRequestWriter.request(base + "/snippet/", SnippetRPCService.class, method, types, args)));
    }

    private static HttpURLConnection post(String path, String authorization, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the login's 302 can be seen by the caller.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        // A body that starts with "7|" is a GWT RPC payload; any other body is sent as a form.
        connection.setRequestProperty("Content-Type", body.startsWith("7|")
                ? "text/x-gwt-rpc; charset=utf-8" : "application/x-www-form-urlencoded");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // Asking for the status sends the request and waits for the reply before the connection is
        // returned.
        connection.getResponseCode();
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // For a status of 400 or above the body is read from the error stream, because
        // getInputStream throws for those codes.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }
}

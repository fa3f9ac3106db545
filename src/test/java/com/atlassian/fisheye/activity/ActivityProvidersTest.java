/*
 * Builds one fixture for all tests in `reviewTheSecondCommit`. It starts the review indexer, adds
 * users alice and dave, creates a review with two general comments 50 ms apart, and waits until
 * the index returns both comment ids. It then starts a web server that also mounts
 * StreamBehindTheCheck at /test/activity. The tests read the comment ids from static fields: one
 * reads the servlet's HTML and RSS, one stars things for dave and queries the searchers and the
 * starred page, and one asks the external provider through two item managers. `stopWeb` stops the
 * server and then the indexer.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleQueryBuilder;
import com.atlassian.crucible.activity.review.ProjectConstraint;
import com.atlassian.crucible.activity.review.ProjectConstraintBuilder;
import com.atlassian.crucible.activity.review.ReviewCommentActivityItem;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarKey;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.CrossRepositorySearcher;
import com.evbevex.fisheye.rep.SpecificRepositorySearcher;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.SortedList;
import com.evbevex.fisheye.web.WebTestServer;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Review, starred and external activity over a scanned Git repository with
 * a review (CR-1) of its second commit carrying a general comment. The review providers answer
 * only under a licence that includes reviews (AppConfig.isCrucible) and the repository provider
 * only under one that includes FishEye; behind those checks the test asks what they ask.
 */
public class ActivityProvidersTest {

    /**
     * Added first, so it is the older of the two comments and comes second in any newest-first
     * list.
     */
    private static final String EARLIER_COMMENT = "Hello needs a test";
    private static final String COMMENT = "Please look at the names";

    /**
     * Shared by the class: the users, review and stars one test adds stay visible to the others.
     */
    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    /**
     * Stays null if setup fails before the server starts, which is why `stopWeb` checks it.
     */
    private static WebTestServer web;
    /** The ids of the comments, newest first. */
    private static IntList commentIds;
    /**
     * The newest comment's id, the first entry of `commentIds`.
     */
    private static int commentId;

    /**
     * The stream of one repository as the default activity item manager merges it, behind the
     * checks: the changesets from SpecificRepositorySearcher (what DelegatingRepositorySearcher
     * hands a repository search to) and the comments found as LuceneReviewCommentActivityItemProvider
     * finds them once AppConfig.isCrucible() passes, shown by the stream's HTML and RSS views.
     */
    private static class StreamBehindTheCheck extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Request parameters such as repname and p become search params capped at 30 items, in
            // the configured time zone.
            ActivityItemSearchParams params = ActivityStreamHandler.constructSearchParams(request, 30, AppConfig.getsConfig().getTimezone(), null);
            // The descending comparator keeps the merged changesets and comments newest first,
            // whatever order they are added in.
            List<ActivityItem> items = new SortedList<ActivityItem>(ActivityItemComparators.desc());
            // Changesets are asked for as the anonymous principal.
            items.addAll(SpringContext.getComponentByClass(SpecificRepositorySearcher.class)
                    .findActivityItems(params, Principal.Anonymous.ANON, new ActivitySearchMonitor()).getItems());
            CommentManager comments = SpringContext.getComponentByClass(CommentManager.class);
            // Each id found in the index is loaded from the comment manager and wrapped as an
            // activity item.
            for (int id : findCommentIds(params)) {
                items.add(new ReviewCommentActivityItem(comments.getById(id)));
            }
            // Both JSPs read the items from this request attribute.
            request.setAttribute("activityItems", items);
            boolean rss = "true".equals(request.getParameter("RSS"));
            // RSS=true selects the RSS view; any other value or no value gives the HTML fragment.
            request.getRequestDispatcher(rss ? "/WEB-INF/jsp/activityStreamRSS.jsp" : "/WEB-INF/jsp/activitystreamAjax.jsp").forward(request, response);
        }
    }

    /** The comment ids LuceneReviewCommentActivityItemProvider asks the review index for. */
    private static IntList findCommentIds(ActivityItemSearchParams params) {
        try {
            // Only COMMENT documents are searched, filtered by date range, repository and path,
            // project and review ids. At most maxItems ids come back, sorted by the params' search
            // direction.
            return fe.getContext().getBean(ReviewItemIndexer.class).findIds(CrucibleQueryBuilder.create(ReviewItemIndexer.DocumentType.COMMENT)
                    .dateRange(params.getMinDate(), params.getMaxDate())
                    .repoAndPath(params.getRepFilter(), params.getPaths())
                    .projectId(params.getProjectId())
                    .reviewIds(params.getReviewIds())
                    .build(), ReviewItemIndexer.CommentItem.ID, params.getMaxItems(), params.getSearchDirection().getLuceneSort());
        } catch (Exception e) {
            // Rethrown unchecked so the servlet and setup can call this without declaring the
            // indexer's exceptions.
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void reviewTheSecondCommit() throws Exception {
        // Started before any comment exists, so the comments committed below reach its queue.
        DefaultReviewItemIndexer.doStart();
        CrucibleTestInstance.addUser(fe.getContext(), "alice", "alice@example.com");
        TestUsers.create(fe.getContext(), "dave", User.AuthType.BUILTIN, "davepass");
        // The parent of HEAD, whose id is used as the reviewed changeset.
        final String second = fe.run("git", "rev-parse", "HEAD~1").trim();
        final ReviewService reviewService = (ReviewService) fe.getBean("reviewService");
        // Runs as alice inside a transaction; the review and its first comment are made together,
        // and the review's id is kept for the second comment.
        final PermId<ReviewData> id = CrucibleTestInstance.asUser(fe.getContext(), "alice", new TxCallback<PermId<ReviewData>>() {
            public PermId<ReviewData> doInTransaction(TransactionStatus status) throws Exception {
                PermId<ReviewData> id = reviewService.createReviewFromChangeSets(new ReviewData.Builder().setProjectKey("CR").setName("Second").build(),
                        ScannedRepositoryInstance.REPOSITORY_NAME, Collections.singletonList(new ChangesetData(second))).getPermaId();
                reviewService.addGeneralComment(id, GeneralCommentData.builder().setMessage(EARLIER_COMMENT).build());
                return id;
            }
        });
        // The pause gives the second comment a later timestamp, so it sorts as the newest item.
        Thread.sleep(50);
        CrucibleTestInstance.asUser(fe.getContext(), "alice", new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                reviewService.addGeneralComment(id, GeneralCommentData.builder().setMessage(COMMENT).build());
                return null;
            }
        });
        // the commit hands the comment to the review indexer's queue
        ActivityItemSearchParams repository = new ActivityItemSearchParams.Builder().includeCrucible().path("testrep", Path.ROOT)
                .maxItems(30).timeZone(AppConfig.getsConfig().getTimezone()).build();
        // The index is filled asynchronously, so it is polled every 100 ms until both ids appear
        // or 10 seconds pass; the loop ends either way.
        long deadline = System.currentTimeMillis() + 10000;
        while ((commentIds = findCommentIds(repository)).size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Results come newest first, so index 0 holds the later comment.
        commentId = commentIds.getInt(0);
        // The program's own web app from the instance's web directory, on port 9280, plus the test
        // servlet at the given path.
        web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9280,
                Collections.singletonMap("/test/activity", new StreamBehindTheCheck()));
    }

    @AfterClass
    public static void stopWeb() throws Exception {
        // Null when setup failed before the server was created.
        if (web != null) {
            web.stop();
        }
        // Stopped after the server, so no request is using the index when it stops.
        DefaultReviewItemIndexer.doStop();
    }

    @Test
    public void reviewCommentIsListedNextToTheCommitsAsHtmlAndRss() throws Exception {
        // All commit ids, one per line.
        String[] commits = fe.run("git", "rev-list", "--all").trim().split("\n");
        // An empty p parameter means the repository's root path.
        String html = web.get("/test/activity?repname=testrep&p=").text();
        assertTrue(html, html.contains("review-comment:" + commentId));
        assertTrue(html, html.contains("CR-1: " + COMMENT));
        assertTrue(html, html.contains("CR-1: " + EARLIER_COMMENT));
        for (String commit : commits) {
            assertTrue(html, html.contains("testrep - " + commit));
        }

        WebTestServer.Response rss = web.get("/test/activity?repname=testrep&p=&RSS=true");
        // The RSS body is parsed as XML; there is one item per commit plus the two comments.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(rss.body))
                .getElementsByTagName("item");
        assertEquals(commits.length + 2, items.getLength());
        // the comment is the newest item
        assertTrue(items.item(0).getTextContent(), items.item(0).getTextContent().contains("CR-1: " + COMMENT));
    }

    @Test
    public void starredRepositoryAndCommentMakeTheStarredStream() throws Exception {
        final StarManager starManager = fe.getContext().getBean(StarManager.class);
        // dave as a logged-in principal, with the other two constructor arguments null.
        final UserLogin dave = new UserLogin(fe.getContext().getBean(UserDAO.class).getByUsername("dave"), null, null);
        List<Star> stars = ((TxTemplate) fe.getBean("txTemplate")).execute(new TxCallback<List<Star>>() {
            public List<Star> doInTransaction(TransactionStatus status) throws Exception {
                // StarKey's arguments are positional; this star names the repository only.
                starManager.addStar(new StarKey("repository", "testrep", null, null, null, null, null, null, null, null, null, null, null), dave);
                // One comment star per id, with the comment id in the seventh argument.
                for (int id : commentIds) {
                    starManager.addStar(new StarKey("comment", "CR-1", null, null, null, null, id, null, null, null, null, null, null), dave);
                }
                return starManager.getStarsForUser("dave");
            }
        });

        // behind the check: the starred repository's changesets, as StarDownStreamActivityItemManager
        // asks DelegatingRepositorySearcher, which hands a search of several repositories on
        RepositoryConstraintBuilder constraints = new RepositoryConstraintBuilder(fe.getContext().getBean(CommitterUserMappingManager.class));
        // The repository star becomes a cross-repository constraint for the search params.
        constraints.addStars(stars);
        ActivityItemSearchParams starred = new ActivityItemSearchParams.Builder().includeFisheye().downstream()
                .crossRepositoryConstraint(constraints.getActivityItemParams())
                .maxItems(30).timeZone(AppConfig.getsConfig().getTimezone()).build();
        // a repository search holds the engine for the thread's disposer, as in a request
        Disposer.pushThreadInstance();
        List<ActivityItem> changesets;
        try {
            changesets = fe.getContext().getBean(CrossRepositorySearcher.class)
                    .findActivityItems(starred, dave, new ActivitySearchMonitor()).getItems();
        } finally {
            // Popped in finally so the thread's disposer stack is restored even when the search
            // throws.
            Disposer.popThreadInstance();
        }
        // The starred repository's stream holds exactly one item per commit.
        assertEquals(fe.run("git", "rev-list", "--all").trim().split("\n").length, changesets.size());

        // the starred stream of the running servlet for dave holds the starred comments, a page at a time
        assertEquals(302, web.post("/login", "username", "dave", "password", "davepass").status);
        // max=1 gives one item per page, and the first page holds the newest comment.
        String html = web.get("/showactivitypage?star=true&activityAjax=true&max=1").text();
        assertTrue(html, html.contains("CR-1: " + COMMENT) && !html.contains(EARLIER_COMMENT));
        // The "Older" link leads to the next page; its href is captured from the HTML.
        Matcher older = Pattern.compile("<a href=\"([^\"]*)\">Older</a>").matcher(html);
        assertTrue(html, older.find());
        // The href is HTML-escaped, so "&amp;" is turned back into "&" before it is requested.
        html = web.get("/showactivitypage" + older.group(1).replace("&amp;", "&")).text();
        assertTrue(html, html.contains("CR-1: " + EARLIER_COMMENT) && !html.contains(COMMENT));

        // a starred project is followed whole; behind the check its comments are asked for by project
        List<Integer> found = ((TxTemplate) fe.getBean("txTemplate")).execute(new TxCallback<List<Integer>>() {
            public List<Integer> doInTransaction(TransactionStatus status) throws Exception {
                Project project = fe.getContext().getBean(ProjectManager.class).getProjectByKey("CR");
                ProjectConstraintBuilder projects = new ProjectConstraintBuilder(fe.getContext().getBean(ReviewManager.class),
                        fe.getContext().getBean(CommentManager.class));
                // `addStar` returns the stored star, which is then handed to the constraint
                // builder.
                projects.addStar(starManager.addStar(new StarKey("project", "CR", null, null, null, null, project.getId(), null, null, null, null, null, null), dave));
                ProjectConstraint followed = projects.getActivityItemParams();
                // The project star gives exactly this one project, followed as a whole rather than
                // by single reviews.
                assertEquals(Collections.singleton(project.getId()), followed.getProjectIds());
                assertTrue(followed.getConstraintsForProject(project.getId()).isWholeProject());
                // Comments are looked up by project id alone, with no repository or path.
                return findCommentIds(new ActivityItemSearchParams.Builder().includeCrucible().downstream().project(project.getId())
                        .maxItems(30).timeZone(AppConfig.getsConfig().getTimezone()).build());
            }
        });
        // The project query finds the same ids, in the same order, as the repository query made in
        // setup.
        assertEquals(commentIds, found);
    }

    @Test
    public void externalProviderIsAskedAndGivesNothingWithoutPlugins() {
        // Loaded from the DAO so that alice can be the principal of the user-focused search below.
        Principal alice = new UserLogin(fe.getContext().getBean(UserDAO.class).getByUsername("alice"), null, null);
        ActivityItemSearchParams.Builder externals = new ActivityItemSearchParams.Builder().includeExternals()
                .maxItems(30).timeZone(AppConfig.getsConfig().getTimezone());
        // Asked anonymously for externals only; with no plugins there are no items and nothing
        // failed.
        ActivityItemList all = ((ActivityItemManager) fe.getBean("defaultActivityItemManager"))
                .findActivityItems(externals.build(), Principal.Anonymous.ANON, new ActivitySearchMonitor());
        assertTrue(all.getItems().isEmpty());
        assertTrue(all.getExceptions().isEmpty());
        assertTrue(all.getApplinkExceptions().isEmpty());
        // the starred stream asks it, with no null check, for the user's own activity
        Disposer.pushThreadInstance();
        ActivityItemList own;
        try {
            // Downstream with the user included, so alice's own activity is asked for; this search
            // runs inside a thread disposer like the repository search above.
            own = ((ActivityItemManager) fe.getBean("starDownStreamActivityItemManager"))
                    .findActivityItems(externals.downstream().includeUserInDownStream().build(), alice, new ActivitySearchMonitor());
        } finally {
            Disposer.popThreadInstance();
        }
        assertTrue(own.getItems().isEmpty());
        assertTrue(own.getExceptions().isEmpty());

        ActivityItemProvider provider = (ActivityItemProvider) fe.getBean("aggregatingExternalActivityItemProvider");
        // Applicable to a search with no path, but not to one restricted to a repository path.
        assertTrue(provider.isApplicable(externals.build()));
        assertFalse(provider.isApplicable(externals.path("testrep", new Path("src")).build()));
    }
}

package com.evbevex.fisheye.vis;

import com.atlassian.crucible.actions.ReviewWebServer;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WebTestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The charts and graph pages of a scanned Git repository over HTTP, behind the licence check (see
 * {@link ReviewWebServer}; alice is logged in where a page keeps her preferences): the images are checked to be PNGs, and the figures the charts are drawn
 * from are read from the same actions' JSON and image-map answers.
 */
public class RepositoryChartsTest {

    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static ReviewWebServer web;

    @BeforeClass
    public static void startWeb() throws Exception {
        web = new ReviewWebServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9245);
        web.addUser("alice");
    }

    @AfterClass
    public static void stopWeb() throws Exception {
        if (web != null) {
            web.stop();
        }
    }

    private static BufferedImage png(String path) throws Exception {
        WebTestServer.Response image = web.get(path);
        assertEquals(path, "image/png", image.contentType);
        return ImageIO.read(new ByteArrayInputStream(image.body));
    }

    /** Commits by day of the week, as a PNG and as the figures it is drawn from. */
    @Test
    public void commitActivityChartCountsTheCommits() throws Exception {
        BufferedImage chart = png("/fe/commitChartDay.do?repname=testrep&context=changelog&outputtype=image&w=300&h=120");
        assertEquals(300, chart.getWidth());

        JSONObject data = new JSONObject(web.get("/fe/commitChartDay.do?repname=testrep&context=changelog&outputtype=json").text());
        assertEquals("testrep", data.getJSONArray("seriesLabels").getString(0));
        JSONArray days = data.getJSONArray("categoryLabels");
        assertEquals("Sun", days.getString(0));
        assertEquals(4, sum(data.getJSONArray("data").getJSONArray(0)));

        JSONObject weeks = new JSONObject(web.get("/fe/sparkline.do?repname=testrep&context=changelog&outputtype=json").text());
        assertEquals(52, weeks.getJSONArray("categoryLabels").length());
        assertEquals(4, sum(weeks.getJSONArray("data").getJSONArray(0)));
        png("/fe/sparkline.do?repname=testrep&context=changelog&outputtype=image");
    }

    private static int sum(JSONArray counts) throws Exception {
        int sum = 0;
        for (int i = 0; i < counts.length(); i++) {
            sum += counts.getInt(i);
        }
        return sum;
    }

    /** Who wrote the lines of a revision, as a PNG and as its image map. */
    @Test
    public void annotationChartsShowTheAuthorsLines() throws Exception {
        String second = fe.run("git", "rev-parse", "master~1").trim();
        png("/browse/testrep/src/Hello.java?r=" + second + "&chart=blame");
        png("/browse/testrep/src/Hello.java?r=" + second + "&chart=age");

        JSONObject maps = new JSONObject(web.get("/browse/testrep/src/Hello.java?r=" + second + "&chartmap=blame").text());
        String blame = maps.getString("blameMap");
        assertTrue(blame, blame.contains("contributed by alice &lt;alice@example.com&gt; (2 lines)"));
        assertTrue(blame, blame.contains("contributed by bob &lt;bob@example.com&gt; (2 lines)"));
    }

    /**
     * The graph's branches, a changeset's details, and a branch set saved and read
     * back; an unknown repository is not found.
     */
    @Test
    public void commitGraphPageListsTheBranches() throws Exception {
        web.pageShowing("/fe/viewRepositoryGraph.do?repoName=testrep", "<li>master</li>", "<li>feature</li>", "Default branch: master");

        String second = fe.run("git", "rev-parse", "master~1").trim();
        web.pageShowing("/fe/viewRepositoryGraph-moreInfo.do?repoName=testrep&csid=" + second,
                "<tr><th>author</th><td>bob &lt;bob@example.com&gt;</td></tr>", "<tr><th>branches</th><td>master feature </td></tr>");
        web.pageShowing("/fe/viewRepositoryGraph-moreInfo.do?repoName=testrep&csid=nope", "No changeset nope in testrep");

        String saved = web.getAs("alice", "/fe/viewRepositoryGraph-saveBranchSet.do?repoName=testrep&@vbs="
                + URLEncoder.encode("{\"testrep\":{\"bs\":[\"feature\"],\"m\":\"C\"}}", "UTF-8")).text();
        assertTrue(saved, saved.contains("<ul class=\"branches\">\n<li>feature</li>\n</ul>"));
        String graph = web.getAs("alice", "/fe/viewRepositoryGraph.do?repoName=testrep").text();
        assertTrue(graph, graph.contains("<ul class=\"branches\">\n<li>feature</li>\n</ul>"));

        for (String action : new String[] {"viewRepositoryGraph", "viewRepositoryGraph-moreInfo", "viewRepositoryGraph-saveBranchSet"}) {
            WebTestServer.Response missing = web.get("/fe/" + action + ".do?repoName=nope");
            assertEquals(action, 404, missing.status);
            assertTrue(action, missing.text().contains("<h1>Not found</h1>"));
        }
    }

    /** I34-1: a user signed in through /login who sets one view preference, then another, stays signed in and keeps both. */
    @Test
    public void signedInUserKeepsBothViewPreferences() throws Exception {
        TestUsers.create(fe.getContext(), "dave", User.AuthType.BUILTIN, "pw");
        try {
            assertEquals(302, web.post("/login", "username", "dave", "password", "pw").status);
            // the preferences cookie outlives the session, so the browser sends it before the next session's
            web.closeBrowser();
            assertEquals(302, web.post("/login", "username", "dave", "password", "pw").status);
            assertEquals(200, web.get("/fe/listRepositories.do?@@diffMode=y").status);
            assertEquals(200, web.get("/fe/listRepositories.do?@@hideDeletedFiles=Y").status);
        } finally {
            web.forgetSession();
        }
        HibernateUtil.closeSession(); // this thread's session still holds the user as created
        CookiePreferences prefs = CookiePreferences.fromString(AppConfig.getsConfig().getUserProfileManager().getProfile("dave").getCookiePrefs());
        assertTrue(prefs.isSideBySide());
        assertTrue(prefs.isHideDeletedFiles());
    }

    /** Over the whole repository and under a path (alice's commits under her user's name). */
    @Test
    public void mostActiveCommittersAreCounted() throws Exception {
        web.pageShowing("/fe/mostActiveCommitters.do?repname=testrep&numDays=30", "<li>alice 2</li>", "<li>bob &lt;bob@example.com&gt; 2</li>");
        web.pageShowing("/fe/mostActiveCommitters.do?repname=testrep&numDays=30&path=src", "<p>testrep src, last 30 days</p>",
                "<li>alice 1</li>", "<li>bob &lt;bob@example.com&gt; 1</li>");
    }

    /** The committer popup names the user the committer maps to and the user's committers. */
    @Test
    public void committerPopupShowsTheUserAndTheirCommitters() throws Exception {
        web.pageShowing("/committer/testrep/alice%20%3Calice@example.com%3E?ajax=true", "<tr><th>user</th><td>alice</td></tr>",
                "<tr><th>otherImplicitCommitters</th><td>testrep: alice &lt;alice@example.com&gt; </td></tr>");
    }

    /** A committer without an avatar of their own gets the generic one, at the size asked. */
    @Test
    public void avatarIsTheGenericImageAtTheSizeAsked() throws Exception {
        BufferedImage avatar = png("/action/avatar.do?username=alice&s=32");
        assertEquals(32, avatar.getWidth());
        assertEquals(32, avatar.getHeight());
    }

    /** The defect chart of a review project (the default project, with no reviews yet). */
    @Test
    public void defectChartOfAProjectIsAnImage() throws Exception {
        BufferedImage chart = png("/cru/defectRep.do?project=CR&w=240&h=120");
        assertEquals(240, chart.getWidth());
        assertEquals(120, chart.getHeight());
    }
}

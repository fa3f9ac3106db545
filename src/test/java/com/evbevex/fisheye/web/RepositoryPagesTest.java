package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.TestUsers;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The repository pages of a scanned Git repository, asked for over HTTP from the web application
 * as web.xml and xwork.xml register it, behind the licence check (see {@link WebTestServer}).
 */
public class RepositoryPagesTest {

    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static WebTestServer web;
    private static String first;
    private static String second;

    @BeforeClass
    public static void startWeb() throws Exception {
        web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9241);
        first = fe.run("git", "rev-parse", "master~2").trim();
        second = fe.run("git", "rev-parse", "master~1").trim();
    }

    @AfterClass
    public static void stopWeb() throws Exception {
        if (web != null) {
            web.stop();
        }
    }

    /** The running repository, and the error of its engine once it has one (e.g. a wrong location). */
    @Test
    public void repositoryListShowsTheRunningRepository() throws Exception {
        web.pageShowing("/fe/listRepositories.do", "<a href=\"/browse/testrep\">testrep</a>", "Running");
        fe.getHandle().getStatus().setEngineError("Unable to clone remote repository: /nowhere");
        try {
            web.pageShowing("/fe/listRepositories.do", "Running <span class=\"error\">Unable to clone remote repository: /nowhere</span>");
        } finally {
            fe.getHandle().getStatus().setEngineError("");
        }
    }

    /** Browsing a directory (ViewRepositoryServlet, dirlist.jsp) lists the files scanned into it, less those deleted. */
    @Test
    public void directoryListsItsFiles() throws Exception {
        web.pageShowing("/browse/testrep/src", ">src/Hello.java</a> " + second);
        assertFalse(web.pageShowing("/browse/testrep", ">README.md</a>").contains("README.txt"));
    }

    /** History, content, diff and raw bytes of a file; an unknown path is not found. */
    @Test
    public void fileShowsHistoryContentAndDiff() throws Exception {
        web.pageShowing("/browse/testrep/src/Hello.java", first, second);

        JSONObject content = new JSONObject(web.get("/browse/testrep/src/Hello.java?r=" + second + "&content=y").text());
        assertEquals(second, content.getString("rev"));
        assertEquals("class Hello {\n    void hi() {\n    }\n}\n", content.getString("content"));

        web.pageShowing("/browse/testrep/src/Hello.java?r1=" + first + "&r2=" + second + "&content=y", "\n class Hello {\n+    void hi() {\n+    }\n }\n");

        assertEquals("class Hello {\n}\n", web.get("/browse/~raw,r=" + first + "/testrep/src/Hello.java").text());

        WebTestServer.Response missing = web.get("/browse/testrep/nope");
        assertEquals(404, missing.status);
        assertTrue(missing.text().contains("Path &#034;nope&#034; does not exist."));
    }

    /**
     * The changelog page with the commit count from the index, and a changeset page with its
     * file. (The changelog's list of commits comes from the activity providers, which answer only
     * under a licence; ActivityStreamTest reads them behind the check.)
     */
    @Test
    public void changelogAndChangesetPages() throws Exception {
        web.pageShowing("/changelog/testrep", "<tr><th>commitsThisWeek</th><td>4</td></tr>");
        web.pageShowing("/changelog/testrep?cs=" + second, "<h1>Changeset " + second + "</h1>", ">src/Hello.java</a> " + second);
    }

    /** The directory tree loads a directory's subdirectories; an unknown repository is an error. */
    @Test
    public void subTreeListsTheSubdirectories() throws Exception {
        JSONObject root = new JSONObject(web.get("/fe/loadSubTree.do?repName=testrep&path=").text());
        assertTrue(root.getBoolean("worked"));
        JSONArray children = root.getJSONArray("children");
        assertEquals(1, children.length());
        assertEquals("src", children.getJSONObject(0).getString("path"));
        assertEquals(0, new JSONObject(web.get("/fe/loadSubTree.do?repName=testrep&path=src").text()).getJSONArray("children").length());

        JSONObject unknown = new JSONObject(web.get("/fe/loadSubTree.do?repName=nope&path=").text());
        assertEquals(false, unknown.getBoolean("worked"));
        assertEquals("Repository not found: nope", unknown.getString("errorMsg"));
    }

    /** Branches, tags and committers matching the typed text. */
    @Test
    public void changelogConstraintsAutocomplete() throws Exception {
        JSONArray branches = new JSONObject(web.get("/changelog-ajax/testrep?q=fea&command=branches").text()).getJSONArray("matches");
        assertEquals(1, branches.length());
        assertEquals("feature", branches.getJSONObject(0).getString("id"));
        JSONArray tags = new JSONObject(web.get("/changelog-ajax/testrep?q=v&command=tags").text()).getJSONArray("matches");
        assertEquals("v1.0", tags.getJSONObject(0).getString("id"));
        assertTrue(tags.getJSONObject(0).getBoolean("tag"));
    }

    /** A committer's page counts their commits. */
    @Test
    public void committerPageCountsTheCommits() throws Exception {
        web.pageShowing("/committer/testrep/alice%20%3Calice@example.com%3E", "<tr><th>totalCommits</th><td>2</td></tr>");
        assertEquals(404, web.get("/committer/testrep/nobody").status);
    }

    /** A signed-in user's visit to a repository's pages is remembered. */
    @Test
    public void signedInUsersVisitIsRemembered() throws Exception {
        TestUsers.create(fe.getContext(), "carol", User.AuthType.BUILTIN, "pw");
        try {
            assertEquals(302, web.post("/login", "username", "carol", "password", "pw").status);
            assertEquals(200, web.get("/browse/testrep/src").status);
        } finally {
            web.forgetSession();
        }
        RecentlyVisitedManager visits = fe.getContext().getBean(RecentlyVisitedManager.class);
        User user = fe.getContext().getBean(UserDAO.class).getByUsername("carol");
        List<RecentlyVisitedItem> history = Collections.emptyList();
        for (int i = 0; i < 50 && history.isEmpty(); i++) {
            Thread.sleep(100);
            history = visits.getHistory(RecentlyVisitedItem.Type.REPOSITORY, user);
        }
        assertEquals(1, history.size());
    }

    /**
     * What web.xml and xwork.xml register resolves: each servlet, listener and filter class loads,
     * each filter reached through Spring is a bean, and each action's class has its method and
     * each page it shows is in the web application.
     */
    @Test
    public void everyRegisteredServletFilterActionAndPageResolves() throws Exception {
        File content = findContent();
        Document webXml = parse(new File(content, "WEB-INF/web.xml"));
        for (String tag : new String[]{"servlet-class", "listener-class", "filter-class"}) {
            NodeList classes = webXml.getElementsByTagName(tag);
            for (int i = 0; i < classes.getLength(); i++) {
                Class.forName(classes.item(i).getTextContent().trim());
            }
        }
        NodeList filters = webXml.getElementsByTagName("filter-name");
        for (int i = 0; i < filters.getLength(); i++) {
            String name = filters.item(i).getTextContent().trim();
            assertTrue(name, fe.getContext().containsBean(name));
        }

        Document xwork = parse(new File(RepositoryPagesTest.class.getResource("/xwork.xml").toURI()));
        NodeList actions = xwork.getElementsByTagName("action");
        assertTrue(actions.getLength() > 100);
        for (int i = 0; i < actions.getLength(); i++) {
            Element action = (Element) actions.item(i);
            String method = action.hasAttribute("method") ? action.getAttribute("method") : "execute";
            Class.forName(action.getAttribute("class")).getMethod(method);
            NodeList results = action.getElementsByTagName("result");
            for (int j = 0; j < results.getLength(); j++) {
                String page = results.item(j).getTextContent().trim();
                if (page.endsWith(".jsp")) {
                    assertTrue(action.getAttribute("name") + " " + page, new File(content, page).isFile());
                }
            }
        }
    }

    private static File findContent() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "src/main/home/content").isDirectory()) {
                return new File(dir, "src/main/home/content");
            }
        }
        throw new IllegalStateException("src/main/home/content not found");
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // xwork.xml names its DTD by URL; it is not fetched
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(file);
    }
}

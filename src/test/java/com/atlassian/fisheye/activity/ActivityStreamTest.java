package com.atlassian.fisheye.activity;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.rep.SpecificRepositorySearcher;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.web.WebTestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The activity stream of a scanned Git repository, behind the licence check. The
 * stream's repository provider (DelegatingRepositorySearcher) answers only under a licence that
 * includes FishEye; behind that check it hands the search to SpecificRepositorySearcher, which
 * this test asks with the search parameters ActivityStreamHandler builds from the request, and the
 * items are shown by the stream's HTML and RSS views.
 */
public class ActivityStreamTest {

    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static WebTestServer web;

    /** What ActivityStreamHandler does with the items once the providers have answered. */
    private static class StreamBehindTheCheck extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            ActivityItemSearchParams params = ActivityStreamHandler.constructSearchParams(request, 30, AppConfig.getsConfig().getTimezone(), "fe");
            ActivityItemList items = SpringContext.getComponentByClass(SpecificRepositorySearcher.class)
                    .findActivityItems(params, Principal.Anonymous.ANON, new ActivitySearchMonitor());
            request.setAttribute("activityItems", items.getItems());
            boolean rss = "true".equals(request.getParameter("RSS"));
            request.getRequestDispatcher(rss ? "/WEB-INF/jsp/activityStreamRSS.jsp" : "/WEB-INF/jsp/activitystreamAjax.jsp").forward(request, response);
        }
    }

    @BeforeClass
    public static void startWeb() throws Exception {
        web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9244,
                Collections.singletonMap("/test/activity", new StreamBehindTheCheck()));
    }

    @AfterClass
    public static void stopWeb() throws Exception {
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void streamListsTheCommitsAsHtmlAndRss() throws Exception {
        String[] commits = fe.run("git", "rev-list", "--all").trim().split("\n");
        assertEquals(4, commits.length);

        String html = web.get("/test/activity?repname=testrep&p=").text();
        for (String commit : commits) {
            assertTrue(html, html.contains("testrep - " + commit));
        }

        WebTestServer.Response rss = web.get("/test/activity?repname=testrep&p=&RSS=true");
        assertTrue(rss.contentType, rss.contentType.startsWith("application/rss+xml"));
        Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(rss.body));
        NodeList items = feed.getElementsByTagName("item");
        assertEquals(4, items.getLength());
        // newest first
        assertTrue(items.item(0).getTextContent(), items.item(0).getTextContent().contains(commits[0]));
    }
}

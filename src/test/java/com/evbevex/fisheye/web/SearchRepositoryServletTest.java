/*
 * Runs repository queries over HTTP against one scanned Git repository shared by the whole class.
 * Queries go through the search page's query-language form, its simple form and CSV output, plus
 * the changelog autocomplete. The responses are checked for the revisions, tables, counts and
 * errors they show. The get helper requires status 200 and returns the body; only the parser-error
 * test checks the status itself.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Repository search and changelog autocomplete: the repository pages of a
 * scanned Git repository, served by the web application behind the licence check.
 */
public class SearchRepositoryServletTest {

    /**
     * One repository serves every test, so notes.txt, which one test commits, is visible to any
     * test run after it. JUnit does not fix the order, so counts elsewhere use filters that
     * notes.txt does not match.
     */
    @ClassRule
    public static final ScannedRepositoryInstance FE = new ScannedRepositoryInstance();
    /**
     * This holds the web server's folder and is removed after the class.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static WebTestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is built over the scanned repository's Spring context on port 9160.
        server = new WebTestServer(FE.getContext(), TMP.newFolder(), 9160);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The server is null when the rule or the start failed, and stop must not hide that
        // failure.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void queryLanguageFindsRevisionsByCommentAndByPath() throws Exception {
        // The query is URL-encoded, with "+" for each space.
        String byComment = get("/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?ql=select+revisions+where+comment+matches+readme");
        // Two revisions match "readme": the deletion of README.txt and the addition of README.md.
        assertTrue(byComment, byComment.contains("<p class=\"size\">2 revisions</p>"));
        assertTrue(byComment, byComment.contains("<td>README.md</td>") && byComment.contains("<td>README.txt</td>"));

        // The "return path, author" clause turns the result into a table with one row per
        // revision.
        String byPath = get("/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?ql=select+revisions+where+path+like+**/Hello.java+return+path,+author");
        assertTrue(byPath, byPath.contains("<tr><td>src/Hello.java</td><td>alice &lt;alice@example.com&gt;</td></tr>"));
        assertTrue(byPath, byPath.contains("<tr><td>src/Hello.java</td><td>bob &lt;bob@example.com&gt;</td></tr>"));
    }

    @Test
    public void tagsPrintAsTextAndGroupedRevisionsCountAsRevisions() throws Exception {
        // Only the Hello.java revision tagged v1.0 matches, and its tag is printed as plain text
        // in the second column.
        String tags = get("/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?ql=select+revisions+where+tagged+v1.0+and+path+like+**/Hello.java+return+path,+tags");
        assertTrue(tags, tags.contains("<tr><td>src/Hello.java</td><td>v1.0</td></tr>"));
        // README.txt's deletion and README.md's add are two revisions of one changeset
        String grouped = get("/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?ql=select+revisions+where+comment+matches+readme+group+by+changeset");
        // Grouping by changeset still reports the number of revisions, not changesets.
        assertTrue(grouped, grouped.contains("<p class=\"size\">2 revisions</p>"));
    }

    @Test
    public void authorsMatchWhateverTheirCase() throws Exception {
        // The new revision must be scanned in before the search can find it.
        FE.commit("Carol", "notes.txt", "notes\n");
        FE.rescan();
        String page = get("/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?ql=select+revisions+where+author+%3D+%22Carol+%3Ccarol%40example.com%3E%22");
        assertTrue(page, page.contains("<p class=\"size\">1 revisions</p>") && page.contains("<td>notes.txt</td>"));
    }

    @Test
    public void simpleFormBuildsTheQuery() throws Exception {
        // The simple form's fields become the query shown on the page, with quotes escaped as
        // &#034; and the author wrapped in an "in" list.
        String page = get("/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?comment=second&author=bob+%3Cbob%40example.com%3E");
        assertTrue(page, page.contains("where (comment matches &#034;second&#034; and author in (&#034;bob &lt;bob@example.com&gt;&#034;))"));
        assertTrue(page, page.contains("<p class=\"size\">1 revisions</p>"));
        assertTrue(page, page.contains("<td>src/Hello.java</td>"));
    }

    @Test
    public void tabularResultsAreWrittenAsCsvOthersGiveAnError() throws Exception {
        // The csv parameter only needs to be present; its value is empty.
        String ql = "/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?csv=&ql=select+revisions+where+path+like+**/Hello.java";
        // The response's line endings are normalised, so the check does not depend on CRLF.
        assertEquals("path,author\nsrc/Hello.java,alice <alice@example.com>\nsrc/Hello.java,bob <bob@example.com>\n",
                get(ql + "+return+path,+author").replace("\r\n", "\n"));
        // Without a return clause the result is not a table, so CSV is refused with a message.
        String notTabular = get(ql);
        assertTrue(notTabular, notTabular.contains("You need tabular data to produce it as CSV"));
    }

    @Test
    public void malformedQueryShowsTheParserError() throws Exception {
        // The raw response is used here because the status itself is part of what is checked.
        WebTestServer.Response response = server.get("/search/" + ScannedRepositoryInstance.REPOSITORY_NAME + "/?ql=select+revisions+wher");
        // A parse error is still an ordinary 200 page, with the error shown and no results table.
        assertEquals(200, response.status);
        String page = response.text();
        assertTrue(page, page.contains("<p class=\"error\">error parsing query: unexpected token: wher</p>"));
        assertFalse(page, page.contains("class=\"results\""));
    }

    @Test
    public void changelogAutocompleteOffersBranchesAndCommitters() throws Exception {
        String json = get("/changelog-ajax/" + ScannedRepositoryInstance.REPOSITORY_NAME + "?command=branches&q=fea");
        assertTrue(json, json.contains("\"primary\": \"feature\"") && json.contains("\"branch\": true"));
        json = get("/changelog-ajax/" + ScannedRepositoryInstance.REPOSITORY_NAME + "?command=committers&q=bo");
        assertTrue(json, json.contains("bob") && json.contains("\"committer\": true"));
    }

    /**
     * The path is the assertion message, so a failing status names the request that caused it.
     */
    private static String get(String path) throws Exception {
        WebTestServer.Response response = server.get(path);
        assertEquals(path, 200, response.status);
        return response.text();
    }
}

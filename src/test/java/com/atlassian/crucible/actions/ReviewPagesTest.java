/*
 * Drives the review pages and their AJAX endpoints over HTTP, each call made as a named user
 * through the shared ReviewWebServer, and checks the HTML or flat JSON-like text that comes back.
 * The server, the three users and the two commit ids are set up once for the whole class. Each
 * test then makes its own review with createReview, which first calls token to get the form token
 * from a refused create. Ids needed by later calls, such as a file's frx id or a comment id, are
 * scraped from the rendered review page with firstMatch and value. Revision ids are read straight
 * from the model inside a transaction.
 */
package com.atlassian.crucible.actions;

import static com.atlassian.crucible.actions.ReviewWebServer.keyParams;
import static com.atlassian.crucible.actions.ReviewWebServer.keyQuery;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.wikirenderer.CrucibleLinkResolver;
import com.atlassian.crucible.wikirenderer.CrucibleWikiRenderer;
import com.atlassian.crucible.wikirenderer.FishEyeUserLink;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.gravatar.AvatarManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.StarKey;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.UnresolvedLink;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.syntax.LinkerService;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.MD5;
import com.evbevex.fisheye.web.WatchManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The review pages and their AJAX calls, asked over HTTP as a logged-in user would, behind the
 * licence check (see {@link ReviewWebServer}), over a scanned Git repository. Each test makes its
 * own review from a changeset: "second" (bob edits src/Hello.java) or the newest one (bob renames
 * README.txt to README.md).
 */
public class ReviewPagesTest {
    /**
     * A class rule, so one scanned repository and its context serve every test. Reviews, comments
     * and preferences written by one test stay visible to the others, which is why each test makes
     * a fresh review.
     */
    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    /**
     * Shared by all tests and helpers. It is created in startWeb and stopped in stopWeb, so it can
     * only be used once class setup has run.
     */
    private static ReviewWebServer web;
    /**
     * Full commit id of master~1, the changeset in which bob edits src/Hello.java.
     */
    private static String second;
    /**
     * Full commit id of master, the rename of README.txt to README.md. It is also the changeset
     * that token posts to get the token error.
     */
    private static String head;

    @BeforeClass
    public static void startWeb() throws Exception {
        web = new ReviewWebServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9201);
        // Each user must exist before any request is made as them. alice posts almost every call,
        // bob is the commit author and carol is the outsider.
        for (String user : new String[]{"alice", "bob", "carol"}) {
            web.addUser(user);
        }
        // git rev-parse ends its output with a newline, and trim removes it so the id can be
        // posted as csid.
        second = fe.run("git", "rev-parse", "master~1").trim();
        head = fe.run("git", "rev-parse", "master").trim();
    }

    @AfterClass
    public static void stopWeb() throws Exception {
        // The field is still null when startWeb failed before assigning it. The guard keeps a
        // setup failure from being hidden by a NullPointerException here.
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void reviewCreatedFromAChangesetShowsItsFile() throws Exception {
        // alice posts the create, yet the page lists bob as author, so the author is taken from
        // the changeset rather than from the poster.
        String key = createReview(second);

        String page = web.getAs("alice", "/cru/" + key).text();
        // A review made from a changeset starts in the Draft state.
        assertTrue(page, page.contains("<td>Draft</td>"));
        assertTrue(page, page.contains("src/Hello.java"));
        assertTrue(page, page.contains("<th>review.author</th><td>bob</td>"));
    }

    @Test
    public void reviewOfTwoChangesetsIsNamedAfterTheNewest() throws Exception {
        // csid is sent twice, once per changeset. The review's name comes from the newer one,
        // head, whose message is rename readme.
        String json = web.postAs("alice", "/cru/createReviewFromChangeset.do", "repo", ScannedRepositoryInstance.REPOSITORY_NAME,
                "csid", second, "csid", head, "atl_token", token("alice")).text();
        assertTrue(json, json.contains("\"result\": \"done\""));
        String page = web.getAs("alice", "/cru/" + value(json, "permaId")).text();
        assertTrue(page, page.contains("<th>review.name</th><td>rename readme</td>"));
    }

    @Test
    public void addingToAnUnknownReviewGivesTheActionsError() throws Exception {
        String token = token("alice");
        // The task parameter names an existing review to add the changeset to. CR-99 does not
        // exist, so the action answers with its own error and worked false.
        String json = web.postAs("alice", "/cru/createReviewFromChangeset.do", "repo", ScannedRepositoryInstance.REPOSITORY_NAME,
                "csid", head, "task", "CR-99", "atl_token", token).text();
        assertTrue(json, json.contains("\"errorMsg\": \"Review CR-99 not found.\""));
        assertTrue(json, json.contains("\"worked\": false"));
    }

    @Test
    public void blankReviewIsCreated() throws Exception {
        // Posted with no form token and no parameters, and it still answers done.
        String json = web.postAs("alice", "/cru/createBlankReview.do").text();
        assertTrue(json, json.contains("\"result\": \"done\""));
        String key = value(json, "permaId");
        assertTrue(web.getAs("alice", "/cru/" + key).text().contains("<td>Draft</td>"));
    }

    @Test
    public void emptyCommentIsRefusedAndACommentIsShown() throws Exception {
        String key = createReview(second);
        // Takes the first file row id on the page, which for this changeset is src/Hello.java.
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\"");

        // Whitespace-only text counts as empty, and the action refuses it with worked false.
        String refused = comment(key, frx, "  ", false);
        assertTrue(refused, refused.contains("\"worked\": false"));
        assertTrue(refused, refused.contains("no text was provided"));

        assertTrue(comment(key, frx, "Looks fine", false).contains("\"worked\": true"));
        // Read back as bob to show that the published comment is visible to users other than its
        // writer.
        assertTrue(web.getAs("bob", "/cru/" + key).text().contains("alice: Looks fine</li>"));
    }

    @Test
    public void lineCommentIsStoredWithItsRangeAndACommentIsEdited() throws Exception {
        String key = createReview(second);
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\"");
        // The to side is the file's newest revision in the review. A range sent with
        // toFrxRevisionId anchors the comment to lines of that revision.
        String rev = fileRevisionId(frx, false);
        String json = web.postAs("alice", "/cru/frxComment.do", keyParams(key, "frxId", frx, "toFrxRevisionId", rev,
                "toLineRange", "2-3", "newText", "Rename these", "draft", "false")).text();
        assertTrue(json, json.contains("\"worked\": true"));
        // The new comment's id comes back as CMT:<n>. The prefix is cut off because
        // retrieveComments takes the bare number, together with the frx and the revisions that
        // bound the view.
        String inline = web.getAs("alice", "/cru/retrieveComments.do?" + keyQuery(key) + "&inlineCommentsToRetrieve="
                + value(json, "comment").substring("CMT:".length()) + "&frxIds=" + frx + "&frxFromRevs=" + rev + "&frxToRevs=" + rev).text();
        assertTrue(inline, inline.contains("\"updatedInlineComments\": \"[Rename these (lines 2-3)]\""));
        // The second line comment goes on the from side, the file's oldest revision, so it is sent
        // with fromFrxRevisionId and fromLineRange.
        String from = fileRevisionId(frx, true);
        json = web.postAs("alice", "/cru/frxComment.do", keyParams(key, "frxId", frx, "fromFrxRevisionId", from,
                "fromLineRange", "1-2", "newText", "Was fine", "draft", "false")).text();
        // This view spans from the old revision to the new one, so frxFromRevs differs from
        // frxToRevs.
        inline = web.getAs("alice", "/cru/retrieveComments.do?" + keyQuery(key) + "&inlineCommentsToRetrieve="
                + value(json, "comment").substring("CMT:".length()) + "&frxIds=" + frx + "&frxFromRevs=" + from + "&frxToRevs=" + rev).text();
        assertTrue(inline, inline.contains("\"updatedInlineComments\": \"[Was fine (lines 1-2)]\""));

        comment(key, frx, "Looks fine", false);
        // Matching on the text as well picks this general comment's id rather than one of the line
        // comments added above.
        String commentId = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"comment-(\\d+)\">alice: Looks fine<");
        // Sending commentId with no range edits the existing comment's text instead of adding a
        // new comment.
        String edited = web.postAs("alice", "/cru/frxComment.do", keyParams(key, "frxId", frx, "commentId", commentId,
                "newText", "Looks good", "draft", "false")).text();
        assertTrue(edited, edited.contains("\"worked\": true"));
        // The same id now carries the new text, so the edit replaced the comment rather than
        // adding one.
        assertTrue(web.getAs("bob", "/cru/" + key).text().contains("id=\"comment-" + commentId + "\">alice: Looks good</li>"));
    }

    @Test
    public void lineCommentIsMovedToTheOldSide() throws Exception {
        String key = createReview(second);
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\"");
        String rev = fileRevisionId(frx, false);
        String from = fileRevisionId(frx, true);
        String json = web.postAs("alice", "/cru/frxComment.do", keyParams(key, "frxId", frx, "toFrxRevisionId", rev,
                "toLineRange", "2-3", "newText", "Rename these", "draft", "false")).text();
        String id = value(json, "comment").substring("CMT:".length());
        json = web.postAs("alice", "/cru/frxComment.do", keyParams(key, "frxId", frx, "commentId", id, "toFrxRevisionId", rev,
                "toLineRange", "", "fromFrxRevisionId", from, "fromLineRange", "1-2", "newText", "Was fine", "draft", "false")).text();
        assertTrue(json, json.contains("\"worked\": true"));
        String inline = web.getAs("alice", "/cru/retrieveComments.do?" + keyQuery(key) + "&inlineCommentsToRetrieve=" + id
                + "&frxIds=" + frx + "&frxFromRevs=" + from + "&frxToRevs=" + rev).text();
        // Read back by the same id, the comment now reports only its old-side range.
        assertTrue(inline, inline.contains("\"updatedInlineComments\": \"[Was fine (lines 1-2)]\""));
    }

    @Test
    public void draftIsPublishedAndAnotherDiscarded() throws Exception {
        String key = createReview(second);
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\"");
        web.approve("alice", key);
        // draft true keeps the comment unpublished, and the page marks it (draft) for alice.
        comment(key, frx, "Rename this", true);
        assertTrue(web.getAs("alice", "/cru/" + key).text().contains("alice: Rename this (draft)</li>"));

        // publish acts on all of alice's drafts in this review at once, which brings her draft
        // count to 0.
        String json = web.postAs("alice", "/cru/draftComments.do", keyParams(key, "action", "publish")).text();
        assertTrue(json, json.contains("\"worked\": true"));
        String page = web.getAs("alice", "/cru/" + key).text();
        assertTrue(page, page.contains("alice: Rename this</li>"));
        assertTrue(page, page.contains("<th>myDraftCommentCount</th><td>0</td>"));

        comment(key, frx, "On second thought", true);
        // delete discards drafts only. The comment published above stays, and the new draft goes.
        json = web.postAs("alice", "/cru/draftComments.do", keyParams(key, "action", "delete")).text();
        assertTrue(json, json.contains("\"worked\": true"));
        page = web.getAs("alice", "/cru/" + key).text();
        assertFalse(page, page.contains("On second thought"));
        assertTrue(page, page.contains("alice: Rename this</li>"));
        assertTrue(page, page.contains("<th>myDraftCommentCount</th><td>0</td>"));
    }

    @Test
    public void commentIsMarkedReadAndDeleted() throws Exception {
        String key = createReview(second);
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\"");
        web.approve("alice", key);
        comment(key, frx, "Typo here", false);
        String commentId = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"comment-(\\d+)\"");

        // bob, who did not write the comment, marks it read, so his unread count drops by one.
        String read = web.postAs("bob", "/cru/commentReadStatus.do", keyParams(key, "commentId", commentId, "markAsRead", "true")).text();
        assertTrue(read, read.contains("\"unreadCommentCountDelta\": \"-1\""));

        // Deleting the one comment answers with a count delta of -1, and its text leaves the page.
        String deleted = web.postAs("alice", "/cru/deleteComment.do", keyParams(key, "commentId", commentId)).text();
        assertTrue(deleted, deleted.contains("\"commentCountDelta\": \"-1\""));
        assertFalse(web.getAs("alice", "/cru/" + key).text().contains("Typo here"));
    }

    @Test
    public void detailsAreEditedAndWrittenToTheHistoryCsv() throws Exception {
        String key = createReview(second);
        // command success is the save step of the details form. title, description and allowJoin
        // are the fields changed.
        String json = web.postAs("alice", "/cru/editReviewDetails.do", keyParams(key, "command", "success",
                "title", "Greeting", "description", "Says hi", "allowJoin", "true")).text();
        assertTrue(json, json.contains("\"worked\": true"));
        String page = web.getAs("alice", "/cru/" + key).text();
        assertTrue(page, page.contains("<th>review.name</th><td>Greeting</td>"));
        assertTrue(page, page.contains("<th>review.allowReviewerToJoin</th><td>true</td>"));

        // Kept as a Response rather than text, so that its content type can be checked too.
        ReviewWebServer.Response csv = web.getAs("alice", "/cru/reviewHistory-csv.do?" + keyQuery(key));
        assertTrue(csv.contentType, csv.contentType.startsWith("text/csv"));
        assertTrue(csv.text(), csv.text().startsWith("Date,User,Action,Details,Entity ID,Old value,New value"));
        assertTrue(csv.text(), csv.text().contains(",alice,REVIEW_CREATED,"));
        // History rows follow the header columns. The title change row has details Greeting, an
        // empty entity id, old value second (the changeset's message) and new value Greeting.
        assertTrue(csv.text(), csv.text().contains(",alice,REVIEW_TITLE_CHANGED,Greeting,,second,Greeting"));
    }

    @Test
    public void reviewerIsAddedWhenEditingTheDetails() throws Exception {
        String key = createReview(second);
        // reviewers takes user ids, not names, so carol's stored id is looked up through the
        // UserDAO bean.
        String carol = String.valueOf(fe.getContext().getBean(UserDAO.class).getByUsername("carol").getId());
        String json = web.postAs("alice", "/cru/editReviewDetails.do", keyParams(key, "command", "success", "reviewers", carol)).text();
        assertTrue(json, json.contains("\"worked\": true"));
        String page = web.getAs("alice", "/cru/" + key).text();
        assertTrue(page, page.contains("<th>review.reviewers</th><td><ul><li>carol</li>"));
    }

    @Test
    public void revisionsOfAChangesetAreAddedAndFilesRemoved() throws Exception {
        String key = createReview(second);
        // add with a csid puts that changeset's file revisions into the review, and the answer
        // names the files added.
        String json = web.postAs("alice", "/cru/editRevisionsAjax.do", keyParams(key, "command", "add",
                "sourceName", ScannedRepositoryInstance.REPOSITORY_NAME, "csid", head)).text();
        assertTrue(json, json.contains("\"worked\": true"));
        assertTrue(json, json.contains("README.md"));
        // Matching on the file name picks README.md's row, because the review now holds more than
        // one file.
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\">README.md</li>");

        // remove takes a single frx id, and the other files stay.
        json = web.postAs("alice", "/cru/editRevisionsAjax.do", keyParams(key, "command", "remove",
                "sourceName", ScannedRepositoryInstance.REPOSITORY_NAME, "frxId", frx)).text();
        assertTrue(json, json.contains("\"worked\": true"));
        String page = web.getAs("alice", "/cru/" + key).text();
        assertFalse(page, page.contains(">README.md</li>"));
        assertTrue(page, page.contains(">src/Hello.java</li>"));
        // removeAll, on a review with no comments, leaves the file list empty.
        json = web.postAs("alice", "/cru/editRevisionsAjax.do", keyParams(key, "command", "removeAll",
                "sourceName", ScannedRepositoryInstance.REPOSITORY_NAME)).text();
        assertTrue(json, json.contains("\"worked\": true"));
        assertTrue(web.getAs("alice", "/cru/" + key).text().contains("<th>review.frxs</th><td><ul></ul></td>"));
    }

    /** The changeset "head" (the rename) gives two files, README.md and README.txt. */
    @Test
    public void removeAllKeepsACommentedFileAndSaysWhy() throws Exception {
        // Built from head and then given second, so it holds three files, of which only
        // src/Hello.java gets a comment.
        String key = createReview(head);
        web.postAs("alice", "/cru/editRevisionsAjax.do", keyParams(key, "command", "add",
                "sourceName", ScannedRepositoryInstance.REPOSITORY_NAME, "csid", second));
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\">src/Hello.java</li>");
        web.approve("alice", key);
        comment(key, frx, "Keep this", false);
        // removeAll drops the two uncommented files and reports the count in actionMessages. The
        // commented file it kept is listed in messages, with its quotes HTML-escaped as &#039;.
        String json = web.postAs("alice", "/cru/editRevisionsAjax.do", keyParams(key, "command", "removeAll",
                "sourceName", ScannedRepositoryInstance.REPOSITORY_NAME)).text();
        assertTrue(json, json.contains("\"actionMessages\": \"[Removed 2 revisions.]\""));
        assertTrue(json, json.contains("\"messages\": \"[Could not remove &#039;src/Hello.java&#039;. It has already been removed or it has comments.]\""));
        String csv = web.getAs("alice", "/cru/reviewHistory-csv.do?" + keyQuery(key)).text();
        // No REVIEW_FRX_REMOVED row names the kept file's frx id, so the history records only the
        // removals that took place.
        assertFalse(csv, csv.contains(",REVIEW_FRX_REMOVED,," + frx + ","));
    }

    @Test
    public void userJoinsAReviewOpenToJoin() throws Exception {
        String key = createReview(second);
        // carol is not a reviewer and joining is not allowed yet, so she is told to contact alice.
        String refused = web.postAs("carol", "/cru/joinReview.do", keyParams(key)).text();
        assertTrue(refused, refused.contains("contact alice to join this review"));

        // Once allowJoin is set through the details form, the same join call adds carol to the
        // review.
        web.postAs("alice", "/cru/editReviewDetails.do", keyParams(key, "command", "success", "allowJoin", "true"));
        web.postAs("carol", "/cru/joinReview.do", keyParams(key));
        assertTrue(web.getAs("alice", "/cru/" + key).text().contains("<li>carol</li>"));
    }

    @Test
    public void reviewIsOnTheDashboardInSearchAndInTheFeed() throws Exception {
        String key = createReview(head);
        // Approved first. The feed checked below uses the allOpenReviews filter.
        web.approve("alice", key);
        // Listings show the review as its key, a colon and its name, which comes from head's
        // commit message.
        String name = key + ": rename readme";

        assertTrue(web.getAs("alice", "/cru").text().contains(name));
        assertTrue(web.getAs("alice", "/cru/searchReviews.do?query=readme").text().contains(name));
        assertTrue(web.getAs("alice", "/cru/projectDashboard.do?projectKey=CR").text().contains(name));
        ReviewWebServer.Response rss = web.getAs("alice", "/cru/rssReviewQuery.do?filter=allOpenReviews");
        assertTrue(rss.text(), rss.text().contains("<title>" + name + "</title>"));
    }

    @Test
    public void anUnknownFilterLeavesTheDashboardWorking() throws Exception {
        // The answer to this call is ignored. The check is that the next plain /cru load still
        // returns 200.
        web.getAs("carol", "/cru?filter=nosuch");
        ReviewWebServer.Response dashboard = web.getAs("carol", "/cru");
        assertEquals(dashboard.toString(), 200, dashboard.status);
    }

    @Test
    public void pollAndCommentRefreshAnswerInJson() throws Exception {
        String key = createReview(second);
        String poll = web.getAs("alice", "/cru/reviewUpdated.do?" + keyQuery(key) + "&reviewRenderTime=1").text();
        assertTrue(poll, poll.contains("\"worked\": true"));
        // With no comment or frx ids given, retrieveComments still answers worked true.
        String comments = web.getAs("alice", "/cru/retrieveComments.do?" + keyQuery(key)).text();
        assertTrue(comments, comments.contains("\"worked\": true"));
    }

    @Test
    public void autocompletesFindUsersReviewsAndProjects() throws Exception {
        String key = createReview(second);
        // Each finder matches on the q prefix and names its result field differently:
        // user_username, username, projKey or permaId.
        assertTrue(web.getAs("alice", "/cru/reviewerFinder.do?q=bo").text().contains("\"user_username\": \"bob\""));
        assertTrue(web.getAs("alice", "/cru/userFinder.do?q=car").text().contains("\"username\": \"carol\""));
        assertTrue(web.getAs("alice", "/cru/activeUserFinder.do?q=car").text().contains("\"username\": \"carol\""));
        // The project with key CR is found by the prefix Def of its name.
        assertTrue(web.getAs("alice", "/cru/projectFinder.do?q=Def").text().contains("\"projKey\": \"CR\""));
        // Reviews are found by name, and this one is named second after its changeset's message.
        assertTrue(web.getAs("alice", "/cru/reviewFinder.do?q=second").text().contains("\"permaId\": \"" + key + "\""));
    }

    @Test
    public void commentsAreFoundBySearch() throws Exception {
        String key = createReview(second);
        String frx = firstMatch(web.getAs("alice", "/cru/" + key).text(), "id=\"frx-(\\d+)\"");
        web.approve("alice", key);
        comment(key, frx, "Spelling mistake", false);
        comment(key, frx, "Fine otherwise", false);
        // The search matches on comment text. It returns only the comment containing Spelling,
        // labelled with its review key.
        String page = web.getAs("alice", "/cru/commentSearch.do?query=Spelling").text();
        assertTrue(page, page.contains(key + ": Spelling mistake"));
        assertFalse(page, page.contains("Fine otherwise"));
    }

    @Test
    public void snippetIsCreatedFromTheForm() throws Exception {
        assertTrue(web.getAs("alice", "/snippet").text().contains("<h1>CreateSnippetAction</h1>"));
        // A successful create answers with a 302 redirect whose Location holds the new snippet's
        // path.
        ReviewWebServer.Response created = web.postAs("alice", "/cru/createSnippet-createSnippet.do",
                "title", "hello", "uploadText", "echo hello\n", "extension", "sh", "projectKey", "CR");
        assertEquals(302, created.status);
        // Cuts off everything before /snippet/ in the redirect, keeping a path that can be fetched
        // through the server again.
        String snippet = created.location.substring(created.location.indexOf("/snippet/"));
        String page = web.getAs("alice", snippet).text();
        assertTrue(page, page.contains("<th>review.name</th><td>hello</td>"));
    }

    @Test
    public void notificationPreferencesAreSaved() throws Exception {
        // The two values are saved as carol's preferences, and the default view echoes them back.
        web.postAs("carol", "/cru/editCruciblePrefs.do", "notifyComment", "1", "notifyMyActions", "true");
        String page = web.getAs("carol", "/cru/editCruciblePrefs-default.do").text();
        assertTrue(page, page.contains("<th>notifyComment</th><td>1</td>"));
        assertTrue(page, page.contains("<th>notifyMyActions</th><td>true</td>"));
    }

    /** The preferences are saved and read back, the form showing the user's name and email. */
    @Test
    public void profilePreferencesAreSavedAndReadBack() throws Exception {
        // A save with valid values. The default view then shows them back in its form fields.
        web.postAs("bob", "/profile/editUserSettings.do", "displayName", "bob", "email", "bob@example.com", "timezone", "Europe/Paris", "profile.changesetsPerPage", "15");
        String page = web.getAs("bob", "/profile/editUserSettings-default.do").text();
        assertTrue(page, page.contains("<input name=\"email\" value=\"bob@example.com\"/>"));
        assertTrue(page, page.contains("<option selected>Europe/Paris</option>"));
        assertTrue(page, page.contains("<input name=\"profile.changesetsPerPage\" value=\"15\"/>"));
        // Saving again with an empty email fails validation, and the page shows the message for
        // the missing field.
        page = web.postAs("bob", "/profile/editUserSettings.do", "displayName", "bob", "email", "").text();
        assertTrue(page, page.contains("A value must be provided for email address"));
    }

    /**
     * The favourites, a watch deleted (the watch list and its mail setting need a FishEye
     * licence: 404 here) and an uploaded avatar, from the profile pages
     */
    @Test
    public void favouritesWatchesAndAvatarFromTheProfile() throws Exception {
        // Wraps carol's stored user so the star manager can record stars for her.
        final UserLogin carol = new UserLogin(fe.getContext().getBean(UserDAO.class).getByUsername("carol"), null, null);
        // The stars are written inside a transaction run by the TxTemplate bean.
        fe.getContext().getBean(TxTemplate.class).execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                StarManager stars = fe.getContext().getBean(StarManager.class);
                // Only the leading values are set: the kind, the repository and, for the
                // directory, the path src. The trailing nulls leave the rest unset.
                stars.addStar(new StarKey("repository", "testrep", null, null, null, null, null, null, null, null, null, null, null), carol);
                stars.addStar(new StarKey("directory", "testrep", "src", null, null, null, null, null, null, null, null, null, null), carol);
                return null;
            }
        });
        String page = web.getAs("carol", "/profile/editUserSettings-loadFavourites.do").text();
        // The favourites page counts both stars and shows the directory as repository/path, here
        // testrep/src.
        assertTrue(page, page.contains("<p>2 favourites</p>") && page.contains("<td>repository</td><td>testrep</td>") && page.contains("<td>directory</td><td>testrep/src</td>"));

        web.getAs("carol", "/browse/testrep/src?watch=on");
        web.getAs("carol", "/browse/testrep/README.md?watch=on");
        WatchManager watches = AppConfig.getsConfig().getWatchManager();
        // watchID -1 matches no watch and answers 200. A real id reaches the licensed part and
        // answers 404, as the method comment says.
        assertEquals(200, web.postAs("carol", "/profile/editUserSettings-deleteWatch.do", "watchID", "-1").status);
        assertEquals(404, web.postAs("carol", "/profile/editUserSettings-deleteWatch.do", "watchID", "" + watches.getWatchesForUser("carol").get(0).getId()).status);
        assertEquals(404, web.postAs("carol", "/profile/editUserSettings-updateWatchSettings.do", "profile.watchMode", "1").status);
        // The 404 answers left the watch list untouched, with one watch for carol.
        assertEquals(1, watches.getWatchesForUser("carol").size());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 4x4 RGB image as PNG in memory, for the valid upload below.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Bytes that are not an image, although labelled image/png, are refused with a field error
        // on avatar.
        page = web.postFile("carol", "/profile/editUserSettings-uploadAvatar.do", "avatar", "image/png", "not an image".getBytes("UTF-8")).text();
        assertTrue(page, page.contains("avatar: The image could not be read."));
        page = web.postFile("carol", "/profile/editUserSettings-uploadAvatar.do", "avatar", "image/png", png.toByteArray()).text();
        assertFalse(page, page.contains("class=\"error\""));
        // The avatar is stored under the MD5 hash of the username. A last-modified time above 0
        // shows that it was saved.
        assertTrue(fe.getContext().getBean(AvatarManager.class).getAvatarLastModified(MD5.hash("carol")) > 0);
    }

    /**
     * The dashboard, a user's page with their commits (the review counts need the
     * licence), and the home page, which sends a logged-in user to the dashboard.
     */
    @Test
    public void dashboardAndUserPageShowTheUsersValues() throws Exception {
        String page = web.getAs("bob", "/fe/user.do?name=alice").text();
        // bob reads alice's page. Her totalCommits is 2, and toReview stays 0 because review
        // counts need the licence.
        assertTrue(page, page.contains("<tr><th>totalCommits</th><td>2</td></tr>"));
        assertTrue(page, page.contains("<tr><th>toReview</th><td>0</td></tr>"));
        // userFirstCommit must be filled in, because alice has commits.
        assertFalse(page, page.contains("<th>userFirstCommit</th><td></td>"));
        // An unknown user name gives 404 rather than an empty page.
        assertEquals(404, web.getAs("bob", "/fe/user.do?name=nobody").status);

        page = web.getAs("alice", "/fe/dashboard.do").text();
        assertTrue(page, page.contains("<h2>Dashboard of alice</h2>\n<p>Reviews to do: "));
        // A logged-in user is redirected to the dashboard. With no user (null), home.do renders
        // the activity list instead.
        assertTrue(web.getAs("alice", "/fe/home.do").location.endsWith("/fe/dashboard.do"));
        assertTrue(web.getAs(null, "/fe/home.do").text().contains("<ul class=\"activity\">"));
    }

    @Test
    public void contentIsPickedFromTheRepository() throws Exception {
        String key = createReview(second);
        // With a path of the form /repository/directory, editBrowse renders in browse mode.
        String browse = web.getAs("alice", "/cru/editBrowse.do?" + keyQuery(key) + "&path=/testrep/src").text();
        assertTrue(browse, browse.contains("<th>editMode</th><td>browse</td>"));

        // addSearch runs the query under /testrep/ and adds the revisions it selects, here
        // README.md, to the review.
        web.postAs("alice", "/cru/editSearch-addSearch.do", keyParams(key, "path", "/testrep/",
                "search", "select revisions where path = README.md"));
        assertTrue(web.getAs("alice", "/cru/" + key).text().contains(">README.md</li>"));

        // Sets the review's default repository to the scanned one, and only worked is checked.
        String json = web.postAs("alice", "/cru/setReviewDefaultRepo.do", keyParams(key, "repoName", ScannedRepositoryInstance.REPOSITORY_NAME)).text();
        assertTrue(json, json.contains("\"worked\": true"));
    }

    @Test
    public void patchIsUploadedFoundAndAnchored() throws Exception {
        String key = createReview(head);
        // bob's edit of src/Hello.java as git writes it
        String patch = fe.run("git", "show", "--format=", "master~1");
        // The patch is added under /testrep/. The answer page carries the uploaded patch's id,
        // which the next calls use.
        String page = web.postAs("alice", "/cru/addPatch.do", keyParams(key, "path", "/testrep/", "uploadText", patch)).text();
        String patchId = firstMatch(page, "<th>uploadedPatchId</th><td>(\\d+)</td>");
        String view = web.getAs("alice", "/cru/" + key).text();
        // The patched file shows in the review even though it came from a patch rather than a
        // changeset.
        assertTrue(view, view.contains("Hello.java</li>"));

        String found = web.getAs("alice", "/cru/iterablePatches.do?" + keyQuery(key) + "&patchId=" + patchId).text();
        assertTrue(found, found.contains("\"patchId\": \"" + patchId + "\""));
        // An empty anchorPath anchors at the repository root. stripCount 1 drops the leading a/
        // and b/ that git puts on patch paths.
        String anchored = web.postAs("alice", "/cru/anchorPatch.do", keyParams(key, "patchId", patchId,
                "anchorSource", ScannedRepositoryInstance.REPOSITORY_NAME, "anchorPath", "", "stripCount", "1")).text();
        assertTrue(anchored, anchored.contains("\"anchorSucceeded\": \"true\""));
    }

    @Test
    public void reviewersAreSuggested() throws Exception {
        // Reviews the oldest of the three commits named in this class, master~2.
        String first = fe.run("git", "rev-parse", "master~2").trim();
        String key = createReview(first);
        // An empty q asks for suggestions without filtering by name.
        String json = web.getAs("alice", "/cru/suggestReviewers.do?" + keyQuery(key) + "&q=").text();
        // bob made three of the repository's commits; alice is the review's author and moderator
        assertTrue(json, json.contains("\"crucibleUser_username\": \"bob\""));
        assertFalse(json, json.contains("\"crucibleUser_username\": \"alice\""));
    }

    @Test
    public void wikiUserLinksPointToKnownUsersOnly() throws Exception {
        // Built by hand from the linker and user manager beans rather than taken from the
        // renderer.
        CrucibleLinkResolver resolver = new CrucibleLinkResolver(fe.getContext().getBean(LinkerService.class),
                fe.getContext().getBean(UserManager.class));
        // The renderer bean sets up the context before any link is resolved.
        RenderContext context = ((CrucibleWikiRenderer) fe.getBean("crucibleWikiRenderer")).setupRenderContextProperties(new RenderContext());

        // ~name is a user link. A known user gives a link whose URL ends in /user/name and whose
        // body is the name.
        Link user = resolver.createLink(context, "~bob");
        assertTrue(user instanceof FishEyeUserLink);
        assertTrue(user.getUrl(), user.getUrl().endsWith("/user/bob"));
        assertEquals("bob", user.getLinkBody());
        // The text before | is a label, and the part after it is still resolved as the user.
        assertTrue(resolver.createLink(context, "Bob|~bob") instanceof FishEyeUserLink);
        // An unknown user gives an UnresolvedLink instead of a user link.
        assertTrue(resolver.createLink(context, "~nobody") instanceof UnresolvedLink);
    }

    @Test
    public void issueTrackerCallsAnswerWithTheirOwnErrorsWhenNoTrackerIsLinked() throws Exception {
        String key = createReview(second);
        web.approve("alice", key);
        // With no tracker linked, the status map is empty, {}.
        assertTrue(web.getAs("alice", "/cru/commentIssueStatus.do?" + keyQuery(key)).text().contains("\"commentStatuses\": \"{}\""));
        // Nothing is resolved, so the count is 0.
        assertTrue(web.postAs("alice", "/cru/resolveAllReviewSubtasks.do", keyParams(key)).text().contains("\"resolved\": \"0\""));
        String time = web.postAs("alice", "/cru/updateTimeInJira.do", keyParams(key, "issueKey", "ABC-1", "timeSpent", "1h")).text();
        // The error names this review's key, as returned by createReview.
        assertTrue(time, time.contains("\"errorMsg\": \"Review " + key + " does not have a linked JIRA issue\""));
        // Not tied to the review, so it is posted without keyParams, with an app link id x that
        // does not exist.
        String ignore = web.postAs("alice", "/cru/ignoreLinkedApplication.do", "appLinkId", "x").text();
        assertTrue(ignore, ignore.contains("\"errorMsg\": \"No application link with id x exists.\""));
    }

    /** Creates a review of the changeset as alice: the first call answers with the form token. */
    private static String createReview(String csid) throws Exception {
        // The token from the earlier refused call lets this create go through and answer done.
        String json = web.postAs("alice", "/cru/createReviewFromChangeset.do", "repo", ScannedRepositoryInstance.REPOSITORY_NAME,
                "csid", csid, "atl_token", token("alice")).text();
        assertTrue(json, json.contains("\"result\": \"done\""));
        // permaId is the review key, which the tests then use in paths such as /cru/<key>.
        return value(json, "permaId");
    }

    private static String token(String user) throws Exception {
        // Having no atl_token, this post is refused with xsrfError, and the answer carries the
        // token to use.
        String json = web.postAs(user, "/cru/createReviewFromChangeset.do", "repo", ScannedRepositoryInstance.REPOSITORY_NAME, "csid", head).text();
        // Fails the calling test if the server does not ask for the token.
        assertTrue(json, json.contains("\"result\": \"xsrfError\""));
        return value(json, "xsrfToken");
    }

    private static String comment(String key, String frx, String text, boolean draft) throws Exception {
        // Always posted as alice. With no range or revision sent, the comment is a general one on
        // the file.
        return web.postAs("alice", "/cru/frxComment.do", keyParams(key, "frxId", frx, "newText", text, "draft", String.valueOf(draft))).text();
    }

    /** The id of the file's oldest revision in the review (from), or its newest, the "to" end of its revision slider. */
    private static String fileRevisionId(final String frx, final boolean from) throws Exception {
        // Reads the model inside a transaction run by the TxTemplate bean. The Integer id is
        // turned into text so it can be posted.
        return String.valueOf(fe.getContext().getBean(TxTemplate.class).execute(new TxCallback<Integer>() {
            public Integer doInTransaction(TransactionStatus status) {
                FileRevisionExtraInfo info = FRXManager.getById(Integer.valueOf(frx));
                // from true picks getFromFRXRevision, and false picks getFileFRXRevision.
                return (from ? info.getFromFRXRevision() : info.getFileFRXRevision()).getId();
            }
        }));
    }

    private static String value(String json, String name) {
        // Matches a flat "name": "value" pair with exactly one space after the colon, and the
        // value stops at the first quote. For {"permaId": "CR-5"} and the name permaId, it returns
        // CR-5.
        return firstMatch(json, "\"" + name + "\": \"([^\"]*)\"");
    }

    private static String firstMatch(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A missing match fails the test, with the regex and the whole text in the message,
        // instead of returning null.
        assertTrue(regex + " in " + text, m.find());
        // Returns group 1, so every regex passed in needs a capture group.
        return m.group(1);
    }
}

/*
 * Drives the review admin pages over HTTP against one scanned instance shared by every test in the
 * class. A single ReviewWebServer on port 9203 starts once before the tests, with a system
 * administrator "admin" and a plain user "bob", and stops after them. Each test posts forms or
 * gets pages as one of these users, then checks the status, the redirect location or fragments of
 * the page text.
 */
package com.atlassian.crucible.actions.admin;

import com.atlassian.crucible.actions.ReviewWebServer;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The review admin pages, asked over HTTP by a system administrator behind the licence check (see
 * {@link ReviewWebServer}): projects, permission schemes, content roots, defect classifications
 * and the database settings.
 */
public class ReviewAdminPagesTest {
    /**
     * As a class rule the instance and its database are built once and shared by all tests, so
     * changes one test makes stay for the others.
     */
    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static ReviewWebServer web;

    @BeforeClass
    public static void startWeb() throws Exception {
        // The port is fixed, so 9203 must be free while the class runs; the server works in "web"
        // under the instance directory.
        web = new ReviewWebServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9203);
        web.addUser("admin");
        web.addUser("bob");
        // Only admin becomes a system administrator; bob stays a plain user, whom the permission
        // scheme test expects to be refused.
        web.makeSysAdmin("admin");
    }

    @AfterClass
    public static void stopWeb() throws Exception {
        // web is still null if startWeb threw before assigning it, and the guard keeps that
        // failure from being hidden by a NullPointerException.
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void projectIsCreatedListedAndEdited() throws Exception {
        // The form carries no id, so a new project is created; a 302 back to the project list
        // shows it was saved.
        ReviewWebServer.Response saved = web.postAs("admin", "/admin/updateReviewProject.do", "projectData.name", "Tools",
                "projectData.key", "TL", "projectData.permissionSchemeId", "1", "moderatorEnabled", "true");
        assertEquals(302, saved.status);
        assertTrue(saved.location, saved.location.endsWith("/admin/listReviewProjects.do"));
        assertTrue(web.getAs("admin", "/admin/listReviewProjects.do").text().contains("<li class=\"project\">TL: Tools</li>"));
        assertTrue(web.getAs("admin", "/admin/editReviewProject.do?id=2").text().contains("TL: Tools"));
    }

    // A project's default objectives are stored as typed, so a new review in it starts with them
    @Test
    public void projectDefaultObjectivesAreStoredAsGiven() throws Exception {
        web.postAs("admin", "/admin/updateReviewProject.do", "projectData.name", "Docs", "projectData.key", "DOC",
                "projectData.permissionSchemeId", "1", "projectData.defaultObjectives", "Check the tests");
        // The reply is JSON, and the first review in project DOC gets the perma id DOC-1.
        String json = web.postAs("admin", "/cru/createBlankReview.do", "projectKey", "DOC").text();
        assertTrue(json, json.contains("\"permaId\": \"DOC-1\""));
        // The server's filter rewrites /cru/DOC-1 into the review page with DOC and 1 as its key
        // parameters.
        String review = web.getAs("admin", "/cru/DOC-1").text();
        assertTrue(review, review.contains("<th>review.description</th><td>Check the tests</td>"));
    }

    @Test
    public void permissionSchemeIsRenamedAndOthersAreSentToLogIn() throws Exception {
        String scheme = web.getAs("admin", "/admin/editPermScheme.do?id=1").text();
        assertTrue(scheme, scheme.contains("<tr><td>Approve</td><td>false</td><td>false</td>\n<td></td><td></td><td>moderator </td></tr>"));
        web.postAs("admin", "/admin/renamePermScheme.do", "id", "1", "newPSName", "standard");
        assertTrue(web.getAs("admin", "/admin/listPermSchemes.do").text().contains("<li class=\"scheme\">standard</li>"));

        // a signed-in system administrator needs no admin log in
        assertTrue(web.getAs("admin", "/admin/login-default.do").location.endsWith("/admin/systemInfo-default.do"));
        // bob is not a system administrator, so the admin page redirects him to the admin log in
        // instead of listing the schemes.
        ReviewWebServer.Response refused = web.getAs("bob", "/admin/listPermSchemes.do");
        assertEquals(302, refused.status);
        assertTrue(refused.location, refused.location.contains("/admin/login-default.do"));
    }

    @Test
    public void contentRootIsAddedToAProject() throws Exception {
        // An empty path gets a field error and the form comes back instead of a redirect.
        String refused = web.postAs("admin", "/admin/projectContentRoot-addPath.do", "id", "1", "rep", ScannedRepositoryInstance.REPOSITORY_NAME, "path", "").text();
        assertTrue(refused, refused.contains("path: Please enter a path"));
        web.postAs("admin", "/admin/projectContentRoot-addPath.do", "id", "1", "rep", ScannedRepositoryInstance.REPOSITORY_NAME, "path", "/src");
        String page = web.getAs("admin", "/admin/projectContentRoot-viewProject.do?id=1").text();
        assertTrue(page, page.contains("<li class=\"root\">testrep:/src</li>"));
    }

    @Test
    public void defectClassificationsMakeANewMetricsVersion() throws Exception {
        String before = web.getAs("admin", "/admin/editDefectClassifications-default.do").text();
        // The metrics version starts at 1 before any classification is saved.
        assertTrue(before, before.contains("<th>metricsVersion</th><td>1</td>"));

        // The repeated values[severity] parameters give the field its values in order, Low then
        // High; saving raises the metrics version from 1 to 2.
        String after = web.postAs("admin", "/admin/editDefectClassifications.do", "fields", "severity",
                "label[severity]", "Severity", "values[severity]", "Low", "values[severity]", "High").text();
        assertTrue(after, after.contains("<th>metricsVersion</th><td>2</td>"));
        assertTrue(after, after.contains("severity[Low, High]"));
    }

    @Test
    public void databaseSettingsAreShownAndTheConnectionTested() throws Exception {
        // The instance runs on the embedded HSQL database, so the page shows dbType=hsql, and
        // testing the current connection reports that it worked.
        assertTrue(web.getAs("admin", "/admin/editDatabase.do").text().contains("dbType=hsql"));
        String json = web.postAs("admin", "/admin/testDBConnection.do").text();
        assertTrue(json, json.contains("\"worked\": true"));
    }
}

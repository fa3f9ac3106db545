/*
 * Runs one review through the whole store and reload path, each step as a callback that
 * instance.asUser runs as the named user with a TransactionStatus. The first callback creates a
 * project, a review with a reviewer, patch revisions and a comment, then approves it and hands out
 * only the permaId. The second callback tries an approve that must be refused. The instance is
 * then closed and a new one is opened on the same folder. A third callback reads everything back
 * by permaId, including the search index and the all-comments mail text.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.AllCommentsEmail;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.fisheye.user.UserManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A project and a review with participants, patch revisions and a comment, stored through the
 * managers of the running program's context on a fresh instance, moved through its states and
 * read back after the context is closed and reopened over the same instance.
 */
public class ReviewStoreTest {
    /**
     * A one-hunk unified diff of a single file, so the review ends up with exactly one file
     * revision, which is checked after the restart.
     */
    private static final String PATCH = "--- a/src/Hello.java\n+++ b/src/Hello.java\n@@ -1,3 +1,3 @@\n"
            + " class Hello {\n-    int x = 1;\n+    int x = 2;\n }\n";

    /**
     * The folder is fresh for each test; reopening over the same folder is what turns the
     * read-back into a restart rather than a new instance.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CrucibleTestInstance instance;

    @After
    public void tearDown() {
        // This closes whichever instance is current, also when an assertion fails partway through;
        // the null check covers a failure before the first open.
        if (instance != null) {
            instance.close();
        }
    }

    @Test
    public void reviewStoredThroughTheManagersReadsBackAfterARestart() throws Exception {
        File dir = tmp.newFolder("inst");
        instance = new CrucibleTestInstance(dir).open();
        // The users are added before the callbacks, because the callbacks look them up by name
        // through getActiveUser.
        instance.addUser("alice", "alice@example.com");
        instance.addUser("bob", "bob@example.com");
        // The managers come from the running context by bean name or by type, so the code under
        // test is the program's own wiring.
        final ReviewManager reviewManager = (ReviewManager) instance.bean("reviewManager");
        final ProjectManager projectManager = (ProjectManager) instance.bean("projectManager");
        final UserManager userManager = instance.bean(UserManager.class);

        // Only the permaId leaves this transaction; the later steps look the review up again by
        // that id instead of reusing the entity object.
        final String permaId = instance.asUser("alice", new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) throws Exception {
                User alice = userManager.getActiveUser("alice");
                Project project = projectManager.createProject("Store", "ST");
                Review review = reviewManager.createReviewWithDefaults(projectManager, project, "First review", alice);
                // The author is set explicitly after createReviewWithDefaults, and the read-back
                // expects this user as author.
                review.setAuthor(alice);
                reviewManager.addReviewer(review, userManager.getActiveUser("bob"));
                UploadItem upload = UploadManager.createUploadItem(alice, "change.patch", PATCH, "text/plain", "a patch");
                Patch patch = PatchManager.createPatch(review, upload);
                // This adds the patch's file revisions to the review; because PATCH touches a
                // single file, the review holds one frx.
                PatchReviewCreationHelper.addAllPatchRevsToReview(patch, review, alice);
                Comment comment = instance.bean(CommentManager.class).createComment("Looks fine", review, alice);
                review.addComment(comment);
                // Approve from Draft moves the review to the Review state, which is the state
                // asserted after the restart.
                reviewManager.changeState(review, UserActionManager.ACTION_APPROVE, alice);
                return review.getPermaId();
            }
        });
        // The first review in the new project with key ST gets the number 1.
        assertEquals("ST-1", permaId);

        // a review under review cannot be approved again; the refusal leaves it where it was
        try {
            instance.asUser("alice", new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) throws Exception {
                    reviewManager.changeState(reviewManager.getReviewByPermaId(permaId), UserActionManager.ACTION_APPROVE,
                            userManager.getActiveUser("alice"));
                    return null;
                }
            });
            fail("approving a review under review must be refused");
        } catch (Exception expected) {
            // Any exception counts as a refusal as long as its message names the action;
            // String.valueOf turns a null message into "null" instead of throwing.
            assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains(UserActionManager.ACTION_APPROVE));
        }

        // A new instance on the same folder starts with nothing in memory, so the reads below must
        // come from storage.
        instance.close();
        instance = new CrucibleTestInstance(dir).open();
        // The manager is taken from the new context, because the one captured earlier belongs to
        // the closed context.
        final ReviewManager reopened = (ReviewManager) instance.bean("reviewManager");
        instance.asUser("alice", new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                Review review = reopened.getReviewByPermaId(permaId);
                assertEquals("First review", review.getName());
                assertEquals("ST", review.getProject().getProjKey());
                // Identity holds after the reload because the review's state is one of
                // StateManager's shared instances, not a copy.
                assertSame(StateManager.INSTANCE.getReviewState(), review.getState());
                assertEquals("alice", review.getAuthor().getUsername());
                // The review has one reviewer, so the first element is the one added before the
                // restart.
                assertEquals("bob", review.getReviewers().iterator().next().getUsername());
                assertEquals(1, review.getFrxs().size());
                FileRevisionExtraInfo frx = review.getFrxs().iterator().next();
                assertTrue(frx.getFePath().toString(), frx.getFePath().toString().endsWith("Hello.java"));
                assertEquals("Looks fine", review.getComments().get(0).getMessage());
                // the review index, fed on each commit, finds the review by a word of its name
                List<ReviewData> found = ((SearchService) instance.bean("searchService")).searchForReviews("First");
                // This is the only review in the instance, so it must be the first hit.
                assertEquals(permaId, found.get(0).getPermaId().getId());
                // the "e-mail all comments" text of the review
                Map<String, Object> attributes = new HashMap<String, Object>();
                // setupEmailContext fills the attribute map that getMessage renders; the text
                // begins with "ST-1: First review" and lists each comment as the user name, a
                // colon, then the message.
                AllCommentsEmail.setupEmailContext(attributes, review);
                String text = AllCommentsEmail.getMessage(attributes);
                assertTrue(text, text.startsWith(permaId + ": First review") && text.contains("alice: Looks fine"));
                return null;
            }
        });
    }
}

/*
 * Opens a test instance whose SMTP settings point at a local mail sink, registers the test as an
 * event listener, and publishes the application-started event so the notification engine's
 * scheduled sends begin. Each test acts as users inside transactions through the review service,
 * or once through the review web page. It then ages the pending notifications and polls the sink,
 * skipping mails that do not match, until the expected mail arrives. The checks cover the events
 * fired, and the recipients, subjects and bodies of mails for comments, mentions, reminders, a
 * review mailed from its page and a reply.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.actions.ReviewWebServer;
import com.atlassian.crucible.event.CommentCreatedEvent;
import com.atlassian.crucible.event.ReviewCreatedEvent;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.ApplicationStartedEventImpl;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.mail.SmtpSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The review service of the running program's context: a review it creates and a comment added
 * to it fire the review events, and the notification engine's scheduled send mails the reviewer
 * through the configured SMTP server (a sink on a loopback port).
 */
public class ReviewServiceNotificationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SmtpSink smtp;
    private CrucibleTestInstance instance;
    /**
     * Synchronized so that listener calls and the test's reads do not race if the publisher calls
     * back on another thread; it keeps events in the order they are added.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    @Before
    public void setUp() throws Exception {
        smtp = new SmtpSink(9181, 9199);
        // The sink's port is read back from the sink rather than assumed, and the host is
        // loopback, so mail stays on the machine.
        instance = new CrucibleTestInstance(tmp.newFolder("inst"))
                .withConfig("<smtp host=\"127.0.0.1\" port=\"" + smtp.getPort() + "\"/>").open();
        // Three users: the review author, the reviewer added in four of the tests, and a user
        // reached only through mentions.
        instance.addUser("alice", "alice@example.com");
        instance.addUser("bob", "bob@example.com");
        instance.addUser("carol", "carol@example.com");
        ((EventPublisher) instance.bean("eventPublisher")).register(this);
        // as Run does once the server is up: the notification manager starts its scheduled sends
        ((EventPublisher) instance.bean("eventPublisher")).publish(new ApplicationStartedEventImpl());
    }

    @After
    public void tearDown() throws Exception {
        instance.close();
        smtp.close();
    }

    /**
     * Records the event so the test can check which review events fired and in what order.
     */
    @EventListener
    public void reviewCreated(ReviewCreatedEvent event) {
        events.add(event);
    }

    @EventListener
    public void commentCreated(CommentCreatedEvent event) {
        events.add(event);
    }

    @Test
    public void commentOnAReviewMailsTheReviewer() throws Exception {
        final ReviewService reviewService = (ReviewService) instance.bean("reviewService");
        // Creation, the reviewer, the approval, the comment and the read-back all run in one
        // transaction as the author.
        ReviewData review = instance.asUser("alice", new TxCallback<ReviewData>() {
            public ReviewData doInTransaction(TransactionStatus status) {
                PermId<ReviewData> id = reviewService.createReview(new ReviewData.Builder()
                        .setProjectKey("CR").setName("Tidy up").build()).getPermaId();
                reviewService.addReviewers(id, new String[]{"bob"});
                reviewService.changeState(id, ReviewService.Action.Approve);
                reviewService.addGeneralComment(id, GeneralCommentData.builder().setMessage("Please look at the names").build());
                return reviewService.getReview(id);
            }
        });
        // The first review in a fresh instance's CR project gets number 1.
        assertEquals("CR-1", review.getPermaId().getId());
        // Approving the new review leaves it in the Review state.
        assertEquals(ReviewData.State.Review, review.getState());
        // Only the first and last recorded events are checked; whatever fires between them for the
        // reviewer and the state change is left open.
        assertTrue(events.toString(), events.get(0) instanceof ReviewCreatedEvent);
        assertTrue(events.toString(), events.get(events.size() - 1) instanceof CommentCreatedEvent);

        // the engine mails once no more events have come for a while; the scheduled send runs
        // every 15 seconds. The approval is mailed to bob as well.
        CrucibleTestInstance.ageNotifications(instance.getContext());
        // Waits up to 40 seconds, longer than two 15-second sends. If the first mail is not the
        // comment one, as when the approval mail arrives first, only one more 20-second poll is
        // made.
        SmtpSink.Message mail = smtp.poll(40, TimeUnit.SECONDS);
        if (mail != null && !mail.data.toString().contains("Please look at the names")) {
            mail = smtp.poll(20, TimeUnit.SECONDS);
        }
        assertNotNull("no mail of the comment sent", mail);
        assertTrue(mail.data.toString(), mail.data.toString().contains("Please look at the names"));
        // Only the reviewer receives the comment mail; the author's own address is not among the
        // recipients.
        assertEquals(Collections.singletonList("bob@example.com"), mail.recipients);
        // Only the end of the subject is fixed; the text up to the closing bracket is not checked.
        assertTrue(mail.header("Subject"), mail.header("Subject").endsWith("] CR-1: Tidy up"));
    }

    @Test
    public void mentionsInTheObjectivesAndACommentMailTheirText() throws Exception {
        final ReviewService reviewService = (ReviewService) instance.bean("reviewService");
        instance.asUser("alice", new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                PermId<ReviewData> id = reviewService.createReview(new ReviewData.Builder()
                        .setProjectKey("CR").setName("Naming").setDescription("Names by @carol").build()).getPermaId();
                // No reviewer is added here; both mails must go to the mentioned user alone.
                reviewService.changeState(id, ReviewService.Action.Approve);
                reviewService.addGeneralComment(id, GeneralCommentData.builder().setMessage("@carol what do you think?").build());
                return null;
            }
        });

        // one mail for the objectives, one for the comment, each quoting the text that mentions carol
        CrucibleTestInstance.ageNotifications(instance.getContext());
        StringBuilder bodies = new StringBuilder();
        // Exactly two mails are awaited, each for up to 40 seconds, and their bodies are joined,
        // so the objectives mail and the comment mail may arrive in either order.
        for (int i = 0; i < 2; i++) {
            SmtpSink.Message mail = smtp.poll(40, TimeUnit.SECONDS);
            assertNotNull("no mail sent", mail);
            assertEquals(Collections.singletonList("carol@example.com"), mail.recipients);
            assertTrue(mail.header("Subject"), mail.header("Subject").endsWith("] CR-1: Naming"));
            bodies.append(mail.data);
        }
        assertTrue(bodies.toString(), bodies.toString().contains("Names by @carol"));
        assertTrue(bodies.toString(), bodies.toString().contains("@carol what do you think?"));
    }

    @Test
    public void reminderOfAReviewWithoutDueDateIsMailed() throws Exception {
        final ReviewService reviewService = (ReviewService) instance.bean("reviewService");
        instance.asUser("alice", new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                PermId<ReviewData> id = reviewService.createReview(new ReviewData.Builder()
                        .setProjectKey("CR").setName("Undated").build()).getPermaId();
                reviewService.addReviewers(id, new String[]{"bob"});
                reviewService.changeState(id, ReviewService.Action.Approve);
                // The reminder goes to the named incomplete reviewer with a custom message, on a
                // review that has no due date set.
                reviewService.remindIncompleteReviewers(id, Collections.singletonList("bob"), "Please finish");
                return null;
            }
        });

        SmtpSink.Message mail = agedMailContaining("Please finish");
        assertEquals(Collections.singletonList("bob@example.com"), mail.recipients);
        // Reminder mails have their own subject ending, the reminders wording followed by the
        // perma id, unlike the review-title subjects of the other tests.
        assertTrue(mail.header("Subject"), mail.header("Subject").endsWith("Review Reminders: CR-1"));
    }

    @Test
    public void commentsAreMailedFromTheReviewPage() throws Exception {
        final ReviewService reviewService = (ReviewService) instance.bean("reviewService");
        instance.asUser("alice", new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                PermId<ReviewData> id = reviewService.createReview(new ReviewData.Builder()
                        .setProjectKey("CR").setName("Loops").build()).getPermaId();
                // One published and one draft comment are written before the reviewer is added and
                // the review approved.
                reviewService.addGeneralComment(id, GeneralCommentData.builder().setMessage("Check the loop bounds").build());
                reviewService.addGeneralComment(id, GeneralCommentData.builder().setMessage("Unsent thought").setDraft(true).build());
                reviewService.addReviewers(id, new String[]{"bob"});
                reviewService.changeState(id, ReviewService.Action.Approve);
                return null;
            }
        });
        ReviewWebServer web = new ReviewWebServer(instance.getContext(), tmp.newFolder("web"), 9362);
        try {
            // Posting the project key and the number names review CR-1; the returned page is
            // expected to carry the ReviewAction heading.
            String page = web.postAs("alice", "/cru/emailReview.do", "permaKeyProject", "CR", "permaKeyNumber", "1").text();
            assertTrue(page, page.contains("<h1>ReviewAction</h1>"));
        } finally {
            web.stop();
        }

        // The mail lists the published comment prefixed by its author's user name, and the draft
        // must not appear in it.
        SmtpSink.Message mail = agedMailContaining("alice: Check the loop bounds");
        assertEquals(Collections.singletonList("bob@example.com"), mail.recipients);
        assertFalse(mail.data.toString(), mail.data.toString().contains("Unsent thought"));
    }

    /** The first mail holding the text that the scheduled send gives once the events are past the quiet period. */
    private SmtpSink.Message agedMailContaining(String text) throws InterruptedException {
        CrucibleTestInstance.ageNotifications(instance.getContext());
        SmtpSink.Message mail = smtp.poll(40, TimeUnit.SECONDS);
        // Unlike the single retry in the first test, this keeps polling in 20-second steps past
        // any mail without the text, and stops only when a poll returns null.
        while (mail != null && !mail.data.toString().contains(text)) {
            mail = smtp.poll(20, TimeUnit.SECONDS);
        }
        assertNotNull("no mail with " + text, mail);
        return mail;
    }

    @Test
    public void replyToACommentMailsTheCommentsAuthor() throws Exception {
        final ReviewService reviewService = (ReviewService) instance.bean("reviewService");
        // The review is created and approved as the author; the comment comes from the reviewer in
        // a separate transaction, and the reply from the author in a third.
        final PermId<ReviewData> id = instance.asUser("alice", new TxCallback<PermId<ReviewData>>() {
            public PermId<ReviewData> doInTransaction(TransactionStatus status) {
                PermId<ReviewData> id = reviewService.createReview(new ReviewData.Builder()
                        .setProjectKey("CR").setName("Renames").build()).getPermaId();
                reviewService.addReviewers(id, new String[]{"bob"});
                reviewService.changeState(id, ReviewService.Action.Approve);
                return id;
            }
        });
        final PermId<CommentData> parentId = instance.asUser("bob", new TxCallback<PermId<CommentData>>() {
            public PermId<CommentData> doInTransaction(TransactionStatus status) {
                return reviewService.addGeneralComment(id, GeneralCommentData.builder().setMessage("Why this name?").build()).getPermId();
            }
        });
        List<GeneralCommentData> comments = instance.asUser("alice", new TxCallback<List<GeneralCommentData>>() {
            public List<GeneralCommentData> doInTransaction(TransactionStatus status) {
                reviewService.addReply(parentId, GeneralCommentData.builder().setMessage("It matches the table").build());
                return reviewService.getGeneralComments(id);
            }
        });
        // The reply is nested under its parent, so the review has a single top-level general
        // comment.
        assertEquals(1, comments.size());
        assertEquals("bob", comments.get(0).getUser().getUserName());
        GeneralCommentData reply = comments.get(0).getReplies().get(0);
        assertEquals("It matches the table", reply.getMessage());
        assertEquals("alice", reply.getUser().getUserName());
        assertEquals(parentId, reply.getParentCommentId());

        // the approval is mailed to bob first; alice's mail of bob's comment shows the thread too
        CrucibleTestInstance.ageNotifications(instance.getContext());
        SmtpSink.Message mail = smtp.poll(40, TimeUnit.SECONDS);
        // Mails that are not for the reviewer or lack the reply text, such as the approval mail,
        // are skipped until a match arrives or a poll returns null.
        while (mail != null && !(mail.recipients.contains("bob@example.com")
                && mail.data.toString().contains("It matches the table"))) {
            mail = smtp.poll(20, TimeUnit.SECONDS);
        }
        assertNotNull("no mail of the reply sent to bob", mail);
        assertEquals(Collections.singletonList("bob@example.com"), mail.recipients);
        // The mail is sent in the replying author's name: the From header starts with that user
        // name and a space.
        assertTrue(mail.header("From"), mail.header("From").startsWith("alice "));
        assertTrue(mail.header("Subject"), mail.header("Subject").endsWith("] CR-1: Renames"));
    }
}

/*
 * Runs against a full instance with a scanned repository. It points mail at a local SMTP sink,
 * starts notifications by publishing the application-started event, and adds users whose addresses
 * match the repository's commit authors. Then, as one of those users, it comments on the root
 * commit. The comment is read back in a second transaction, notifications are aged through the
 * test helper, and the first mail received must go only to the commit's author, quote the comment
 * and show the short hash in its subject. Mail settings and users are all set up before the
 * comment is made.
 */
package com.atlassian.fisheye.model.managers;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.ApplicationStartedEventImpl;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SmtpType;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.mail.SmtpSink;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Disposer;

import java.math.BigInteger;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A comment on a changeset of a scanned repository is stored with it, and the notification
 * engine mails the committer (mapped to a user by e-mail address) but not the commenter.
 */
public class DefaultChangesetCommentManagerTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    /**
     * Opened inside the test and closed in tearDown.
     */
    private SmtpSink smtp;

    @After
    public void tearDown() throws Exception {
        smtp.close();
    }

    @Test
    public void commentOnAChangesetMailsItsCommitter() throws Exception {
        // getPort reports the port the sink listens on, which goes into the SMTP settings below.
        smtp = new SmtpSink(9181, 9199);
        // as the SMTP settings page does
        SmtpType settings = SmtpType.Factory.newInstance();
        settings.setHost("127.0.0.1");
        settings.setPort(BigInteger.valueOf(smtp.getPort()));
        // The settings go into the live configuration and the mailer is reloaded with them, so
        // outgoing mail reaches the sink.
        AppConfig.getsConfig().getConfig().setSmtp(settings);
        ((Mailer) fe.getBean("mailer")).reload(settings);
        ((EventPublisher) fe.getBean("eventPublisher")).publish(new ApplicationStartedEventImpl());
        // These addresses are how commit authors are matched to users, which makes the committer a
        // mail recipient.
        CrucibleTestInstance.addUser(fe.getContext(), "alice", "alice@example.com");
        CrucibleTestInstance.addUser(fe.getContext(), "bob", "bob@example.com");

        // --max-parents=0 lists root commits. The output is taken as a single full hash, the
        // commit that gets the comment.
        final String first = fe.run("git", "rev-list", "--max-parents=0", "HEAD").trim();
        final ChangesetCommentManager comments = (ChangesetCommentManager) fe.getBean("changesetCommentManager");
        // a request holds the repository engines it uses in the thread's disposer
        Disposer.pushThreadInstance();
        try {
            CrucibleTestInstance.asUser(fe.getContext(), "bob", new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) throws Exception {
                    UserManager users = fe.getContext().getBean(UserManager.class);
                    comments.addNewComment(users.getActiveUser("bob"), ScannedRepositoryInstance.REPOSITORY_NAME, first,
                            "Why a README?", null, false, false);
                    return null;
                }
            });
        } finally {
            Disposer.popThreadInstance();
        }
        // Read in a separate transaction, so this checks what the first transaction stored.
        assertEquals("Why a README?", CrucibleTestInstance.asUser(fe.getContext(), "bob", new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) {
                return comments.getCommentsForChangeset(ScannedRepositoryInstance.REPOSITORY_NAME, first).get(0).getMessage();
            }
        }));

        CrucibleTestInstance.ageNotifications(fe.getContext());
        // Waits up to 40 seconds for a message; a null result means nothing arrived.
        SmtpSink.Message mail = smtp.poll(40, TimeUnit.SECONDS);
        assertNotNull("no mail sent", mail);
        // The recipients hold only the committer's address. The commenter is a user with an
        // address too, yet is not mailed.
        assertEquals(Collections.singletonList("alice@example.com"), mail.recipients);
        assertTrue(mail.data.toString(), mail.data.toString().contains("Why a README?"));
        // The subject must contain the first seven characters of the hash, its short form.
        assertTrue(mail.header("Subject"), mail.header("Subject").contains(first.substring(0, 7)));
    }
}

/*
 * Starts an SMTP sink and an instance whose smtp config points at the sink's port, then publishes
 * the application-started event so that scheduled sends begin. One test shares a repository with
 * an address that belongs to no user and waits for that mail at the sink. The other test only
 * builds the share event through its content type and reads back the repository it names.
 */
package com.evbevex.crucible.notification;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.ApplicationStartedEventImpl;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.mail.SmtpSink;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Content shared by e-mail through the notification manager of the running program's context
 * reaches an address that belongs to no user, at the next scheduled send.
 */
public class DefaultNotificationManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SmtpSink smtp;
    private CrucibleTestInstance instance;

    @Before
    public void setUp() throws Exception {
        // getPort reports where the sink listens, and setUp writes that value into the instance's
        // smtp element.
        smtp = new SmtpSink(9181, 9199);
        instance = new CrucibleTestInstance(tmp.newFolder("inst"))
                .withConfig("<smtp host=\"127.0.0.1\" port=\"" + smtp.getPort() + "\"/>").open();
        // as Run does once the server is up: the notification manager starts its scheduled sends
        ((EventPublisher) instance.bean("eventPublisher")).publish(new ApplicationStartedEventImpl());
    }

    @After
    public void tearDown() throws Exception {
        // The instance is closed before the sink that it sends to.
        instance.close();
        smtp.close();
    }

    @Test
    public void sharedRepositoryIsMailedToAnAddress() throws Exception {
        // The sharer must exist as a user; the recipient is given only as an address, with an
        // empty list of users.
        User alice = instance.addUser("alice", "alice@example.com");
        ShareNotificationEventFactory shares = instance.bean(ShareNotificationEventFactory.class);
        ShareContentNotificationEvent share = shares.shareRepository(alice, Collections.<User>emptyList(),
                Collections.singletonList("dave@example.com"), "http://localhost/browse/testrep", "testrep", "testrep");
        ((NotificationManager) instance.bean("notificationManager")).doShareContent(share);

        // poll gives null if nothing arrives in time, which the next assertion reports as "no mail
        // sent".
        SmtpSink.Message mail = smtp.poll(40, TimeUnit.SECONDS);
        assertNotNull("no mail sent", mail);
        // The external address is the only recipient; the sharer receives no copy.
        assertEquals(Collections.singletonList("dave@example.com"), mail.recipients);
        // The body links the shared repository's name to the URL passed to shareRepository.
        assertTrue(mail.data.toString(), mail.data.toString().contains("shared a repository <a href=\"http://localhost/browse/testrep\">testrep</a>"));
    }

    // A repository share built through its content type names the repository it shares
    @Test
    public void sharedRepositoryEventNamesTheRepository() throws Exception {
        User alice = instance.addUser("alice", "alice@example.com");
        // buildEvent takes the same values as shareRepository, plus one more argument that is null
        // here, and the factory that builds the event.
        ShareContentNotificationEvent share = SharableContentType.REPOSITORY.buildEvent(alice, Collections.<User>emptyList(),
                Collections.singletonList("dave@example.com"), "http://localhost/browse/testrep", "testrep", "testrep", null,
                instance.bean(ShareNotificationEventFactory.class));
        assertEquals("testrep", share.getObjectRepository());
    }
}

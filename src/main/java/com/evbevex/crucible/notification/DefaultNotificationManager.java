/*
 * Turns review, comment, changeset-comment, reminder, share and plugin events into saved
 * notification events, and mails them to users from one background thread. Each event listener
 * saves a NotificationEvent in a transaction and calls doNotify on it. A task runs every 15
 * seconds, reads the pending Notification rows and decides from each user's delivery preference
 * and the wait times below whether to send. It then groups related notifications for the same user
 * and review into one message, and records SENT, DISABLE or the unchanged schedule on each row.
 * Other tasks delete sent notifications of finished reviews and publish hourly reminder events,
 * which the reminder listener here turns into notifications.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.event.AllReviewersCompletedEvent;
import com.atlassian.crucible.event.AllReviewersNoLongerCompletedEvent;
import com.atlassian.crucible.event.CommentCreatedEvent;
import com.atlassian.crucible.event.CommentUpdatedEvent;
import com.atlassian.crucible.event.ReviewCommentEvent;
import com.atlassian.crucible.event.ReviewEvent;
import com.atlassian.crucible.event.ReviewReminderEvent;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.event.ReviewerCompletedEvent;
import com.atlassian.crucible.event.ReviewerUncompletedEvent;
import com.atlassian.crucible.event.cscomment.CsCommentEvent;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.event.ApplicationStartedEvent;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.BatchCreatorType;
import com.evbevex.crucible.notification.batch.DefaultNotificationBatchProvider;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;

@AvailableToPlugins(NotificationManager.class)
@Service("notificationManager")
public class DefaultNotificationManager implements NotificationManager {
    // Debugging constants
    private static final boolean DEBUGGING = CrucibleSysProps.DEBUG_NOTIFICATION_EMAILS;
    private static final long DEBUGGING_WAIT_TIME = 0;

    /**
     * Injected collaborators, all set once in the constructor and shared by the listeners and the
     * scheduled tasks.
     */
    private final UserProfileManager userProfileManager;
    private final DBControlFactory dbControlFactory;
    private final CsCommentAddedEventNotificationCreator csCommentAddedEventNotificationCreator;
    private final RootConfig rootConfig;
    private final EventPublisher eventPublisher;
    private final EffectiveUserProviderImpl effectiveUserProvider;
    private final UserManager userManager;
    private final Mailer mailer;
    private final TxTemplate txTemplate;
    private final SPIUserUtils spiUserUtils;
    private final CommentManager commentManager;

    private ReviewManager reviewManager;

    public static NotificationManager getInstance() {
        // Looks the bean up by its Spring name, for callers that are not themselves wired by
        // Spring.
        return (NotificationManager) SpringContext.getComponent("notificationManager");
    }

    // our thread
    private final ScheduledExecutorService notificationExecutor =
            Executors.newScheduledThreadPool(1, new ConfigurableThreadFactory("notificationManager", false));
    /**
     * Handles for the three scheduled tasks, kept so stopNotificationTasks can cancel them; they
     * stay null until start has run.
     */
    private Future<?> notifierTask;
    private Future<?> notifierCleanupTask;
    private Future<?> remindersTask;

    // time to wait before sending batched notifications
    private static final long BATCH_WAIT_TIME = DEBUGGING ? 0 : 30 * 60 * 1000L; // 30 minutes

    // time to wait before trying to get immediate notifications that a user receives directly (or that have no review)
    private static final long IMMEDIATE_DIRECT_INITIAL_WAIT_TIME = DEBUGGING ? 0 : 2 * 60 * 1000L; // 2 minutes
    // time to wait before trying to get immediate notifications that a user receives indirectly
    private static final long IMMEDIATE_INDIRECT_INITIAL_WAIT_TIME = DEBUGGING ? 0 : 5 * 60 * 1000L; // 5 minutes
    // this is the incremental wait time to check for new notifications. That is say that if the distance between two notifications are > IMMEDIATE_INCREMENTAL_WAIT_TIME then it is sent.
    private static final long IMMEDIATE_INCREMENTAL_WAIT_TIME = DEBUGGING ? 0 : 2 * 60 * 1000L; // 2 minutes
    // the max wait time before sending an email. If a distance between two notifications are > IMMEDIATE_MAX_WAIT_TIME then it is sent.
    private static final long IMMEDIATE_MAX_WAIT_TIME = DEBUGGING ? 0 : 10 * 60 * 1000L; // 10 minutes

    @Autowired
    public DefaultNotificationManager(DBControlFactory dbControlFactory,
                                      CsCommentAddedEventNotificationCreator csCommentAddedEventNotificationCreator,
                                      RootConfig rootConfig, UserProfileManager userProfileManager,
                                      EventPublisher eventPublisher, EffectiveUserProviderImpl effectiveUserProvider, UserManager userManager,
                                      Mailer mailer, TxTemplate txTemplate, SPIUserUtils spiUserUtils, ReviewManager reviewManager, CommentManager commentManager) {
        this.dbControlFactory = dbControlFactory;
        this.csCommentAddedEventNotificationCreator = csCommentAddedEventNotificationCreator;
        this.rootConfig = rootConfig;
        this.userProfileManager = userProfileManager;
        this.eventPublisher = eventPublisher;
        this.effectiveUserProvider = effectiveUserProvider;
        this.userManager = userManager;
        this.mailer = mailer;
        this.txTemplate = txTemplate;
        this.spiUserUtils = spiUserUtils;
        this.reviewManager = reviewManager;
        this.commentManager = commentManager;

        // Hands this instance back to the factory before Spring has finished building the bean, so
        // the factory can reach the manager later.
        dbControlFactory.setNotificationManager(this);
    }

    @PostConstruct
    public void init() {
        // Registration comes after construction so the @EventListener methods below only receive
        // events once every field is set.
        eventPublisher.register(this);
    }

    @EventListener
    public void applicationStarted(ApplicationStartedEvent applicationStartedEvent) {
        // The scheduled tasks all query the database, so they are started only when the current
        // database control is running; otherwise nothing is scheduled and no mail is ever sent.
        if (dbControlFactory != null && dbControlFactory.getCurrentControl().isRunning()) {
            start();
        } else {
            Logs.APP_LOG.warn("Notification Manager not starting. No database.");
        }
    }

    @EventListener
    public void didAddReviewComment(final ReviewStateChangedEvent event) {
        // Despite its name, this handles review state changes: it loads the review and the acting
        // user, then saves and fires a state-change notification in one transaction.
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                Review review = reviewManager.getReviewByPermaId(event.getReviewId().getId());
                User user = userManager.getUser(event.getActioner().getUserName());
                NotificationEvent note = new StateNotificationEvent(user, review);
                session().save(note);
                note.doNotify();
                return null;
            }
        });
    }

    @EventListener
    public void didReviewEvent(final ReviewEvent event) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                // Only the four completion-related subtypes produce a notification; for any other
                // ReviewEvent note stays null and nothing is saved.
                Review review = reviewManager.getReviewByPermaId(event.getReviewId().getId());

                NotificationEvent note;

                if (event instanceof ReviewerCompletedEvent) {
                    ReviewerCompletedEvent e = (ReviewerCompletedEvent) event;
                    User user = userManager.getUser(e.getActioner().getUserName());
                    note = new CompletedNotificationEvent(user, review);
                } else if (event instanceof ReviewerUncompletedEvent) {
                    ReviewerUncompletedEvent e = (ReviewerUncompletedEvent) event;
                    User user = userManager.getUser(e.getActioner().getUserName());
                    note = new UncompletedNotificationEvent(user, review);
                } else if (event instanceof AllReviewersCompletedEvent) {
                    AllReviewersCompletedEvent e = (AllReviewersCompletedEvent) event;
                    User user = userManager.getUser(e.getActioner().getUserName());
                    note = new AllCompletedNotificationEvent(user, review);
                } else if (event instanceof AllReviewersNoLongerCompletedEvent) {
                    AllReviewersNoLongerCompletedEvent e = (AllReviewersNoLongerCompletedEvent) event;
                    User user = userManager.getUser(e.getActioner().getUserName());
                    note = new AllUncompletedNotificationEvent(user, review);
                } else {
                    note = null;
                }

                if (note != null) {
                    session().save(note);
                    note.doNotify();
                }

                return null;
            }
        });
    }

    @EventListener
    public void onReviewCommentCreated(CommentCreatedEvent event) {
        addCommentNotification(event);
    }

    @EventListener
    public void onReviewCommentUpdated(CommentUpdatedEvent event) {
        addCommentNotification(event);
    }

    private void addCommentNotification(final ReviewCommentEvent event) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                // Shared by the created and updated comment listeners, so an edited comment
                // notifies the same way as a new one.
                Comment comment = commentManager.getByPermId(event.getCommentId());

                // Nothing is sent while either the comment or its review is still a draft, because
                // readers could not yet see it.
                if (!comment.isDraft() && !comment.getReview().getState().isDraftState()) {
                    NotificationEvent note;
                    // A reply gets its own event type carrying the parent comment as well, which
                    // shouldTrySend later uses to treat the parent's author as a direct recipient.
                    if (comment.getReplyToComment() != null) {
                        note = new ReplyNotificationEvent(comment.getReview(), comment.getReplyToComment(),
                                comment);
                    } else {
                        note = new CommentNotificationEvent(comment.getReview(), comment);
                    }
                    session().save(note);
                    note.doNotify();
                }
                return null;
            }
        });
    }

    @EventListener
    public void didChangesetComment(final CsCommentEvent event) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                // The creator may return several notification events for one changeset comment;
                // each is saved and fired separately.
                for (NotificationEvent note : csCommentAddedEventNotificationCreator.createNotification(event)) {
                    session().save(note);
                    note.doNotify();
                }
                return null;
            }
        });
    }

    @EventListener
    public void requestedReviewReminder(final ReviewReminderEvent event) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {

                Review review = reviewManager.getReviewByPermaId(event.getReviewId().getId());
                // The actioner is null when the reminder comes from findAndFireReminders, so the
                // notification then has no sender.
                User sender = event.getActioner() == null ? null : userManager.getUser(event.getActioner().getUserName());
                NotificationEvent notification = new ReviewReminderNotificationEvent(sender, review);
                session().save(notification);
                notification.doNotify();

                return null;
            }
        });
    }

    public void start() {
        startNotificationTasks();
    }

    public void stop() {
        stopNotificationTasks();
    }

    /**
     * All three tasks share the single-thread executor, so they never run at the same time as each
     * other.
     */
    private void startNotificationTasks() {
        // notifications
        notifierTask = notificationExecutor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                processNotifications();
            }
        }, 15, 15, TimeUnit.SECONDS);

        // cleanup
        notifierCleanupTask = notificationExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                processCleanupNotifications();
            }
        }, 1, 12, TimeUnit.HOURS);

        // reminders
        remindersTask = notificationExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                findAndFireReminders();

            }
        }, 3, 60, TimeUnit.MINUTES);
    }

    private void stopNotificationTasks() {
        if (notifierTask != null) {
            // cancel(false) lets a run already in progress finish rather than interrupting it
            // mid-send.
            notifierTask.cancel(false);
        }
        if (notifierCleanupTask != null) {
            notifierCleanupTask.cancel(false);
        }
        if (remindersTask != null) {
            remindersTask.cancel(false);
        }
    }

    public List<Notification> getNotifications(boolean toSend, Long afterDate) {
        // Builds the HQL from optional filters. With toSend only the query ends in "where
        // (notification.email = :immediate or notification.email = :batch)"; with both filters "
        // and notification.noteStore.createDateTime > :startDate" follows; with neither it returns
        // every notification. The fetch join loads each notification's event in the same query.
        String queryString =
                "from Notification as notification inner join fetch notification.noteStore";

        if (toSend || afterDate != null) {
            queryString += " where ";
        }

        if (toSend) {
            queryString += "(notification.email = :immediate or notification.email = :batch)";
            if (afterDate != null) {
                queryString += " and ";
            }
        }

        if (afterDate != null) {
            queryString += "notification.noteStore.createDateTime > :startDate";
        }

        Query q = session().createQuery(queryString);
        if (toSend) {
            q.setInteger("immediate", DeliverySchedule.IMMEDIATE);
            q.setInteger("batch", DeliverySchedule.BATCH);
        }
        if (afterDate != null) {
            q.setLong("startDate", afterDate);
        }
        return q.list();
    }

    private void processNotifications() {
        try {
            Logs.APP_LOG.debug("Processing notifications");

            // Runs on the executor thread; the list is read from the current Hibernate session
            // before a transaction is started, and the transaction is opened only when there is
            // work.
            List<Notification> notifications = getNotifications(true, null);
            if (!notifications.isEmpty()) {
                HibernateUtil.beginTransaction();

                for (Notification notification : notifications) {
                    try {
                        // Events loaded from the database lack their Spring dependencies, so they
                        // are wired before shouldTrySend asks them for preferences or reviews.
                        SpringContext.autowireObject(notification.getEvent());

                        if (shouldTrySend(notification)) {
                            processNotification(notification);
                        }
                    } catch (Exception e) {
                        Logs.APP_LOG.error("Error preparing notification", e);
                        // mark the notification as not to be tried again.
                        notification.setEmail(DeliverySchedule.DISABLE);
                    }
                }
                // Commits the delivery schedules changed during the loop, both SENT/DISABLE values
                // set by processNotification and the DISABLE values set above. If the outer catch
                // fires first, nothing is committed.
                HibernateUtil.commitTransaction();    // save disabled notifications.
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Error while processing notifications: ", e);
        } finally {
            // The session is closed on every path so each 15-second run starts with a fresh
            // session.
            HibernateUtil.closeSession();
        }
    }

    private boolean shouldTrySend(Notification notification) {
        // For anonymous user (share), send immediately
        if ((notification.getUser() == null) ||
                (notification.getEvent() instanceof ShareContentNotificationEvent) ||
                (notification.getEvent() instanceof MentionUserNotificationEvent)) {
            // sending now.
            return true;
        } else { // Processing an immediate and batched notifications
            long waitTime = 0;
            if (matchDeliverySchedule(DeliverySchedule.IMMEDIATE, notification)) {
                User user = notification.getUser();
                Review review = notification.getEvent().getReview();
                // A user gets the shorter direct wait when there is no review, or when they are
                // the review's creator, author or moderator, or the author of the comment being
                // replied to. Everyone else gets the indirect wait.
                if (review == null || (user.equals(review.getCreator()) ||
                        user.equals(review.getAuthor()) || user.equals(review.getModerator()) ||
                        ((notification.getEvent() instanceof ReplyNotificationEvent) && user.equals(((ReplyNotificationEvent) notification.getEvent()).getComment().getUser())))) {
                    // review may be null. e.g. UserStartedFollowingReviewEvent.
                    // this is a more direct notification.
                    waitTime = IMMEDIATE_DIRECT_INITIAL_WAIT_TIME;
                } else {
                    waitTime = IMMEDIATE_INDIRECT_INITIAL_WAIT_TIME;
                }
            } else if (matchDeliverySchedule(DeliverySchedule.BATCH, notification)) {
                waitTime = BATCH_WAIT_TIME;
            } else {
                // Any other delivery preference, for example none or null, means this notification
                // is never sent by this scan.
                return false;
            }

            // current time much greater than wait time
            return notification.getEvent().getCreateDateTime() < System.currentTimeMillis() - waitTime;
        }
    }

    private boolean matchDeliverySchedule(Integer ds, Notification notification) {
        // The preference comes from the event for this user, and Integer.equals keeps a null
        // preference from matching either schedule.
        return ds.equals(notification.getEvent().getEmailNotificationPref(notification.getUser()));
    }

    private void processCleanupNotifications() {
        try {
            Logs.APP_LOG.debug("Processing notification cleanup");
            Session session = session();

            // Selects the ids of notifications already marked SENT whose review is dead, closed or
            // rejected. These rows are no longer needed, so only they are removed.
            Query q = session.createQuery(
                    "select notification.id from Notification notification, Review review," +
                            " NotificationEventBase event where notification.noteStore = event and" +
                            " notification.email = :email and event.review = review" +
                            " and (review.stateName = :deadState or review.stateName = :closedState or review.stateName = :rejectedState)"
            );

            q.setInteger("email", DeliverySchedule.SENT);
            q.setString("deadState", StateManager.INSTANCE.getDeadState().getName());
            q.setString("closedState", StateManager.INSTANCE.getClosedState().getName());
            q.setString("rejectedState", StateManager.INSTANCE.getRejectedState().getName());

            List<Integer> recipients = q.list();

            // now delete the stale notifications by id
            long start = System.currentTimeMillis();
            // The helper runs the delete over the id list in batches, which keeps the IN clause
            // bounded however many ids the select returned.
            Query deleteQuery = session.createQuery("delete Notification n where n.id in (:ids)");
            HqlBatchedInClauseHelper<Integer> helper =
                    new HqlBatchedInClauseHelper<Integer>(deleteQuery, "ids", recipients);
            helper.execute(true);

            Logs.APP_LOG.debug("Deleted " + recipients.size()
                    + " stale notifications in " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception e) {
            Logs.APP_LOG.error("Error while processing notification cleanups: ", e);
        } finally {
            // Any transaction still open after the delete, or after a failure, is rolled back
            // before the session is closed.
            HibernateUtil.rollbackTransactionIfNotCommitted();
            HibernateUtil.closeSession();
        }
    }

    /**
     * Holds back immediate mail while notifications are still arriving close together. A TreeSet
     * sorts the creation times and merges equal ones. The set is expected to be non-empty, because
     * times.first() throws on an empty set.
     */
    private boolean shouldSend(List<Notification> notifications) {
        TreeSet<Long> times = new TreeSet<Long>();
        for (Notification notification : notifications) {
            times.add(notification.getEvent().getCreateDateTime());
        }
        long firstTime = times.first();
        // Once the burst spans at least the maximum wait (10 minutes) the mail goes out
        // regardless. Otherwise it is held while any time is both within 2 minutes of the previous
        // time and within 2 minutes of now.
        if (times.last() < firstTime + IMMEDIATE_MAX_WAIT_TIME) {
            long currentTime = System.currentTimeMillis();
            long prevTime = firstTime;
            for (Long time : times) {
                // Example: times 10:00 and 10:01 with now 10:01:30 give 0 < 2 min and 1.5 min < 2
                // min, so the mail is held. At 10:05, 10:01 is 4 minutes old, no time qualifies,
                // and the mail is sent. The first time is always compared with itself, giving a
                // gap of 0.
                if (time - prevTime < IMMEDIATE_INCREMENTAL_WAIT_TIME && (currentTime - time < IMMEDIATE_INCREMENTAL_WAIT_TIME)) {
                    return false;
                }
                prevTime = time;
            }
        }
        return true;
    }

    private void processNotification(Notification notification) {
        // Defaults to SENT; each early return and the catch change it to the schedule that the
        // finally block writes onto this notification and onto every notification the message
        // covered.
        Integer resultDeliverySchedule = DeliverySchedule.SENT;
        Set<Notification> recipientsSent = new HashSet<Notification>();
        // Paired with popThreadInstance in the outer finally, so per-thread disposables are
        // released even when a send fails.
        Disposer.pushThreadInstance();
        try {
            // Related notifications handled by an earlier message in the same scan are already
            // marked SENT or DISABLE, and this return skips them.
            if (DeliverySchedule.SENT.equals(notification.getEmail()) || DeliverySchedule.DISABLE.equals(notification.getEmail())) {
                return;
            }

            // Get all 'sendable' notifications for user/email for the review
            // Note: We still process BATCH notifications as we may resend these as immediate notifications later
            List<Notification> notifications = getRelatedNotifications(notification);

            // send mails for immediate notifications only when there is enough wait between notifications
            if (!shouldSend(notifications) &&
                    notification.getUser() != null &&
                    !(notification.getEvent() instanceof ShareContentNotificationEvent) &&
                    !(notification.getEvent() instanceof MentionUserNotificationEvent)) {
                // Keeping the current schedule leaves the row pending, so a later scan tries again
                // once the burst has quieted.
                resultDeliverySchedule = notification.getEmail();
                return;
            }

            DefaultNotificationBatchProvider batchManager = new DefaultNotificationBatchProvider();
            BatchCreatorType messageCreator = batchManager.getBatcher(notification.getEvent());

            Pair<MailMessageData, Set<Notification>> batchMessage;
            User recipient = notification.getUser();
            if (recipient != null && !recipient.isActive()) {
                // Mail to inactive users is disabled rather than retried.
                resultDeliverySchedule = DeliverySchedule.DISABLE;
                return;
            }
            boolean isHtml = isHtmlEmail(recipient);
            if (recipient != null) {
                try {
                    // The message is built as the recipient, with their login pushed as the
                    // effective principal and popped in the finally, so the rendered content
                    // reflects what that user may see.
                    effectiveUserProvider.pushEffectivePrincipal(
                            userManager.createTrustedUserLogin(recipient.getUsername()),
                            recipient);
                    batchMessage = getBatchMessage(recipient.getTimezone(), recipient.getEmail(), isHtml, notifications, messageCreator);
                } finally {
                    effectiveUserProvider.popEffectivePrincipal();
                }
            } else {
                // Without a user, the message uses the address stored on the notification and the
                // server timezone.
                batchMessage = getBatchMessage(null, notification.getEmailAddress(), isHtml, notifications, messageCreator);
            }

            // No email segment means nothing to send; the row still ends up marked SENT by the
            // finally block.
            if (batchMessage == null) return;

            // Only the notifications the segment reports as included are marked, together with the
            // triggering one added in the finally block, so related notifications it left out stay
            // pending.
            recipientsSent.addAll(batchMessage.getSecond());

            MailMessageData message = batchMessage.getFirst();
            mailer.sendMessage(message);
        } catch (Exception e) {
            Logs.APP_LOG.error("Error processing notification", e);
            resultDeliverySchedule = DeliverySchedule.DISABLE;
        } finally {
            try {
                recipientsSent.add(notification); // record the resulting delivery schedule
                for (Notification r : recipientsSent) {
                    r.setEmail(resultDeliverySchedule);
                }
            } finally {
                Disposer.popThreadInstance();
            }
        }
    }

    /**
     * Builds one mail message for a recipient and returns it with the notifications it covers. The
     * batcher decides which related notifications fit together, and its message creator renders
     * subject and body in the recipient's timezone and format.
     */
    private Pair<MailMessageData, Set<Notification>> getBatchMessage(String timezone, String emailAddress, boolean isHtml,
                                                                     List<Notification> allNotifications, BatchCreatorType messageCreator) throws IOException,
            TemplateException {
        List<Notification> notifications = new ArrayList<Notification>();
        for (Notification notification : allNotifications) {
            NotificationEvent note = notification.getEvent();
            // The first notification is tested against null and later ones against the first
            // accepted event, so every accepted notification is compatible with that first one.
            if (messageCreator.accepts(notifications.isEmpty() ? null : notifications.get(0).getEvent(), note)) {
                notifications.add(notification);
            }
        }

        String contentType = isHtml ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";

        TimeZone tz = null;
        if (timezone != null) {
            // TimeZone.getTimeZone returns GMT rather than null for an unknown id, so the server
            // timezone is used only when the user has no timezone set.
            tz = TimeZone.getTimeZone(timezone);
        }
        if (tz == null) {
            Logs.APP_LOG.debug("Failed to get user timezone. Using server timezone.");
            tz = rootConfig.getTimezone();
        }

        Batch emailSegment = messageCreator.getMessageCreator().getEmailSegment(notifications, tz, isHtml);

        if (emailSegment == null) {
            return null;
        }

        MailMessageData msg = new MailMessageData();
        msg.addRecipient(emailAddress);
        msg.setSubject(emailSegment.getSubject());
        msg.setBodyText(contentType, emailSegment.getBody());

        String threadId = emailSegment.getMailThreadId();
        if (threadId != null) {
            // Both headers carry the segment's thread id so mail clients group the messages of one
            // review thread.
            msg.addHeader("In-Reply-To", threadId);
            msg.addHeader("References", threadId);
        }

        User actioner = emailSegment.getCommonActioner();
        String newFromName = "";
        if (actioner == null) {
            // we don't have a single actioner, so let's pick the first one.
            Set<User> actioners = new HashSet<User>();
            for (Notification notification : notifications) {
                actioners.add(notification.getEvent().getActioner());
            }
            actioner = actioners.iterator().next();
            if (actioners.size() > 1) {
                // Example: three distinct actioners give a display name such as "<name> + 2
                // others"; with two it is " + 1 other".
                newFromName = " + " + (actioners.size() - 1) + ExpressionUtil.pluralise(" other", " others", actioners.size() - 1);
            }
        }
        newFromName = (actioner == null) ? "" : actioner.getDisplayName() + newFromName;
        msg.setFromDisplayName(newFromName);

        // only set the from email address if the 'use from' email address is not set
        if (!mailer.getUseFrom() && actioner != null) {
            msg.setFrom(actioner.getEmail());
        }

        // Returns the notifications the segment actually rendered, which may be fewer than were
        // accepted above.
        return Pair.newInstance(msg, emailSegment.getNotifications());
    }

    private boolean isHtmlEmail(User user) {
        // Recipients without an account always get HTML; if their profile cannot be read they fall
        // back to plain text.
        if (user == null) return true;
        try {
            return userProfileManager.getProfile(user.getUsername()).isHtmlEmailFormat();
        } catch (DbException e) {
            Logs.APP_LOG.error("Could not get user profile for " + user.getUsername(), e);
        }
        return false;
    }

    private List<Notification> getRelatedNotifications(Notification notification) {
        Review review = notification.getEvent().getReview();
        // Without a review there is nothing to group with, so the notification is handled alone.
        if (review == null) return Collections.singletonList(notification);

        // Matches both immediate and batch rows for this user and review, so batched items can go
        // out together with an immediate one.
        Query q = session().createQuery("from Notification where (email = :immediate or email = :batch) and user = " +
                ":user and noteStore.review = :review");
        q.setInteger("immediate", DeliverySchedule.IMMEDIATE);
        q.setInteger("batch", DeliverySchedule.BATCH);
        q.setEntity("user", notification.getUser());
        q.setEntity("review", review);
        List<Notification> list = q.list(); // Get ALL (not just IMMEDIATE) !!!
        // autowire the dependencies of each event
        for (Notification n : list) {
            // Each event is wired for the same reason as in processNotifications, because these
            // rows are loaded fresh by this query.
            SpringContext.autowireObject(n.getEvent());
        }
        return list;
    }

    private static Session session() {
        // Every database call in this class goes through the thread's current Hibernate session,
        // so listener callbacks and scheduled tasks each use the session bound to their own
        // thread.
        return HibernateUtil.currentSession();
    }

    @PreDestroy
    public void onDestroy() {
        // Unregisters first so no new events arrive while the tasks are cancelled and the executor
        // shut down.
        eventPublisher.unregister(this);
        stopNotificationTasks();
        notificationExecutor.shutdown();
    }

    /**
     * Runs in the caller's session and transaction; a null recipient lets the event notify its own
     * default audience, otherwise only the given user is notified.
     */
    public void noteGeneralMsg(Review review, User user, User to, String message) {
        NotificationEvent note = new GeneralNotificationEvent(user, review, message);
        session().save(note);

        if (to == null) {
            note.doNotify();
        } else {
            note.doNotify(to);
        }
    }

    public void noteFRXRevisionAdded(Review review, FRXRevision frxRev, User user) {
        // Revisions added to a draft review produce no notification, as with comments.
        if (!review.getState().isDraftState()) {
            NotificationEvent note = new RevisionAddedNotificationEvent(user, review, frxRev);
            session().save(note);
            note.doNotify();
        }
    }

    public void notePluginMsg(User actioner, Set<User> recipients, String groupType, String subject, String htmlBody,
                              String textBody) {
        NotificationEvent note = new PluginNotificationEvent(actioner, groupType, subject, htmlBody, textBody);
        session().save(note);

        // The event is saved once and shared by all recipients; an empty set saves it without
        // notifying anyone.
        for (User recipient : recipients) {
            note.doNotify(recipient);
        }
    }

    public void doShareContent(final ShareContentNotificationEvent notificationEvent) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                session().save(notificationEvent);
                notificationEvent.doNotify();
                return null;
            }
        });
    }

    public static void deleteNotifications(Review review) {
        // Notification rows are deleted before the events they reference through noteStore, since
        // removing the events first would leave those rows pointing at missing events. Both
        // deletes use the caller's session and transaction.
        Query q = session().createQuery("delete Notification notification where" +
                " notification.noteStore in (select event from NotificationEventBase event where event.review = :review)");
        q.setEntity("review", review);
        q.executeUpdate();
        q = session().createQuery("delete NotificationEventBase event where event.review = :review");
        q.setEntity("review", review);
        q.executeUpdate();
    }

    public void findAndFireReminders() {
        // Without a configured mailer no reminder events are published, so reminders due in that
        // hour are not picked up by a later run.
        if (!mailer.isConfigured()) {
            return;
        }

        // Truncates to the start of the hour and takes the hour before it. Example: a run at 14:37
        // gives the window (13:00, 14:00], which covers reminders due from just after 13:00 up to
        // 14:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        final long now = calendar.getTimeInMillis();
        calendar.add(Calendar.HOUR, -1);
        final long last = calendar.getTimeInMillis();
        txTemplate.execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) throws Exception {
                // Only reviews in the review state, of the plain review type, with a due date, and
                // with a reminder time inside the window are selected.
                Iterator<Review> it = session().createQuery(
                        "from Review review where review.dueDateTime is not null and " +
                                "review.stateName = :stateName and " +
                                "review.reviewType = :reviewType and (:min < review.reminderDateTime and review.reminderDateTime <= :max)")
                        .setLong("min", last)
                        .setLong("max", now)
                        .setString("stateName", StateManager.INSTANCE.getReviewState().getName())
                        .setInteger("reviewType", Review.ReviewType.REVIEW.getId())
                        .iterate();

                while (it.hasNext()) {
                    Review review = it.next();
                    // A null actioner marks the reminder as coming from the system;
                    // requestedReviewReminder above turns it into a notification with no sender.
                    eventPublisher.publish(new ReviewReminderEvent(review.getPermId(), null));
                }

                return null;
            }
        });
    }
}

/*
 * Turns review, comment, changeset-comment and reminder events into saved notification events,
 * then mails the queued notifications from a background schedule. Each event listener and each
 * note or share method saves a NotificationEvent and calls doNotify on it. One scheduler thread
 * runs three tasks: a pass every 15 seconds that checks each pending notification's wait time,
 * groups it with the same user's pending notifications for that review, and mails them as one
 * message; a twelve-hourly delete of sent notifications on dead, closed or rejected reviews; and
 * an hourly search for due reminders, which publishes events that this class handles itself. The
 * tasks start only through start(), which init calls only when the database control is running.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.event.AllReviewersCompletedEventImpl;
import com.atlassian.crucible.event.AllReviewersNoLongerCompletedEventImpl;
import com.atlassian.crucible.event.CommentCreatedEvent;
import com.atlassian.crucible.event.CommentUpdatedEvent;
import com.atlassian.crucible.event.ReviewCommentEventImpl;
import com.atlassian.crucible.event.ReviewEvent;
import com.atlassian.crucible.event.ReviewReminderEvent;
import com.atlassian.crucible.event.ReviewStateChangedEventImpl;
import com.atlassian.crucible.event.ReviewerCompletedEventImpl;
import com.atlassian.crucible.event.ReviewerUncompletedEventImpl;
import com.atlassian.crucible.event.cscomment.CsCommentEvent;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Review;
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

/**
 * Default implementation of the notifcation manager
 */
@AvailableToPlugins(NotificationManager.class)
@Service("notificationManager")
public class DefaultNotificationManager implements NotificationManager {

    /**
     * When true, every wait time below drops to DEBUGGING_WAIT_TIME, which is zero, and the first
     * notifier run comes after 15 seconds instead of 30.
     */
    private static final boolean DEBUGGING = CrucibleSysProps.DEBUG_NOTIFICATION_EMAILS;
    private static final long DEBUGGING_WAIT_TIME = 0;

    private final UserProfileManager userProfileManager;
    private final DBControlFactory dbControlFactory;
    private final CsCommentAddedEventNotificationCreator csCommentAddedEventNotificationCreator;
    private final RootConfig rootConfig;
    private final EventPublisher eventPublisher;
    private final EffectiveUserProvider effectiveUserProvider;
    private final UserManager userManager;
    private final Mailer mailer;
    private final TxTemplate txTemplate;
    private final SPIUserUtils spiUserUtils;

    public static NotificationManager getInstance() {
        return (NotificationManager) SpringContext.getComponent("notificationManager");
    }

    /**
     * A pool of one thread, so the notifier, cleanup and reminder tasks run one after another and
     * never overlap.
     */
    private final ScheduledExecutorService notificationExecutor = Executors.newScheduledThreadPool(1, new ConfigurableThreadFactory("notificationManager", false));

    /**
     * Handles kept so stopNotificationTasks can cancel each task; each stays null until start()
     * runs.
     */
    private Future<?> notifierTask;
    private Future<?> notifierCleanupTask;
    private Future<?> remindersTask;

    /**
     * Values are milliseconds: batch waits 30 min (1,800,000), direct recipients 2 min, indirect
     * recipients 5 min, the gap between grouped events 2 min, and a group's whole span 10 min.
     */
    private static final long BATCH_WAIT_TIME = DEBUGGING ? DEBUGGING_WAIT_TIME : 30 * 60 * 1000;
    private static final long IMMEDIATE_DIRECT_INITIAL_WAIT_TIME = DEBUGGING ? DEBUGGING_WAIT_TIME : 2 * 60 * 1000;
    private static final long IMMEDIATE_INDIRECT_INITIAL_WAIT_TIME = DEBUGGING ? DEBUGGING_WAIT_TIME : 5 * 60 * 1000;
    private static final long IMMEDIATE_INCREMENTAL_WAIT_TIME = DEBUGGING ? DEBUGGING_WAIT_TIME : 2 * 60 * 1000;
    private static final long IMMEDIATE_MAX_WAIT_TIME = DEBUGGING ? DEBUGGING_WAIT_TIME : 10 * 60 * 1000;

    @Autowired
    public DefaultNotificationManager(
            DBControlFactory dbControlFactory,
            CsCommentAddedEventNotificationCreator csCommentAddedEventNotificationCreator,
            RootConfig rootConfig,
            UserProfileManager userProfileManager,
            EventPublisher eventPublisher,
            EffectiveUserProvider effectiveUserProvider,
            UserManager userManager,
            Mailer mailer,
            TxTemplate txTemplate,
            SPIUserUtils spiUserUtils) {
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
        // Gives the control factory a back-reference to this manager as soon as it is built.
        dbControlFactory.setNotificationManager(this);
    }

    @PostConstruct
    public void init() {
        // Registration comes before the running check, so listeners still save notifications when
        // the tasks are not started; those stay queued until start() is called.
        eventPublisher.register(this);
        if (null == dbControlFactory || !dbControlFactory.getCurrentControl().isRunning()) {
            Logs.APP_LOG.warn("BaseReviewNotification Manager not started.");
            return;
        }
        this.start();
    }

    @EventListener
    public void didAddReviewComment(ReviewStateChangedEventImpl event) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                NotificationEvent note = new StateNotificationEvent(event.getInitiator(), event.getReview());
                session().save(note);
                note.doNotify();
                return null;
            }
        });
    }

    @EventListener
    public void didReviewEvent(ReviewEvent event) {
        final NotificationEvent note;
        if (event instanceof ReviewerCompletedEventImpl) {
            ReviewerCompletedEventImpl e = (ReviewerCompletedEventImpl) event;
            note = new CompletedNotificationEvent(e.getReviewerAsParticipant().getUser(), e.getReview());
        } else if (event instanceof ReviewerUncompletedEventImpl) {
            ReviewerUncompletedEventImpl e = (ReviewerUncompletedEventImpl) event;
            note = new UncompletedNotificationEvent(e.getReviewerAsParticipant().getUser(), e.getReview());
        } else if (event instanceof AllReviewersCompletedEventImpl) {
            AllReviewersCompletedEventImpl e = (AllReviewersCompletedEventImpl) event;
            note = new AllCompletedNotificationEvent(e.getInitiator(), e.getReview());
        } else if (event instanceof AllReviewersNoLongerCompletedEventImpl) {
            AllReviewersNoLongerCompletedEventImpl e = (AllReviewersNoLongerCompletedEventImpl) event;
            note = new AllUncompletedNotificationEvent(e.getInitiator(), e.getReview());
        } else {
            note = null;
        }
        if (note != null) {
            txTemplate.execute(new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) throws Exception {
                    session().save(note);
                    note.doNotify();
                    return null;
                }
            });
        }
    }

    @EventListener
    public void didReviewComment(ReviewCommentEventImpl event) {
        final Comment comment = event.getComment();
        if (!comment.isDraft() &&
                !comment.getReview().getState().isDraftState() &&
                (event instanceof CommentCreatedEvent || event instanceof CommentUpdatedEvent)) {
            txTemplate.execute(new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) throws Exception {
                    // A comment with a parent becomes a reply notification that carries the
                    // parent; any other comment becomes a plain comment notification.
                    NotificationEvent note = ((comment.getReplyToComment() != null) ?
                            new ReplyNotificationEvent(comment.getReview(), comment.getReplyToComment(), comment) :
                            new CommentNotificationEvent(comment.getReview(), comment));
                    session().save(note);
                    note.doNotify();
                    return null;
                }
            });
        }
    }

    @EventListener
    public void didChangesetComment(final CsCommentEvent event) {
        // The creator may return several events. Each one is saved and notified in a single
        // transaction, and an empty result saves nothing.
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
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
                                   NotificationEvent notification = new ReviewReminderNotificationEvent(event.getSender(), event.getReview());
                                   session().save(notification);
                                   notification.doNotify();
                                   return null;
                               }
                           }
        );
    }

    public void start() {
        startNotificationTasks();
    }

    public void stop() {
        stopNotificationTasks();
    }

    private void startNotificationTasks() {
        // Fixed delay, so the next notifier run starts 15 seconds after the previous one ends and
        // slow runs never queue up. Cleanup runs first after 1 hour and then every 12 hours.
        // Reminders run first after 3 minutes and then every hour.
        notifierTask = notificationExecutor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                processNotifications();
            }
        }, DEBUGGING ? 15 : 30, 15, TimeUnit.SECONDS);

        notifierCleanupTask = notificationExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                processCleanupNotifications();
            }
        }, 1, 12, TimeUnit.HOURS);

        remindersTask = notificationExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                findAndFireReminders();
            }
        }, 3, 60, TimeUnit.MINUTES);
    }

    private void stopNotificationTasks() {
        // cancel(false) lets a run already in progress finish rather than interrupting it. The
        // null checks cover a stop before any start.
        if (notifierTask != null)
            notifierTask.cancel(false);
        if (notifierCleanupTask != null)
            notifierCleanupTask.cancel(false);
        if (remindersTask != null)
            remindersTask.cancel(false);
    }

    @SuppressWarnings("unchecked")
    public List<Notification> getNotifications(boolean toSend, Long afterDate) {
        String queryString = "from Notification as notification inner join fetch notification.noteStore";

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

        // Parameters are bound under the same conditions that added their placeholders, so the two
        // blocks must change together.
        if (toSend) {
            q.setInteger("immediate", DeliverySchedule.IMMEDIATE);
            q.setInteger("batch", DeliverySchedule.BATCH);
        }

        if (afterDate != null) {
            q.setLong("startDate", afterDate);
        }

        return q.list();
    }

    /**
     * Reads pending notifications before opening the transaction, then handles them all in one
     * transaction that commits at the end. Each event is loaded from the database and is autowired
     * before use. The list is loaded once, so an earlier notification's batch can already have
     * marked a later one SENT; processNotification then skips it.
     */
    private void processNotifications() {
        try {
            Logs.CRUC_NTF_LOG.debug("Processing notifications");
            List<Notification> notifications = getNotifications(true, null);
            if (!notifications.isEmpty()) {
                HibernateUtil.beginTransaction();

                for (Notification notification : notifications) {
                    try {
                        SpringContext.autowireObject(notification.getEvent());

                        if (shouldTrySend(notification)) {
                            processNotification(notification);
                        }
                    } catch (Exception e) {
                        Logs.APP_LOG.error("Error preparing notification", e);
                        // A notification that fails here is set to DISABLE, so it drops out of the
                        // 15-second query instead of failing on every pass.
                        notification.setEmail(DeliverySchedule.DISABLE);
                    }
                }

                HibernateUtil.commitTransaction();
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Error while processing notifications: ", e);
        } finally {
            // The session is closed on every path, so the next run starts with a fresh one.
            HibernateUtil.closeSession();
        }
    }

    /**
     * Decides whether a notification is old enough to try. A null user means an external address.
     * External, share and mention notifications go at once. An immediate notification for the
     * review's author waits 2 minutes: created at t, it is tried once now > t + 120,000. Any other
     * preference returns false and keeps it waiting.
     */
    private boolean shouldTrySend(Notification notification) {
        // Always try straight away for external recipients and for share and mention notifications
        if (notification.getUser() == null || notification.getEvent() instanceof ShareContentNotificationEvent || notification.getEvent() instanceof MentionUserNotificationEvent) {
            return true;
        }

        long waitTime = 0;
        if (matchDeliverySchedule(DeliverySchedule.IMMEDIATE, notification)) {
            User user = notification.getUser();
            Review review = notification.getEvent().getReview();
            // Users not directly involved in the review (or the replied-to comment) wait longer
            if (review != null &&
                    !user.equals(review.getCreator()) &&
                    !user.equals(review.getAuthor()) &&
                    !user.equals(review.getModerator()) &&
                    (!(notification.getEvent() instanceof ReplyNotificationEvent) || !user.equals(((ReplyNotificationEvent) notification.getEvent()).getComment().getUser()))
                    ) {
                waitTime = IMMEDIATE_INDIRECT_INITIAL_WAIT_TIME;
            } else {
                waitTime = IMMEDIATE_DIRECT_INITIAL_WAIT_TIME;
            }
        } else if (matchDeliverySchedule(DeliverySchedule.BATCH, notification)) {
            waitTime = BATCH_WAIT_TIME;
        } else {
            return false;
        }
        return notification.getEvent().getCreateDateTime() < (System.currentTimeMillis() - waitTime);
    }

    private boolean matchDeliverySchedule(Integer ds, Notification notification) {
        // The event reports the user's preference. Calling equals on ds means a null preference
        // simply fails to match.
        return ds.equals(notification.getEvent().getEmailNotificationPref(notification.getUser()));
    }

    @SuppressWarnings("unchecked")
    private void processCleanupNotifications() {
        try {
            Logs.CRUC_NTF_LOG.debug("Processing notification cleanup");
            Session session = session();
            Query q = session.createQuery("select notification.id from Notification notification, Review review, NotificationEventBase event where notification.noteStore = event and notification.email = :email and event.review = review and (review.stateName = :deadState or review.stateName = :closedState or review.stateName = :rejectedState)");
            q.setInteger("email", DeliverySchedule.SENT);
            q.setString("deadState", StateManager.INSTANCE.getDeadState().getName());
            q.setString("closedState", StateManager.INSTANCE.getClosedState().getName());
            q.setString("rejectedState", StateManager.INSTANCE.getRejectedState().getName());
            List<Integer> recipients = q.list();
            long start = System.currentTimeMillis();

            Query deleteQuery = session.createQuery("delete Notification n where n.id in (:ids)");
            // Runs the delete with the selected ids bound to :ids. An empty selection is handed
            // over as-is.
            HqlBatchedInClauseHelper<Integer> helper = new HqlBatchedInClauseHelper<Integer>(deleteQuery, "ids", recipients);
            helper.execute(true);


            Logs.APP_LOG.debug("Deleted " + recipients.size() + " stale notifications in " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception e) {
            Logs.APP_LOG.error("Error while processing notification cleanups: ", e);
        } finally {
            // This method issues no commit of its own; the finally block rolls back any
            // transaction left open and closes the session.
            HibernateUtil.rollbackTransactionIfNotCommitted();
            HibernateUtil.closeSession();
        }
    }

    /**
     * Expects a non-empty list, since first() throws otherwise. Creation times are sorted in a
     * set, which merges duplicates.
     */
    private boolean shouldSend(List<Notification> notifications) {
        TreeSet<Long> times = new TreeSet<Long>();

        for (Notification notification : notifications) {
            times.add(notification.getEvent().getCreateDateTime());
        }
        long firstTime = times.first();

        // Send if it has been too long
        if (times.last() >= (firstTime + IMMEDIATE_MAX_WAIT_TIME)) {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        long prevTime = firstTime;

        // Hold back while a recent event followed its predecessor in quick succession
        for (Long time : times) {
            if ((time - prevTime) < IMMEDIATE_INCREMENTAL_WAIT_TIME && (currentTime - time) < IMMEDIATE_INCREMENTAL_WAIT_TIME) {
                return false;
            }
            prevTime = time;
        }

        return true;
    }

    /**
     * The result starts as SENT. A deferral puts back the current schedule, an inactive user or
     * any exception gives DISABLE, and an empty message leaves it SENT without sending mail. The
     * finally block writes the result to this notification and to every notification the batch
     * reported as covered.
     */
    private void processNotification(Notification notification) {
        // default state to SENT since doubleSend isn't valuable
        Integer resultDeliverySchedule = DeliverySchedule.SENT;
        Set<Notification> recipientsSent = new HashSet<Notification>();
        Disposer.pushThreadInstance();
        try {
            // An earlier notification in the same pass may have settled this one, so sending is
            // skipped.
            if (!DeliverySchedule.SENT.equals(notification.getEmail()) && !DeliverySchedule.DISABLE.equals(notification.getEmail())) {
                List<Notification> notifications = getRelatedNotifications(notification);

                // External, share and mention notifications bypass the grouping hold, as they
                // bypass the waits in shouldTrySend.
                if (!shouldSend(notifications) && notification.getUser() != null && !(notification.getEvent() instanceof ShareContentNotificationEvent) && !(notification.getEvent() instanceof MentionUserNotificationEvent)) {
                    resultDeliverySchedule = notification.getEmail();
                    return;
                }

                DefaultNotificationBatchProvider batchManager = new DefaultNotificationBatchProvider();
                // The batcher is chosen from this notification's event, and it decides which
                // related notifications can join the message.
                BatchCreatorType messageCreator = batchManager.getBatcher(notification.getEvent());

                Pair<MailMessageData, Set<Notification>> batchMessage;
                User recipient = notification.getUser();

                if (null != recipient && !recipient.isActive()) { // skip inactive users
                    resultDeliverySchedule = DeliverySchedule.DISABLE;
                    return;
                }

                // A null recipient gets HTML, as isHtmlEmail returns true for null.
                boolean isHtml = isHtmlEmail(recipient);
                if (null != recipient) { // if notification recipient is indeed a user within Crucible
                    try {
                        // The recipient is the effective principal while the message is built. The
                        // pop in finally restores the thread's identity even when building fails.
                        effectiveUserProvider.pushEffectivePrincipal(userManager.createTrustedUserLogin(recipient.getUsername()), recipient);
                        batchMessage = getBatchMessage(recipient.getTimezone(), recipient.getEmail(), isHtml, notifications, messageCreator);
                    } finally {
                        effectiveUserProvider.popEffectivePrincipal();
                    }
                }
                else
                    batchMessage = getBatchMessage(null, notification.getEmailAddress(), isHtml, notifications, messageCreator);

                if (batchMessage == null)
                    return;

                // Covered notifications are recorded before sending, so if sendMessage throws, all
                // of them are set to DISABLE along with this one.
                recipientsSent.addAll(batchMessage.getSecond());
                // fire off the email
                MailMessageData message = batchMessage.getFirst();
                mailer.sendMessage(message);

            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Error processing notification", e);
            resultDeliverySchedule = DeliverySchedule.DISABLE;
        } finally {
            recipientsSent.add(notification);

            for (Notification r : recipientsSent) {
                r.setEmail(resultDeliverySchedule);
            }
            Disposer.popThreadInstance();
        }
    }

    /**
     * A notification joins when the creator accepts it against the first one already accepted; for
     * the first candidate null is passed. Only the joined notifications go into the segment.
     */
    private Pair<MailMessageData, Set<Notification>> getBatchMessage(String timezone, String emailAddress, boolean isHtml, List<Notification> allNotifications, BatchCreatorType messageCreator) throws IOException, TemplateException {
        List<Notification> notifications = new ArrayList<Notification>();

        for (Notification notification : allNotifications) {
            NotificationEvent note = notification.getEvent();
            if (messageCreator.accepts(notifications.isEmpty() ? null : notifications.get(0).getEvent(), note)) {
                notifications.add(notification);
            }
        }

        String contentType = isHtml ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
        TimeZone tz = null;
        // TimeZone.getTimeZone returns GMT for an id it cannot parse, never null, so the server
        // timezone is used only when no timezone string is given.
        if (timezone != null) {
            tz = TimeZone.getTimeZone(timezone);
        }

        if (tz == null) {
            Logs.APP_LOG.debug("Failed to get user timezone. Using server timezone.");
            tz = rootConfig.getTimezone();
        }

        Batch emailSegment = messageCreator.getMessageCreator().getEmailSegment(notifications, tz, isHtml);
        // A null segment means nothing to send, and the caller then returns without mailing.
        if (emailSegment == null) return null;
        MailMessageData msg = new MailMessageData();
        msg.addRecipient(emailAddress);
        msg.setSubject(emailSegment.getSummary());
        msg.setBodyText(contentType, emailSegment.getBody());

        String inReplyTo = emailSegment.getMailThreadId();
        // The segment's thread id goes in both threading headers, so mail clients group this
        // message with earlier ones.
        if (inReplyTo != null) {
            // thread the email with earlier ones
            msg.addHeader("In-Reply-To", inReplyTo);
            msg.addHeader("References", inReplyTo);
        }

        // set from display name
        User actioner = emailSegment.getCommonActioner();
        String newFromName = "";
        if (actioner == null) {
            Set<User> actioners = new HashSet<User>();
            for (Notification notification : notifications) {
                actioners.add(notification.getEvent().getActioner());
            }
            actioner = actioners.iterator().next();
            if (actioners.size() > 1) {
                newFromName += " + " + (actioners.size() - 1) + ExpressionUtil.pluralise(" other", " others", actioners.size() - 1);
            }
        }
        newFromName = (actioner == null) ? "" : actioner.getDisplayName() + newFromName;
        msg.setFromDisplayName(newFromName);
        // The actioner's address becomes the sender only when the mailer is not set to use its own
        // from address.
        if (!mailer.getUseFrom() && actioner != null) {
            // set from email address
            msg.setFrom(actioner.getEmail());
        }

        // Returns the message with the notifications the segment covered, so the caller can mark
        // them all.
        return Pair.newInstance(msg, emailSegment.getNotifications());
    }

    /**
     * A missing user, meaning an external address, gets HTML. A profile read failure falls back to
     * plain text.
     */
    private boolean isHtmlEmail(User user) {
        if (user == null) return true;
        try {
            return userProfileManager.getProfile(user.getUsername()).isHtmlEmailFormat();
        } catch (DbException e) {
            Logs.APP_LOG.error("Could not get user profile for " + user.getUsername(), e);
            return false;
        }
    }

    /**
     * Gathers the same user's pending (immediate or batch) notifications for the same review, so
     * they can go out as one message. A notification with no review is handled alone.
     */
    private List<Notification> getRelatedNotifications(Notification notification) {
        Review review = notification.getEvent().getReview();

        if (review == null) {
            return Collections.singletonList(notification);
        }

        Query q = session().createQuery(
                "from Notification where (email = :immediate or email = :batch) and user = :user and noteStore.review = :review");

        q.setInteger("immediate", DeliverySchedule.IMMEDIATE);
        q.setInteger("batch", DeliverySchedule.BATCH);
        q.setEntity("user", notification.getUser());
        q.setEntity("review", review);

        @SuppressWarnings("unchecked") List<Notification> list = q.list();
        // Autowire the events of all the notifications which have been fetched
        for (Notification n : list) {
            // These rows come fresh from the query, so their events need their dependencies
            // injected, as processNotifications does for its list.
            SpringContext.autowireObject(n.getEvent());
        }
        return list;
    }

    /**
     * The listeners use this session inside txTemplate. The scheduled tasks open and close their
     * own transactions and sessions through HibernateUtil.
     */
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    @PreDestroy
    public void onDestroy() {
        // Unregistering first stops new events. shutdown lets a run in progress finish but accepts
        // no new tasks.
        eventPublisher.unregister(this);
        stopNotificationTasks();
        notificationExecutor.shutdown();
    }

    /**
     * Opens no transaction of its own, so the caller must supply one. A null `to` uses the event's
     * default recipients, and any other value notifies only that user.
     */
    public void noteGeneralMsg(Review review, User user, User to, String message) {
        final NotificationEvent note = new GeneralNotificationEvent(user, review, message);
        session().save(note);
        if (to == null) {
            note.doNotify();
        } else {
            note.doNotify(to);
        }
    }

    public void noteFRXRevisionAdded(Review review, FRXRevision frxRev, User user) {
        // Revisions added to draft reviews produce no notification.
        if (!review.getState().isDraftState()) {
            final NotificationEvent note = new RevisionAddedNotificationEvent(user, review, frxRev);
            session().save(note);
            note.doNotify();
        }
    }

    /**
     * One saved event is notified to each recipient. An empty set saves the event and notifies no
     * one.
     */
    public void notePluginMsg(User actioner, Set<User> recipients, String groupType, String subject, String htmlBody, String textBody) {
        final NotificationEvent note = new PluginNotificationEvent(actioner, groupType, subject, htmlBody, textBody);
        session().save(note);
        for (User recipient : recipients) {
            note.doNotify(recipient);
        }
    }

    /**
     * Share notifications skip the wait and grouping checks when the notifier picks them up.
     */
    public void doShareContent(final ShareContentNotificationEvent notificationEvent) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) throws Exception {
                session().save(notificationEvent);
                notificationEvent.doNotify();
                return null;
            }
        });
    }

    public void deleteNotifications(Review review) {
        // Notifications point to events through noteStore, so they are deleted before the review's
        // events. The caller's transaction is used.
        Query q = session().createQuery(
                "delete Notification notification where notification.noteStore in (select event from NotificationEventBase event where event.review = :review)");
        q.setEntity("review", review);
        q.executeUpdate();

        q = session().createQuery(
                "delete NotificationEventBase event where event.review = :review");
        q.setEntity("review", review);
        q.executeUpdate();
    }

    /**
     * Does nothing while mail is unconfigured.
     */
    public void findAndFireReminders() {
        if (!mailer.isConfigured())
            return;

        Calendar calendar = Calendar.getInstance();

        // Truncating to the hour makes each run cover (last, now]. A run at 14:37 checks reminders
        // after 13:00 up to 14:00, in the default timezone. Because the window is half-open, a
        // reminder exactly on an hour boundary falls in only one window.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);

        // Set the time to the current hour, 'now' represents the upper bound
        final long now = calendar.getTimeInMillis();
        // Remove an hour, 'last' represents the lower bound
        calendar.add(Calendar.HOUR, -1);
        final long last = calendar.getTimeInMillis();
        txTemplate.execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) throws Exception {
                @SuppressWarnings("unchecked") Iterator<Review> it =
                        session().createQuery(
                                "from Review review " +
                                        "where review.dueDateTime is not null " +
                                        "and review.stateName = :stateName " +
                                        "and review.reviewType = :reviewType " +
                                        "and (:min < review.reminderDateTime and review.reminderDateTime <= :max)")
                                .setLong("min", last)
                                .setLong("max", now)
                                .setString("stateName", StateManager.INSTANCE.getReviewState().getName())
                                .setInteger("reviewType", Review.ReviewType.REVIEW.getId())
                                .iterate();
                // Only reviews in the review state, of type REVIEW and with a due date are
                // selected. Each one gets a ReviewReminderEvent, which requestedReviewReminder
                // saves and notifies in its own transaction.
                while (it.hasNext()) {
                    Review review = it.next();
                    eventPublisher.publish(new ReviewReminderEvent(spiUserUtils, review, null));
                }
                return null;
            }
        });
    }
}

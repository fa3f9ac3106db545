/*
 * Turns each UserMentionedEvent into a stored notification and then delivers it. The mentioned and
 * mentioning names are both resolved to active users, and if either is missing the event is only
 * logged at debug level. Otherwise, inside a TxTemplate transaction, a UserMentionedEventVisitor
 * picks the notification type for the event's kind: changeset comment, review comment or review
 * description. The notification is then saved in the current Hibernate session, and doNotify is
 * called on it.
 */
package com.atlassian.fecru.mentions;

import com.atlassian.crucible.event.ReviewEvent;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.event.UserMentionedEvent;
import com.atlassian.fisheye.event.UserMentionedEventVisitor;
import com.atlassian.fisheye.event.UserMentionedInChangesetCommentEvent;
import com.atlassian.fisheye.event.UserMentionedInReviewCommentEvent;
import com.atlassian.fisheye.event.UserMentionedInReviewDescriptionEvent;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.notification.MentionUserInChangesetCommentNotificationEvent;
import com.evbevex.crucible.notification.MentionUserInReviewCommentNotificationEvent;
import com.evbevex.crucible.notification.MentionUserInReviewDescriptionNotificationEvent;
import com.evbevex.crucible.notification.MentionUserNotificationEvent;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

@Component
public class DefaultNotificationCreatorMentionEventListener implements NotificationCreatorMentionEventListener {
    private final EventPublisher eventPublisher;
    private final NotificationManager notificationManager;
    private final ReviewManager reviewManager;
    private final UserManager userManager;
    private final TxTemplate txTemplate;

    @Autowired
    public DefaultNotificationCreatorMentionEventListener(EventPublisher eventPublisher, NotificationManager notificationManager,
                                                          UserManager userManager, TxTemplate txTemplate, ReviewManager reviewManager)
    {
        this.eventPublisher = eventPublisher;
        this.notificationManager = notificationManager;
        this.userManager = userManager;
        this.txTemplate = txTemplate;
        this.reviewManager = reviewManager;
        // Registration subscribes userMentionedEventListener to the same publisher that
        // DefaultMentionParserListener publishes mention events through.
        eventPublisher.register(this);
    }

    @EventListener
    public void userMentionedEventListener(final UserMentionedEvent e)
    {
        // A null from getActiveUser counts as not found, so unknown or inactive users get no
        // notification. The mentioned user is checked first, so when both are missing only that
        // user is logged.
        final User mentioned = userManager.getActiveUser(e.getMentionedUserName());
        final User mentioning = userManager.getActiveUser(e.getMentioningUserName());
        if(mentioned == null)
        {
            Logs.APP_LOG.debug("mentioned user '" + e.getMentionedUserName() + "' not found.");
        }
        else if (mentioning == null)
        {
            Logs.APP_LOG.debug("mentioning user '" + e.getMentioningUserName() + "' not found.");
        }
        else
        {
            // Building, saving and notifying all run inside the single callback, so the review
            // lookups and the save take place within the transaction that TxTemplate runs.
            txTemplate.execute(new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) throws Exception {
                    MentionUserNotificationEvent mentionEvent = e.accept(new UserMentionedEventVisitor<MentionUserNotificationEvent>()
                    {
                        public MentionUserNotificationEvent visitUserMentionedInChangesetComment(UserMentionedInChangesetCommentEvent event)
                        {
                            // Changeset mentions need no review lookup; the notification carries
                            // the comment id taken from the event's PermId.
                            return new MentionUserInChangesetCommentNotificationEvent(
                                    mentioning, event.getCommentId().getId(), event.getUrl(), mentioned);
                        }

                        public MentionUserNotificationEvent visitUserMentionedInReviewComment(UserMentionedInReviewCommentEvent event)
                        {
                            // Review-comment notifications look up the review by the event's
                            // review perma id and carry the comment id.
                            return new MentionUserInReviewCommentNotificationEvent(review(event),
                                    mentioning, event.getCommentId().getId(), event.getUrl(), mentioned);
                        }

                        public MentionUserNotificationEvent visitUserMentionedInReviewDescription(UserMentionedInReviewDescriptionEvent event)
                        {
                            // For descriptions the id passed is the review's own id, because there
                            // is no comment involved.
                            return new MentionUserInReviewDescriptionNotificationEvent(review(event),
                                    mentioning, event.getReviewId().getId(), event.getUrl(), mentioned);
                        }

                        private Review review(ReviewEvent e)
                        {
                            return reviewManager.getReviewByPermaId(e.getReviewId().getId());
                        }
                    });

                    // The save comes before doNotify, so the notification is persisted before
                    // delivery is attempted.
                    HibernateUtil.currentSession().save(mentionEvent);
                    mentionEvent.doNotify();
                    return null;
                }
            });
        }
    }
}

/*
 * Listens for changeset-comment, review-comment and review events, finds user names written as
 * "@name" or "[~name]", and publishes a UserMentionedEvent for each name that is newly mentioned.
 * Each listener builds a TextProcessor subclass holding the new and old text. Its process method
 * parses both texts, drops names that were already mentioned, and publishes an event for each
 * remaining name that passes allowMention. Review processors act only while the review is in an
 * open meta state; they also exclude names already logged as MENTION_SENT for the same URL and log
 * each mention they publish. Changeset-comment processors exclude only the names found in the old
 * text.
 */
package com.atlassian.fecru.mentions;

import com.atlassian.crucible.event.CommentCreatedEvent;
import com.atlassian.crucible.event.CommentUpdatedEvent;
import com.atlassian.crucible.event.ReviewCommentEvent;
import com.atlassian.crucible.event.ReviewDescriptionUpdatedEvent;
import com.atlassian.crucible.event.ReviewEvent;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.event.cscomment.CsCommentCreatedEvent;
import com.atlassian.crucible.event.cscomment.CsCommentEvent;
import com.atlassian.crucible.event.cscomment.CsCommentUpdatedEvent;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.event.UserMentionedEvent;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.notification.DeliverySchedule;
import com.evbevex.fisheye.user.UserManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultMentionParserListener implements MentionParserListener
{
    private final ChangesetCommentManager changesetCommentManager;
    private final ReviewManager reviewManager;
    private final EventPublisher eventPublisher;
    private static final Pattern AT_MENTION_REGEX = Pattern.compile("(?:^|\\s)@(\\S+)(?=$|\\s)");
    /**
     * Captures the shortest non-whitespace text between "[~" and "]": "[~alice]" yields "alice",
     * while "[~a b]" yields nothing.
     */
    private static final Pattern TILDE_MENTION_REGEX = Pattern.compile("\\[~(\\S+?)\\]");
    private UserManager userManager;
    private final CommentManager commentManager;
    private final SPIUserUtils spiUserUtils;

    @Autowired
    public DefaultMentionParserListener(ChangesetCommentManager changesetCommentManager, ReviewManager reviewManager,
            EventPublisher eventPublisher, UserManager userManager, CommentManager commentManager, SPIUserUtils spiUserUtils)
    {
        this.changesetCommentManager = changesetCommentManager;
        this.reviewManager = reviewManager;
        this.eventPublisher = eventPublisher;
        this.userManager = userManager;
        this.commentManager = commentManager;
        this.spiUserUtils = spiUserUtils;
        // Registering here subscribes the annotated listener methods as soon as the bean is
        // constructed.
        eventPublisher.register(this);
    }

    @EventListener
    public void csCommentCreatedEventListener(CsCommentCreatedEvent e) {
        // A null old text means every mention in the new message counts as new.
        changesetComment(e, null);
    }

    @EventListener
    public void csCommentUpdatedEventListener(CsCommentUpdatedEvent e) {
        changesetComment(e, e.getOldMessage());
    }

    @EventListener
    public void commentCreatedEventListener(CommentCreatedEvent e)
    {
        comment(getComment(e), e.getActioner(), null, false);
    }

    /**
     * Loads the stored comment to get its current message and absolute URL; the actioner and the
     * ids come from the event.
     */
    private void changesetComment(CsCommentEvent e, String oldText)
    {
        ChangesetComment comment = changesetCommentManager.getComment(e.getCommentId());
        new ChangesetCommentTextProcessor(e.getActioner(), comment.getMessage(), oldText,
                NavBuilder.changesetCommentAbs(comment), e.getCommentId(), e.getChangeSetId(),
                e.getRepositoryName()).process();
    }

    private void comment(final Comment comment, UserData actioner, String oldText, boolean wasDraft)
    {
        // Draft comments publish nothing here. A later update that arrives with wasDraft true
        // treats the whole message as new.
        if(!comment.isDraft())
        {
            // The mentioning user is built from the comment's own author, not from the actioner
            // argument, so an edit made through another actioner still credits the author.
            new ReviewCommentTextProcessor(comment.getReview(), new PermId(comment.getPermaId()), spiUserUtils.createUserData(comment.getUser()),
                comment.getMessage(), oldText,
                NavBuilder.commentAbs(null, comment.getReview().getPermaId(), comment.getId()),
                wasDraft).process();
        }
    }

    private void reviewDescription(ReviewEvent e, String previousDescription)
    {
        Review review = getReview(e);
        if (review.getState().isOpenMetaState())
        {
            new ReviewDescriptionTextProcessor(review, e.getActioner(), review.getDescription(), previousDescription,
                NavBuilder.reviewAbs(null, review), false, "a review's objectives").process();
        }
    }

    @EventListener
    public void commentUpdatedEventListener(CommentUpdatedEvent e)
    {
        comment(getComment(e), e.getActioner(), e.getOldMessage(), e.isWasDraft());
    }

    @EventListener
    public void reviewDescriptionUpdatedEventListener(ReviewDescriptionUpdatedEvent e)
    {
        reviewDescription(e, e.getOldDescription());
    }

    @EventListener
    public void reviewStateChangedEventListener(ReviewStateChangedEvent e)
    {
        // Only a move from Draft or Approval into Review triggers a rescan, so mentions written
        // before the review opened are announced once it opens; all other transitions are ignored.
        if ((e.getOldState() == ReviewData.State.Draft || e.getOldState() == ReviewData.State.Approval) &&
            e.getNewState() == ReviewData.State.Review)
        {
            // A null previous description treats the whole current description as new;
            // findPriorMentions still drops names already logged for the review URL.
            reviewDescription(e, null);
            checkAllComments(e);
        }
    }

    private void checkAllComments(final ReviewEvent e)
    {
        Review review = getReview(e);
        if (isInOpenMetaState(review))
        {
            // Only non-draft comments are visited, each with no old text. This relies on the
            // MENTION_SENT log to skip names already notified for that comment's URL.
            commentManager.comments(review).where(DiscussionClauses.not(DiscussionClauses.draft())).visit(new CommentOperator()
            {
                public void operate(Comment comment)
                {
                    comment(comment, e.getActioner(), null, false);
                }
            });
        }
    }

    /**
     * The review is looked up by the perma id carried in the event, so each handler reads the
     * currently stored state.
     */
    private Review getReview(ReviewEvent e)
    {
        return  reviewManager.getReviewByPermaId(e.getReviewId().getId());
    }

    private Comment getComment(ReviewCommentEvent e)
    {
        return commentManager.getByPermId(e.getCommentId());
    }

    private abstract class TextProcessor
    {
        protected final UserData actioner;
        protected final String message;
        protected final String oldMessage;
        protected final String url;

        public TextProcessor(UserData actioner, String message, String oldMessage, String url)
        {
            this.actioner = actioner;
            this.message = message;
            this.oldMessage = oldMessage;
            this.url = url;
        }

        public void process()
        {
            // parseMentions returns fresh HashSets, so changing them below affects nothing outside
            // this call.
            Set<String> mentionedUserNames = parseMentions(message);
            Set<String> previouslyMentionedNames = parseMentions(oldMessage);
            previouslyMentionedNames.addAll(findMentionsToExclude());
            // Removes names found in the old text or returned by findMentionsToExclude. For
            // example, old "@a @b" and new "@b @c" publish only "c".
            mentionedUserNames.removeAll(previouslyMentionedNames);

            for (String name : mentionedUserNames)
            {
                // The default allowMention accepts every name; ReviewCommentTextProcessor narrows
                // it.
                if (allowMention(name))
                {
                    eventPublisher.publish(createEvent(name));
                    // published runs only after publish returns, so review processors write their
                    // log entry after the event has been handed to the publisher.
                    published(name);                    
                }
            }
        }

        protected boolean allowMention(String name)
        {
            return true;
        }

        protected void published(String name)
        {
        }

        protected abstract UserMentionedEvent createEvent(String name);

        protected abstract Collection<String> findMentionsToExclude();
    }

    private abstract class ReviewTextProcessor extends TextProcessor
    {
        protected final Review review;
        protected final String description;

        private ReviewTextProcessor(Review review, UserData actioner, String message, String oldMessage, String url,
                boolean wasDraft, String description)
        {
            // When the text was a draft, the old message becomes "", so none of its mentions are
            // excluded and all of them count as new once the draft is published.
            super(actioner, message, wasDraft ? "" : oldMessage, url);
            this.review = review;
            this.description = description;
        }

        public void process()
        {
            if (isInOpenMetaState(review))
            {
                super.process();
            }
        }

        protected Collection<String> findMentionsToExclude()
        {
            // Excludes names already logged for this url, which keeps a rescan such as
            // checkAllComments from notifying the same user twice for the same comment.
            return findPriorMentions(review, url);
        }

        protected void published(String name)
        {
            // The entry logged here is what findPriorMentions later reads back, matching entity
            // strings that start with this url followed by ", ".
            logMentionSent(review, userManager.getActiveUser(actioner.getUserName()), name, url);
        }
    }

    private class ReviewCommentTextProcessor extends ReviewTextProcessor
    {
        private final PermId<CommentData> comment;

        private ReviewCommentTextProcessor(Review review, PermId<CommentData> comment, UserData actioner, String message, String oldMessage, String url,
                boolean wasDraft)
        {
            super(review, actioner, message, oldMessage, url, wasDraft, "a review comment");
            this.comment = comment;
        }

        protected UserMentionedEvent createEvent(String name)
        {
            return new UserMentionedInReviewCommentEventImpl(name, actioner, url, new PermId<ReviewData>(review.getPermaId()), comment);
        }

        protected boolean allowMention(String name)
        {
            // Drops users who doesUserReceiveCommentNotifications reports as participants with
            // comment notifications enabled.
            return super.allowMention(name) && !doesUserReceiveCommentNotifications(review, name);
        }

        private boolean doesUserReceiveCommentNotifications(Review review, String name)
        {
            // A null user is treated as not receiving notifications, so unknown names still pass;
            // the notification listener later skips them with a debug log.
            User user = userManager.getActiveUser(name);
            if (user != null)
            {
                boolean isParticipant = review.isAuthor(user) || review.isModerator(user) || review.isReviewer(user);
                // A participant counts as notified unless their profile's comment setting equals
                // DeliverySchedule.DISABLE.
                if (isParticipant && user.getUserProfile().getCommentEmailNotification() != DeliverySchedule.DISABLE.intValue())
                {
                    return true;
                }
            }
            return false;
        }
    }

    private class ReviewDescriptionTextProcessor extends ReviewTextProcessor
    {
        private ReviewDescriptionTextProcessor(Review review, UserData actioner, String message, String oldMessage, String url,
                boolean wasDraft, String description)
        {
            super(review, actioner, message, oldMessage, url, wasDraft, description);
        }

        protected UserMentionedEvent createEvent(String name)
        {
            return new UserMentionedInReviewDescriptionEventImpl(name, actioner, url, new PermId<ReviewData>(review.getPermaId()));
        }
    }

    protected void logMentionSent(Review review, User user, String mentionedUserName, String url) {
        LogManager.logMentionEventSent(review, user, mentionedUserName, url);
    }

    private class ChangesetCommentTextProcessor extends TextProcessor
    {
        private String description;
        private final PermId<CsCommentData> comment;
        private final String csId;
        private final String repoName;

        private ChangesetCommentTextProcessor(UserData actioner, String message, String oldMessage, String url,
                                              PermId<CsCommentData> comment, String csId, String repoName)
        {
            super(actioner, message, oldMessage, url);
            this.comment = comment;
            this.csId = csId;
            this.repoName = repoName;
        }

        protected UserMentionedEvent createEvent(String name)
        {
            return new UserMentionedInChangesetCommentEventImpl(
                name,
                actioner == null ? null : actioner, url, comment, csId, repoName);
        }

        /**
         * published is not overridden here, so nothing is logged and only names from the old
         * message are excluded.
         */
        protected Collection<String> findMentionsToExclude()
        {
            return Collections.emptySet();
        }
    }

    private Collection<String> findPriorMentions(Review review, String url)
    {
        List<LogItem> logItems = getLogItems(review.getId(), Collections.singleton(LogAction.MENTION_SENT.getKey()));
        Set<String> priorMentions = new HashSet<String>();
        // Entries are matched by the prefix "url, " and the rest of the string is taken as the
        // user name: with url "U", the entry "U, bob" yields "bob".
        String prefix = url + ", ";
        for (LogItem l : logItems)
        {
            if (l.getEntityString().startsWith(prefix))
            {
                priorMentions.add(l.getEntityString().substring(prefix.length()));
            }
        }
        return priorMentions;
    }

    protected List<LogItem> getLogItems(int reviewId, Set<String> actions)
    {
        return LogManager.getLogForReview(reviewId, actions);
    }

    /**
     * Returns an empty mutable set for null text; names from both patterns are merged and
     * duplicates collapse.
     */
    protected final Set<String> parseMentions(String text)
    {
        Set<String> userNames = new HashSet<String>();
        if (text != null)
        {
            findUserNames(AT_MENTION_REGEX, userNames, text);
            findUserNames(TILDE_MENTION_REGEX, userNames, text);
        }
        return userNames;
    }

    private void findUserNames(Pattern regex, Set<String> names, String text)
    {
        Matcher m = regex.matcher(text);
        // Each search resumes at the end of the previous match. The @ pattern's lookahead leaves
        // the trailing whitespace unconsumed, so "@a @b" finds both names.
        for (int start = 0; m.find(start); start = m.end())
        {
            names.add(m.group(1));
        }
    }

    private boolean isInOpenMetaState(Review review)
    {
        return review.getState().isOpenMetaState();
    }
}

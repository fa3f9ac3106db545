/*
 * Records review activity as LogItem rows and reads it back. Each log* method fills a private
 * Builder with the review, acting user, entity ids and old/new values, and Builder.log saves the
 * resulting LogItem in the current Hibernate session, while the create* variants return it
 * unsaved. Every getLogForReview and getLogForUser overload ends in getLogForReviewsAndUsers,
 * which builds HQL from optional filters and then prunes repeated comment entries. State changes
 * are stored separately as StateChangeLog rows and read back by review id.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.util.HqlUtil;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

@SuppressWarnings({"serial","unchecked"})
public class LogManager {
    private LogManager() {
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    // Only calls save on the current session; no flush or commit happens here, so that is left to
    // whoever owns the session's transaction.
    private static void log(LogAction action, Integer reviewId, Integer userId, String entityString, Integer entityId,
                            Integer entityId2, String oldValue, String newValue) {
        Session session = HibernateUtil.currentSession();
        session.save(create(action, reviewId, userId, entityString, entityId, entityId2, oldValue, newValue));
    }

    // Stores the action by its key, not the enum itself; getLogForReviewsAndUsers maps the key
    // back with LogAction.getAction and filters on key strings passed in as actions.
    public static LogItem create(LogAction action, Integer reviewId, Integer userId, String entityString, Integer entityId,
                                 Integer entityId2, String oldValue, String newValue) {
        return new LogItem(action.getKey(), reviewId, userId, entityString, entityId, entityId2, oldValue, newValue);
    }

    // Takes the max of the review's createDateTime values, so it yields null when the review has
    // no log items.
    public static Long getLastLoggedTimeForReview(Integer id) {
        final Query q = session().createQuery("select max(logItem.createDateTime) from LogItem logItem where logItem.reviewId = :reviewId");
        q.setInteger("reviewId", id);
        return (Long) q.uniqueResult();
    }

    public static List<LogItem> getLogForReview(Integer id) {
        return getLogForReview(id, null, null);
    }

    public static List<LogItem> getLogForReview(Integer id, Set<String> actions) {
        return getLogForReview(id, actions, null);
    }

    // Passes no result limit and no order, so items come back oldest first under the default
    // ascending sort.
    public static List<LogItem> getLogForReviewsAndUsers(Set<Integer> reviewIds, Set<String> usernames, Set<String> actions, Date minDate, Date maxDate) {
        return getLogForReviewsAndUsers(reviewIds, usernames, actions, minDate, maxDate, null, null);
    }

    // Empty or null reviewIds, usernames or actions and null dates each mean no filter on that
    // field, so with nothing given every log item is returned. Usernames are resolved to user ids.
    // If none resolves, the method returns an empty list rather than binding an empty list to the
    // users parameter already written into the query. Both dates are exclusive bounds.
    public static List<LogItem> getLogForReviewsAndUsers(Set<Integer> reviewIds, Set<String> usernames, Set<String> actions, Date minDate, Date maxDate, Integer maxResults, Order order) {
        final StringBuilder sb = new StringBuilder("from LogItem logItem ");

        // HqlUtil.whereBuilder joins the conditions with "and", starting from null; each clause
        // added here must be matched by a parameter bound under the same condition below, or
        // Hibernate rejects the query for a missing or unknown parameter.
        String where = null;
        if (!CollectionUtils.isEmpty(usernames)) {
            where = HqlUtil.whereBuilder(where, "logItem.userId in (:users)", "and");
        }

        if (!CollectionUtils.isEmpty(reviewIds)) {
            where = HqlUtil.whereBuilder(where, "logItem.reviewId in (:reviews)", "and");
        }

        if (!CollectionUtils.isEmpty(actions)) {
            where = HqlUtil.whereBuilder(where, "logItem.action in (:actions)", "and");
        }

        if (minDate != null) {
            where = HqlUtil.whereBuilder(where, "logItem.createDateTime > :date", "and");
        }

        if (maxDate != null) {
            where = HqlUtil.whereBuilder(where, "logItem.createDateTime < :maxDate", "and");
        }

        if (where != null) {
            sb.append(where);
        }

        sb.append(" order by logItem.createDateTime");

        // The order's string form follows the fixed sort key, so a null order leaves the default
        // ascending direction.
        if (order != null) {
            sb.append(" ").append(order);
        }

        final Query q = session().createQuery(sb.toString());

        // The limit is applied before the comment pruning below, so fewer than maxResults items
        // may come back.
        if (maxResults != null) {
            q.setMaxResults(maxResults);            
        }

        if (!CollectionUtils.isEmpty(reviewIds)) {
            q.setParameterList("reviews", reviewIds);
        }

        if (!CollectionUtils.isEmpty(usernames)) {
            final Set<Integer> userIds = new HashSet<Integer>();
            // Names that resolve to no user are skipped; for usernames {"x", "y"} where y is
            // unknown, only x's id is bound.
            for (String username : usernames) {
                User user = CrucibleUserManager.getUserByName(username);
                if (user != null) userIds.add(user.getId());
            }
            if (userIds.isEmpty()) {
                return new ArrayList<LogItem>();
            }
            q.setParameterList("users", userIds);
        }

        if (!CollectionUtils.isEmpty(actions)) {
            q.setParameterList("actions", actions);
        }

        if (minDate != null) {
            // Bound as getTime() milliseconds, so the comparison only holds if createDateTime is
            // stored as a millisecond value.
            q.setParameter("date", minDate.getTime());
        }

        if (maxDate != null) {
            q.setParameter("maxDate", maxDate.getTime());
        }

        final List<LogItem> list = HibernateUtil.typedList(q);

        // walking from the newest item back, drop updated-comment items and comment items
        // whose message was already seen in a later item
        Set<String> messages = new HashSet<String>();
        // Starting the iterator at list.size() makes previous() return the last item first.
        // Example: [ADDED "fix", CHANGED "fix", ADDED "ok"] walks "ok" (kept), CHANGED "fix"
        // (kept, remembered), ADDED "fix" (removed). "Later" means later in list order, so with a
        // descending order the oldest copy survives instead. An empty description never triggers
        // removal, so blank comments all stay, and items of other actions pass untouched.
        final ListIterator<LogItem> iterator = list.listIterator(list.size());
        while (iterator.hasPrevious()) {
            LogItem item = iterator.previous();
            LogAction action = LogAction.getAction(item.getAction());
            if (LogAction.COMMENT_ADDED == action || LogAction.COMMENT_UPDATED == action || LogAction.COMMENT_CHANGED == action) {
                if (LogAction.COMMENT_UPDATED == action || (!StringUtils.isEmpty(item.getDescription()) && messages.contains(item.getDescription()))) {
                    iterator.remove();
                } else {
                    messages.add(item.getDescription());
                }
            }
        }

        return list;
    }

    // 'after' becomes the exclusive lower bound, with no upper bound.
    public static List<LogItem> getLogForReview(Integer id, Set<String> actions, Date after) {
        return getLogForReview(id, actions, after, null);
    }

    public static List<LogItem> getLogForReview(Integer id, Set<String> actions, Date minDate, Date maxDate) {
        // An empty username set means no user filter, so items from all users are returned for
        // this one review.
        return getLogForReviewsAndUsers(ImmutableSet.of(id), ImmutableSet.<String>of(), actions, minDate, maxDate);
    }

    public static List<LogItem> getLogForUser(String username) {
        return getLogForUser(username, null, null, null);
    }

    public static List<LogItem> getLogForUser(String username, Set<String> actions) {
        return getLogForUser(username, actions, null, null);
    }

    public static List<LogItem> getLogForUser(String username, Set<String> actions, Date minDate, Date maxDate) {
        // An empty review set means the user's items from every review are returned; an unknown
        // username yields an empty list.
        return getLogForReviewsAndUsers(ImmutableSet.<Integer>of(), ImmutableSet.of(username), actions, minDate, maxDate);
    }

    @SuppressWarnings({"unchecked", "cast"})
    public static StateChangeLog getById(int id) {
        // Loads a StateChangeLog, not a LogItem; Session.get returns null when no row has that id.
        return (StateChangeLog) session().get(StateChangeLog.class, id);
    }

    @SuppressWarnings({"unchecked", "cast"})
    public static LogItem getLogItemById(Integer id) {
        return (LogItem) session().get(LogItem.class, id);
    }

    public static void logStateChange(String newState, Integer reviewId, User user) {
        // Saved as a StateChangeLog entity, which getStateChanges and getById read back.
        session().save(new StateChangeLog(newState, reviewId, user));
    }

    public static List<StateChangeLog> getStateChanges(Integer reviewId, boolean descending) {
        // The direction is spliced into the HQL text because a bound parameter cannot stand for a
        // keyword; only "asc" or "desc" can result.
        final Query q = session().createQuery("select stateChange from StateChangeLog as stateChange " +
                "Where stateChange.reviewId = :match order by stateChange.dateTimeStamp " + (descending ? "desc" : "asc"));

        q.setInteger("match", reviewId);

        return HibernateUtil.typedList(q);
    }

    // Collects the fields of one log entry, and a setter left uncalled leaves its field null in
    // the LogItem. Each setter returns this for chaining, and the chain ends with log() to save or
    // create() to get an unsaved item. Overloads taking an entity store only its id and
    // dereference it, so passing null throws NullPointerException.
    private static class Builder {

        private final LogAction action;
        private Integer reviewId;
        private Integer userId;
        private String entityString;
        private Integer entityId;
        private String newValue;
        private String oldValue;
        private Integer entityId2;

        public Builder(LogAction action) {
            this.action = action;
        }

        public void log() {
            LogManager.log(action, reviewId, userId, entityString, entityId, entityId2, oldValue, newValue);
        }

        public LogItem create() {
            return LogManager.create(action, reviewId, userId, entityString, entityId, entityId2, oldValue, newValue);
        }

        public Builder reviewId(Integer reviewId) {
            this.reviewId = reviewId;
            return this;
        }

        public Builder reviewId(Review review) {
            this.reviewId = review.getId();
            return this;
        }

        public Builder userId(Integer userId) {
            this.userId = userId;
            return this;
        }

        public Builder userId(User user) {
            this.userId = user.getId();
            return this;
        }
        
        public Builder entityString(String entityString) {
            this.entityString = entityString;
            return this;
        }

        public Builder entityId(Comment comment) {
            this.entityId = comment.getId();
            return this;
        }

        public Builder entityId(User user) {
            this.entityId = user.getId();
            return this;
        }

        public Builder entityId(FileRevisionExtraInfo frx) {
            this.entityId = frx.getId();
            return this;
        }

        public Builder entityId(FRXRevision frxRev) {
            this.entityId = frxRev.getId();
            return this;
        }
        
        public Builder newValue(String newValue) {
            this.newValue = newValue;
            return this;
        }

        public Builder oldValue(String oldValue) {
            this.oldValue = oldValue;
            return this;
        }

        public Builder entityId2(FileRevisionExtraInfo frx) {
            this.entityId2 = frx.getId();
            return this;
        }
    }

    // Links each editable review property to the LogAction recorded for it, so
    // logReviewPropertyChanged takes its action from the property without branching.
    public enum ReviewMutableProperties {
        REPOSITORY(LogAction.REVIEW_REPOSITORY_CHANGED),
        TITLE(LogAction.REVIEW_TITLE_CHANGED),
        DESCRIPTION(LogAction.REVIEW_DESCRIPTION_CHANGED),
        ALLOW_JOIN(LogAction.REVIEW_ALLOW_JOIN_CHANGED),
        DUE_DATE(LogAction.REVIEW_DUE_DATE_CHANGED),
        REMINDER_DATE(LogAction.REVIEW_REMINDER_DATE_CHANGED),
        AUTHOR(LogAction.REVIEW_AUTHOR_CHANGED),
        MODERATOR(LogAction.REVIEW_MODERATOR_CHANGED),
        JIRA_KEY(LogAction.REVIEW_JIRA_KEY_CHANGED),
        PARENT_REVIEW(LogAction.REVIEW_PARENT_REVIEW_CHANGED),
        SUMMARY(LogAction.REVIEW_SUMMARY_CHANGED);

        private final LogAction logAction;
        
        ReviewMutableProperties(LogAction logAction) {
            this.logAction = logAction;
        }

        public LogAction getLogAction() {
            return logAction;
        }
        
    }

    // The user recorded is the comment's author, and oldValue is read from the comment at call
    // time, so this must run before the comment's text is replaced or both values would hold
    // newText.
    public static void logCommentChanged(Review review, Comment comment, String newText) {
        new Builder(LogAction.COMMENT_CHANGED)
                .reviewId(review)
                .userId(comment.getUser())
                .entityId(comment)
                .oldValue(comment.getMessage())
                .newValue(newText)
                .log();
    }

    public static void logCommentRedrafted(Review review, Comment comment) {
        new Builder(LogAction.COMMENT_REDRAFTED)
                .reviewId(review)
                .userId(comment.getUser())
                .entityId(comment)
                .log();
    }

    public static void logCommentAdded(Review review, Comment comment) {
        new Builder(LogAction.COMMENT_ADDED)
                .reviewId(review)
                .userId(comment.getUser())
                .entityId(comment)
                .newValue(comment.getMessage())
                .log();
    }

    public static void logJiraIssueDeleted(Review review, User user, Comment comment) {
        new Builder(LogAction.JIRA_ISSUE_DELETED)
                .reviewId(review)
                .userId(user)
                .entityString(String.format(comment.getJiraIssueKey()))
                .log();
    }

    // entityString takes the form "key: error message".
    public static void logJiraIssueNotDeleted(Review review, User user, Comment comment, String errorMessage) {
        new Builder(LogAction.JIRA_ISSUE_NOT_DELETED)
                .reviewId(review)
                .userId(user)
                .entityString(String.format("%s: %s", comment.getJiraIssueKey(), errorMessage))
                .log();
    }

    // Old and new values are stored as given, already converted to strings by the caller.
    public static void logReviewPropertyChanged(ReviewMutableProperties property, Review review, User user, String oldValue, String newValue) {
        new Builder(property.getLogAction())
                .reviewId(review)
                .userId(user)
                .oldValue(oldValue)
                .newValue(newValue)
                .log();
    }

    // currentUser is the actor stored as userId while the removed reviewer goes into entityId;
    // whether the review is open selects between the two removal actions.
    public static void logReviewReviewerRemove(Review review, User currentUser, User removedUser, boolean isReviewOpen) {
        LogAction action = isReviewOpen ? LogAction.REVIEW_REVIEWER_REMOVED_MID_REVIEW
                : LogAction.REVIEW_REVIEWER_REMOVED;
        new Builder(action)
                .reviewId(review)
                .userId(currentUser)
                .entityId(removedUser)
                .log();
    }

    public static void logReviewReviewerAdd(Review review, User currentUser, User user, boolean isReviewOpen) {
        LogAction action = isReviewOpen ? LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW
                : LogAction.REVIEW_REVIEWER_ADDED;
        new Builder(action)
                .reviewId(review)
                .userId(currentUser)
                .entityId(user)
                .log();
    }

    public static void logReviewCompleted(Review review, User user) {
        new Builder(LogAction.REVIEW_COMPLETED) .reviewId(review) .userId(user) .log();
    }
    
    public static void logReviewUncompleted(Review review, User user) {
        new Builder(LogAction.REVIEW_UNCOMPLETED) .reviewId(review) .userId(user) .log();
    }

    // Review, user and message are all read from the comment now, so this must be called while the
    // comment still holds them.
    public static void logCommentDeleted(Comment comment) {
        new Builder(LogAction.COMMENT_DELETED)
                .reviewId(comment.getReview())
                .userId(comment.getUser())
                .entityId(comment)
                .oldValue(comment.getMessage())
                .log();
    }    
        
    // Example: revisions 3 and 5 give oldValue "3 5 ", with a trailing space. entityString is the
    // path of the last revision in the list, or empty when the list is empty.
    public static void logReviewFrxRemoved(Review review, User currentUser, FileRevisionExtraInfo frx, List<CrucibleRevision> revisions) {
        // oldValue is a list of removed revisions
        StringBuilder sb = new StringBuilder();
        String path = "";
        for (CrucibleRevision rev : revisions) {
            sb.append(rev.getRevision()).append(" ");
            path = rev.getPath();
        }
        new Builder(LogAction.REVIEW_FRX_REMOVED)
                .reviewId(review)
                .userId(currentUser)
                .entityId(frx)
                .oldValue(sb.toString())
                .entityString(path)
                .log();
    }
    
    public static void logReviewFrxAdded(Review review, User currentUser, FileRevisionExtraInfo frx) {
        // newValue is a list of added revisions
        new Builder(LogAction.REVIEW_FRX_ADDED)
                .reviewId(review)
                .userId(currentUser)
                .entityId(frx)
                .entityString(frx.getFePath().toString())
                .newValue(getDescription(frx))
                .log();
    }

    // entityId is the FRXRevision itself and entityId2 is its owning FileRevisionExtraInfo, so the
    // item links to both levels.
    public static void logReviewRevisionAdded(Review review, User currentUser, FRXRevision frxRev) {
        // newValue is the added revision
        new Builder(LogAction.REVIEW_REVISION_ADDED)
                .reviewId(review)
                .userId(currentUser)
                .entityId(frxRev)
                .entityId2(frxRev.getFrx())
                .entityString(frxRev.getRevision().getPath())
                .newValue(frxRev.getRevision().getRevision())
                .log();
    }

    // Here entityId2 comes from the frx argument, not from frxRev.getFrx().
    public static void logReviewRevisionRemoved(Review review, User currentUser, FRXRevision frxRev, FileRevisionExtraInfo frx) {
        // oldValue is the old revision
        new Builder(LogAction.REVIEW_REVISION_REMOVED)
                .reviewId(review)
                .userId(currentUser)
                .entityId(frxRev)
                .entityId2(frx)
                .entityString(frxRev.getRevision().getPath())
                .oldValue(frxRev.getRevision().getRevision())
                .log();
    }

    // Uses the same space-separated format as logReviewFrxRemoved; an frx with no revisions gives
    // an empty string.
    private static String getDescription(FileRevisionExtraInfo frx) {
        StringBuilder sb = new StringBuilder();
        List<FRXRevision> revisions = frx.getFrxRevisions();
        for (FRXRevision rev : revisions) {
            sb.append(rev.getRevision().getRevision()).append(" ");
        }
        return sb.toString();
    }

    public static void logReviewCreated(Review review, User creator) {
        new Builder(LogAction.REVIEW_CREATED)
                .reviewId(review)
                .userId(creator)
                .log();
    }

    // oldValue reads the review's current state, so this must run before the review moves to
    // nextState; entityString holds the action name passed in.
    public static void logReviewStateChange(Review review, User user, String action, State nextState) {
    	new Builder(LogAction.REVIEW_STATE_CHANGE)
                .reviewId(review)
                .userId(user)
                .entityString(action)
                .oldValue(review.getState().getName())
                .newValue(nextState.getName())
                .log();
    }

    public static void logReviewSearchAdded(Review review, User currentUser, String search) {
        new Builder(LogAction.REVIEW_SEARCH_ADDED)
                .reviewId(review)
                .userId(currentUser)
                .entityString(search)
                .log();
    }

    public static void logReviewInvitation(Review review, User currentUser, String invitee) {
        new Builder(LogAction.REVIEW_REVIEWER_INVITED)
                .reviewId(review)
                .userId(currentUser)
                .entityString(invitee)
        		.log();
    }

    public static void logReviewInvitationCancelled(Review review, User currentUser, String invitee) {
        new Builder(LogAction.REVIEW_REVIEWER_UNINVITED)
                .reviewId(review)
                .userId(currentUser)
                .entityString(invitee)
        		.log();
    }

    public static void logReviewReviewerInviteError(Review review, User currentUser, String message) {
        new Builder(LogAction.REVIEW_REVIEWER_INVITE_ERROR)
                .reviewId(review)
                .userId(currentUser)
                .entityString(message)
                .log();
    }

    public static void logMentionEventSent(Review review, User user, String mentionedUserName, String url) {
        buildMentionEventSent(review, user, mentionedUserName, url).log();
    }

    public static LogItem createMentionEventSent(Review review, User user, String mentionedUserName, String url) {
        return buildMentionEventSent(review, user, mentionedUserName, url).create();
    }

    // Shared by logMentionEventSent and createMentionEventSent so the saved and unsaved forms
    // carry identical fields; entityString is the url and the mentioned name joined by ", ".
    private static Builder buildMentionEventSent(final Review review, final User user, final String mentionedUserName, final String url) {
        return new Builder(LogAction.MENTION_SENT)
                .reviewId(review)
                .userId(user)
                .entityString(url + ", " + mentionedUserName);
    }
}

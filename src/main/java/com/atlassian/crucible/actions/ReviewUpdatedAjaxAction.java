/*
 * Answers the review page's polling request, which passes the time the page was rendered and the
 * state name it showed. In a transaction it records the caller as a viewer of the review, adds the
 * client's reported time spent to the participant's stored total, and then compares the current
 * review with what the page showed. That check reads the log entries since the render time whose
 * actions change details, content or roles. It fills the flags and id sets the page uses to update
 * itself in place or to ask for a reload. getShowMessage sums these results up.
 */
package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.util.AlsoViewingCache;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

/**
 * Called by the review view page to determine whether the review has been updated and whether
 * the page needs to be reloaded.
 */
public class ReviewUpdatedAjaxAction extends ReviewBaseAction {
    /**
     * Records the current user as viewing the review and returns the other users viewing it.
     */
    @Resource
    private AlsoViewingCache alsoViewingCache;

    @Resource
    private UnreadManager unreadManager;

    @Resource
    private CommentManager commentManager;

    private boolean checkOwnActions; // whether or not to check actions carried out by the current/logged in user
    private Long reviewRenderTime = null;   // time that the page was rendered or reloaded
    private String reviewStateName; // review stateName
    /**
     * Set when the review's current state name differs from the one the page sent; a state change
     * always forces a reload too.
     */
    private boolean stateChanged;
    private boolean detailsChanged;    // true if review details such as title or description have changed
    /**
     * Set when the participant is not all complete and their completion status changed after the
     * page was rendered.
     */
    private boolean hasBeenUncompleted;

    private String errMsg = "";  // describe error if !worked
    /**
     * False only when reviewRenderTime is missing; errMsg then holds the reason.
     */
    private boolean worked = true;

    private boolean reloadRequired;     // true if the page must be refreshed for the user to continue

    // ids of changed items, used to update the page in place
    private Set<Integer> updatedFrxIds = new HashSet<Integer>();
    private Set<Integer> addedFrxIds = new HashSet<Integer>();
    private Set<Integer> removedFrxIds = new HashSet<Integer>();
    private Set<Integer> unreadFrxIds = new HashSet<Integer>();

    private Set<Integer> updatedReviewCommentIds = new HashSet<Integer>();
    private Set<Integer> updatedFileCommentIds = new HashSet<Integer>();
    private Set<Integer> updatedInlineCommentIds = new HashSet<Integer>();

    private Set<User> addedReviewers = new HashSet<User>();
    private Set<User> removedReviewers = new HashSet<User>();

    private User newAuthor;
    private User newModerator;
    private boolean roleChanged;

    private List<User> alsoViewing;
    /**
     * When set, the viewer list is empty and neither viewing nor time spent is recorded, but the
     * change check still runs.
     */
    private boolean backingOff;
    /**
     * On input, the time the client reports since its last poll; on output, the participant's
     * total stored time.
     */
    private Long timeSpent;

    /**
     * Authors of comments added, and of comments deleted or redrafted, since the page was
     * rendered; each author appears once however many comments they touched.
     */
    private Set<User> usersAddedComments = new HashSet<User>();
    private Set<User> usersDeletedComments = new HashSet<User>();
    private int addedCommentCount = 0;
    private int deletedCommentCount = 0;

    /**
     * Log actions that mark only the review's details as changed; of these, only a summary change
     * forces a reload.
     */
    private static final Set<String> detailChangingTypes = ImmutableSet.of(LogAction.REVIEW_DESCRIPTION_CHANGED.getKey(),
            LogAction.REVIEW_TITLE_CHANGED.getKey(), LogAction.REVIEW_JIRA_KEY_CHANGED.getKey(), LogAction.REVIEW_JIRA_KEY_DELETED.getKey(),
            LogAction.REVIEW_PARENT_REVIEW_CHANGED.getKey(), LogAction.REVIEW_SUMMARY_CHANGED.getKey(), LogAction.REVIEW_DUE_DATE_CHANGED.getKey());

    /**
     * Log actions that change comments, files or revisions; each is recorded in an id set or a
     * count instead of forcing a reload.
     */
    private static final Set<String> contentChangingTypes = ImmutableSet.of(LogAction.COMMENT_ADDED.getKey(),
            LogAction.COMMENT_CHANGED.getKey(), LogAction.COMMENT_UPDATED.getKey(), LogAction.COMMENT_DELETED.getKey(),
            LogAction.COMMENT_REDRAFTED.getKey(),
            LogAction.REVIEW_FRX_ADDED.getKey(), LogAction.REVIEW_FRX_REMOVED.getKey(),
            LogAction.REVIEW_REVISION_ADDED.getKey(), LogAction.REVIEW_REVISION_REMOVED.getKey());

    /**
     * Log actions that change who holds a role. They force a reload only when they involve the
     * current user, but they are always recorded for in-place updates.
     */
    private static final Set<String> roleChangingTypes = ImmutableSet.of(
            LogAction.REVIEW_AUTHOR_CHANGED.getKey(), LogAction.REVIEW_MODERATOR_CHANGED.getKey(),
            LogAction.REVIEW_REVIEWER_ADDED.getKey(), LogAction.REVIEW_REVIEWER_REMOVED.getKey(),
            LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey(), LogAction.REVIEW_REVIEWER_REMOVED_MID_REVIEW.getKey());

    public boolean isStateChanged() {
        return stateChanged;
    }

    public boolean isDetailsChanged() {
        return detailsChanged;
    }

    public int getAddedCommentCount() {
        return addedCommentCount;
    }

    public int getDeletedCommentCount() {
        return deletedCommentCount;
    }

    public Set<User> getUsersAddedComments() {
        return usersAddedComments;
    }

    public void setUsersAddedComments(Set<User> usersAddedComments) {
        this.usersAddedComments = usersAddedComments;
    }

    public Set<User> getUsersDeletedComments() {
        return usersDeletedComments;
    }

    public void setUsersDeletedComments(Set<User> usersDeletedComments) {
        this.usersDeletedComments = usersDeletedComments;
    }

    public void setCheckOwnActions(boolean checkOwnActions) {
        this.checkOwnActions = checkOwnActions;
    }


    public void setReviewRenderTime(long reviewRenderTime) {
        this.reviewRenderTime = reviewRenderTime;
    }

    public void setReviewStateName(String reviewStateName) {
        this.reviewStateName = reviewStateName;
    }

    public Set<Integer> getUpdatedReviewCommentIds() {
        return updatedReviewCommentIds;
    }

    public Set<Integer> getUpdatedFileCommentIds() {
        return updatedFileCommentIds;
    }

    public Set<Integer> getUpdatedInlineCommentIds() {
        return updatedInlineCommentIds;
    }

    public boolean isHasBeenUncompleted() {
        return hasBeenUncompleted;
    }

    public boolean isReloadRequired() {
        return reloadRequired;
    }

    public Set<Integer> getUpdatedFrxIds() {
        return updatedFrxIds;
    }

    public Set<Integer> getAddedFrxIds() {
        return addedFrxIds;
    }

    public Set<Integer> getRemovedFrxIds() {
        return removedFrxIds;
    }

    public Set<Integer> getUnreadFrxIds() {
        return unreadFrxIds;
    }

    public String getErrorMsg() {
        return errMsg;
    }

    public boolean isWorked() {
        return worked;
    }

    public Set<User> getAddedReviewers() {
        return addedReviewers;
    }

    public Set<User> getRemovedReviewers() {
        return removedReviewers;
    }

    public User getNewAuthor() {
        return newAuthor;
    }

    public boolean getHasNewAuthor() {
        return newAuthor != null;
    }

    public User getNewModerator() {
        return newModerator;
    }

    public boolean getHasNewModerator() {
        return newModerator != null;
    }

    public boolean isRoleChanged() {
        return roleChanged;
    }

    public List<User> getAlsoViewing() {
        return alsoViewing;
    }

    public void setBackingOff(final boolean backingOff) {
        this.backingOff = backingOff;
    }

    public void setTimeSpent(final Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    /**
     * The state-change case is covered by reloadRequired. The comment counts and author sets are
     * not checked directly, but any comment whose type is general, file or inline also lands in
     * one of the updated comment id sets checked here.
     */
    public boolean getShowMessage() {
        return hasBeenUncompleted || reloadRequired ||
                !(updatedFrxIds.isEmpty() && addedFrxIds.isEmpty() && removedFrxIds.isEmpty() &&
                        updatedFileCommentIds.isEmpty() && updatedReviewCommentIds.isEmpty() && updatedInlineCommentIds.isEmpty() &&
                        addedReviewers.isEmpty() && removedReviewers.isEmpty() && !getHasNewAuthor() && !getHasNewModerator() && !roleChanged && !detailsChanged);
    }


    private void checkReviewUpdated() {

        // changed state?
        if (!getReview().getStateName().equals(reviewStateName)) {
            stateChanged = true;
            reloadRequired = true;
        }

        // Compares the completion change time with the render time. For example, a page rendered
        // at 1000 and a status change at 1500 gives 1500 > 1000, so the participant is flagged as
        // uncompleted.
        if (getParticipant() != null &&
                !getParticipant().isAllComplete() &&
                getParticipant().getCompletionStatusChangeDateTime() != null &&
                getParticipant().getCompletionStatusChangeDateTime().compareTo(reviewRenderTime) > 0) {
            hasBeenUncompleted = true;
        }

        // The union of the three action sets limits the log query to the entry types that
        // checkLogItem can act on.
        Set<String> types = new HashSet<String>();
        types.addAll(detailChangingTypes);
        types.addAll(contentChangingTypes);
        types.addAll(roleChangingTypes);

        // reviewRenderTime cannot be null here because execute returns an error before reaching
        // this point when it is missing.
        List<LogItem> changes = LogManager.getLogForReview(getReviewid(), types, new Date(reviewRenderTime));
        for (LogItem item : changes) {
            checkLogItem(item);
        }
        // don't report revision updates for files that have been removed
        updatedFrxIds.removeAll(removedFrxIds);
    }

    private void checkLogItem(LogItem logItem) {
        LogAction action = LogAction.valueOf(logItem.getAction());
        // Unless checkOwnActions is set, entries made by the logged-in user are skipped, since
        // their own page already reflects them. For an anonymous viewer every entry is checked.
        if (!checkOwnActions && getCurrentUser() != null && logItem.getUserId().equals(getCurrentUser().getId())) {
            return;
        }
        // A role change involving the current user forces a reload. The switch below still records
        // the same entry in the author, moderator or reviewer fields.
        if (roleChangingTypes.contains(action.getKey()) && hasRoleChanged(logItem)) {
            roleChanged = true;
            reloadRequired = true;
        }

        if (detailChangingTypes.contains(action.getKey())) {
            if (LogAction.REVIEW_SUMMARY_CHANGED == action) {
                reloadRequired = true;
            }
            detailsChanged = true;
        } else {
            switch (action) {
                case COMMENT_ADDED:
                case COMMENT_CHANGED:
                case COMMENT_UPDATED:
                case COMMENT_DELETED:
                case COMMENT_REDRAFTED:
                    checkCommentLogItem(logItem);
                    break;
                case REVIEW_FRX_ADDED:
                    addedFrxIds.add(logItem.getEntityId());
                    break;
                case REVIEW_FRX_REMOVED:
                    removedFrxIds.add(logItem.getEntityId());
                    break;
                case REVIEW_REVISION_ADDED:
                case REVIEW_REVISION_REMOVED:
                    // Revision entries put their second entity id into the file id set, unlike
                    // file add and remove entries, which use the first entity id.
                    updatedFrxIds.add(logItem.getEntityId2());
                    break;
                case REVIEW_AUTHOR_CHANGED:
                    // The author and moderator are read from the review as it is now, not from the
                    // log entry, so several changes since the render report only the final holder.
                    newAuthor = getReview().getAuthor();
                    break;
                case REVIEW_MODERATOR_CHANGED:
                    newModerator = getReview().getModerator();
                    break;
                case REVIEW_REVIEWER_ADDED:
                case REVIEW_REVIEWER_ADDED_MID_REVIEW:
                    // Here the entity id is a user id, so the reviewer is looked up and added as a
                    // user object.
                    addedReviewers.add(CrucibleUserManager.getUserById(logItem.getEntityId()));
                    break;
                case REVIEW_REVIEWER_REMOVED:
                case REVIEW_REVIEWER_REMOVED_MID_REVIEW:
                    removedReviewers.add(CrucibleUserManager.getUserById(logItem.getEntityId()));
                    break;
            }
        }
    }

    /**
     * True when the current user is one of the people named in the role change. For author and
     * moderator changes, the username is matched against the old and new values; for reviewer
     * changes, the user id is matched against the entity id. It is false for an anonymous viewer
     * or any other action.
     */
    private boolean hasRoleChanged(LogItem logItem) {
        if (getCurrentUser() == null) {
            return false;
        }
        String currentUser = getCurrentUser().getUsername();
        int currentUserId = getCurrentUser().getId();

        LogAction action = LogAction.valueOf(logItem.getAction());
        switch (action) {
            case REVIEW_AUTHOR_CHANGED:
            case REVIEW_MODERATOR_CHANGED:
                return currentUser.equals(logItem.getNewValue()) || currentUser.equals(logItem.getOldValue());
            case REVIEW_REVIEWER_ADDED:
            case REVIEW_REVIEWER_ADDED_MID_REVIEW:
            case REVIEW_REVIEWER_REMOVED:
            case REVIEW_REVIEWER_REMOVED_MID_REVIEW:
                return currentUserId == logItem.getEntityId();
            default:
                return false;
        }
    }

    /**
     * If the comment cannot be found, the entry changes nothing: no id set, count or author set is
     * updated.
     */
    private void checkCommentLogItem(LogItem logItem) {
        Comment comment = commentManager.getById(logItem.getEntityId());

        if (comment == null) {
            return;
        }

        // The comment's id goes into the set for its type. Comment types not listed here are left
        // out of every id set, though they can still be counted below.
        switch (comment.getType()) {
            case GENERAL_COMMENT:
                updatedReviewCommentIds.add(comment.getId());
                break;
            case FRX_COMMENT:
                updatedFileCommentIds.add(comment.getId());
                break;
            case INLINE_COMMENT:
                updatedInlineCommentIds.add(comment.getId());
                break;
        }

        LogAction action = LogAction.valueOf(logItem.getAction());
        switch (action) {
            case COMMENT_ADDED:
                addedCommentCount++;
                usersAddedComments.add(comment.getUser());
                break;
            case COMMENT_DELETED:
            // A redrafted comment is counted as a deletion, along with its author.
            case COMMENT_REDRAFTED:
                deletedCommentCount++;
                usersDeletedComments.add(comment.getUser());
                break;
        }
    }

    /**
     * The render time is required. Any exception thrown before commitTx leaves the transaction
     * uncommitted, and the finally block then rolls it back.
     */
    @Override
    public String execute() throws Exception {
        if (reviewRenderTime == null) {
            errMsg = "Missing required parameter 'reviewRenderTime'.";
            worked = false;
            return ERROR;
        }
        try {
            beginTx();

            if (backingOff) {
                alsoViewing = Collections.emptyList();
            } else {
                // record the current user as viewing the review and get everyone else viewing it
                alsoViewing = alsoViewingCache.updateAndGetUsersViewingReview(getReview().getPermaId(), getCurrentUser());

                ReviewParticipant participant = getReviewDO().getParticipant();
                if (participant != null) {
                    // A missing or negative increment from the client counts as zero.
                    if (timeSpent == null || timeSpent < 0) {
                        timeSpent = 0L;
                    }
                    Long storedTimeSpent = participant.getTimeSpent();
                    // While the review is not closed, the increment is added to the stored total
                    // and saved. If the sum overflows it wraps below the stored value, so it is
                    // clamped to Long.MAX_VALUE. For example, a stored value of Long.MAX_VALUE - 5
                    // plus 10 wraps to a negative number and becomes Long.MAX_VALUE.
                    if (!getReview().getState().isClosedMetaState()) {
                        if (storedTimeSpent != null) {
                            timeSpent += storedTimeSpent;
                            if (timeSpent < storedTimeSpent) {
                                timeSpent = Long.MAX_VALUE;
                            }
                        }
                        participant.setTimeSpent(timeSpent);
                    } else {
                        // For a closed review nothing is written, and the client gets back the
                        // stored total, or 0 if none is stored.
                        timeSpent = storedTimeSpent != null ? storedTimeSpent : 0L;
                    }
                }
            }

            // This runs inside the same transaction, after the viewing and time updates, and it
            // runs even when backing off.
            checkReviewUpdated();

            worked = true;
            commitTx();
            return SUCCESS;
        } finally {
            rollbackTxIfNotCommited();
        }
    }

}

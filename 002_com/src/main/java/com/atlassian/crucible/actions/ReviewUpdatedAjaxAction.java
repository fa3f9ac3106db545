/*
 * Answers a client's periodic poll for an open review. It records the caller as viewing the review
 * and adds the client's reported time spent to the participant's stored total. It then reports
 * what changed since the page was rendered at `reviewRenderTime`. Change detection compares the
 * current state name with the one the client sent and checks whether the participant was marked
 * uncompleted after that time. It then scans log items of the detail, content and role types
 * logged since then, sorting each into the id and user sets the getters expose. `execute` runs all
 * of this inside one transaction and needs `reviewRenderTime`; backing off skips viewer tracking
 * and time accounting but not the change scan.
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

public class ReviewUpdatedAjaxAction extends ReviewBaseAction
{
    @Resource
    private AlsoViewingCache alsoViewingCache;
    @Resource
    private UnreadManager unreadManager;
    @Resource
    private CommentManager commentManager;


    /**
     * When false, log items created by the current user are ignored, so a client is not told about
     * its own edits.
     */
    private boolean checkOwnActions;
    /**
     * Milliseconds; null until the request sets it, which makes execute return ERROR, and
     * otherwise used as the lower bound for both the log query and the completion-time check.
     */
    private Long reviewRenderTime = null;
    /**
     * The state name the client rendered with; any difference from the review's current state name
     * counts as a state change.
     */
    private String reviewStateName;

    /**
     * was the state changed on the server side since
     * the provided reviewRenderTime
     */
    private boolean stateChanged;
    /**
     * has review details changed on the server side since
     * the provided reviewRenderTime
     */
    private boolean detailsChanged;
    /**
     * has participant been uncompleted on the server side since
     * the provided reviewRenderTime
     */
    private boolean hasBeenUncompleted;

    /**
     * Holds a message only when execute rejects a request that lacks reviewRenderTime.
     */
    private String errMsg = "";
    private boolean worked = true;

    /**
     * Set by a state change, a role change affecting the current user, or a summary change.
     */
    private boolean reloadRequired;

    /**
     * File ids whose revisions were added or removed; any id also in removedFrxIds is dropped
     * after the log scan.
     */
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
     * When true, execute reports no viewers and leaves time spent untouched.
     */
    private boolean backingOff;
    /**
     * On input, the client's increment; after execute on an open review with a participant, the
     * new stored total, and on a closed review, the stored value.
     */
    private Long timeSpent;

    private Set<User> usersAddedComments = new HashSet<User>();
    private Set<User> usersDeletedComments = new HashSet<User>();
    /**
     * Incremented only for comments that can still be loaded; see checkCommentLogItem.
     */
    private int addedCommentCount = 0;
    private int deletedCommentCount = 0;

    /**
     * Log action keys that mark review details as changed; among them only a summary change also
     * forces a reload.
     */
    private final static Set<String> detailChangingTypes = ImmutableSet.of(
                                        LogAction.REVIEW_DESCRIPTION_CHANGED.getKey(),
                                        LogAction.REVIEW_TITLE_CHANGED.getKey(),
                                        LogAction.REVIEW_JIRA_KEY_CHANGED.getKey(),
                                        LogAction.REVIEW_JIRA_KEY_DELETED.getKey(),
                                        LogAction.REVIEW_PARENT_REVIEW_CHANGED.getKey(),
                                        LogAction.REVIEW_SUMMARY_CHANGED.getKey()
    );

    /**
     * Comment and file/revision action keys, routed through the switch in checkLogItem.
     */
    private final static Set<String> contentChangingTypes = ImmutableSet.of(
                                        LogAction.COMMENT_ADDED.getKey(),
                                        LogAction.COMMENT_CHANGED.getKey(),
                                        LogAction.COMMENT_UPDATED.getKey(),
                                        LogAction.COMMENT_DELETED.getKey(),
                                        LogAction.COMMENT_REDRAFTED.getKey(),
                                        LogAction.REVIEW_FRX_ADDED.getKey(),
                                        LogAction.REVIEW_FRX_REMOVED.getKey(),
                                        LogAction.REVIEW_REVISION_ADDED.getKey(),
                                        LogAction.REVIEW_REVISION_REMOVED.getKey()
    );

    /**
     * Role action keys; they are both routed through the switch and tested by hasRoleChanged for
     * the current user.
     */
    private final static Set<String> roleChangingTypes = ImmutableSet.of(LogAction.REVIEW_AUTHOR_CHANGED.getKey(),
                                        LogAction.REVIEW_MODERATOR_CHANGED.getKey(),
                                        LogAction.REVIEW_REVIEWER_ADDED.getKey(),
                                        LogAction.REVIEW_REVIEWER_REMOVED.getKey(),
                                        LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey(),
                                        LogAction.REVIEW_REVIEWER_REMOVED_MID_REVIEW.getKey()
    );

    public boolean isStateChanged()
    {
        return stateChanged;
    }

    public boolean isDetailsChanged()
    {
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
    
    public void setCheckOwnActions(boolean checkOwnActions)
    {
        this.checkOwnActions = checkOwnActions;
    }

    public void setReviewRenderTime(long reviewRenderTime)
    {
        this.reviewRenderTime = reviewRenderTime;
    }

    public void setReviewStateName(String reviewStateName)
    {
        this.reviewStateName = reviewStateName;
    }

    public Set<Integer> getUpdatedReviewCommentIds()
    {
        return updatedReviewCommentIds;
    }

    public Set<Integer> getUpdatedFileCommentIds()
    {
        return updatedFileCommentIds;
    }

    public Set<Integer> getUpdatedInlineCommentIds()
    {
        return updatedInlineCommentIds;
    }

    public boolean isHasBeenUncompleted() {
        return hasBeenUncompleted;
    }

    public boolean isReloadRequired()
    {
        return reloadRequired;
    }

    public Set<Integer> getUpdatedFrxIds()
    {
        return updatedFrxIds;
    }

    public Set<Integer> getAddedFrxIds()
    {
        return addedFrxIds;
    }

    public Set<Integer> getRemovedFrxIds()
    {
        return removedFrxIds;
    }

    public Set<Integer> getUnreadFrxIds()
    {
        return unreadFrxIds;
    }

    public String getErrorMsg()
    {
        return errMsg;
    }

    public boolean isWorked()
    {
        return worked;
    }

    public Set<User> getAddedReviewers()
    {
        return addedReviewers;
    }

    public Set<User> getRemovedReviewers()
    {
        return removedReviewers;
    }

    public User getNewAuthor()
    {
        return newAuthor;
    }

    public boolean getHasNewAuthor()
    {
        return newAuthor != null;
    }

    public User getNewModerator()
    {
        return newModerator;
    }

    public boolean getHasNewModerator()
    {
        return newModerator != null;
    }

    public boolean isRoleChanged()
    {
        return roleChanged;
    }

    public List<User> getAlsoViewing()
    {
        return alsoViewing;
    }

    public void setBackingOff(boolean backingOff)
    {
        this.backingOff = backingOff;
    }

    public void setTimeSpent(Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    /**
     * A state change shows up here through reloadRequired, while comment counts and comment
     * authors are not tested directly, only the updated comment id sets.
     */
    public boolean getShowMessage()
    {       
        return hasBeenUncompleted || reloadRequired ||
               !updatedFrxIds.isEmpty() ||
               !addedFrxIds.isEmpty() ||
               !removedFrxIds.isEmpty() ||
               !updatedFileCommentIds.isEmpty() ||
               !updatedReviewCommentIds.isEmpty() ||
               !updatedInlineCommentIds.isEmpty() ||
               !addedReviewers.isEmpty() ||
               !removedReviewers.isEmpty() ||
               getHasNewAuthor() ||
               getHasNewModerator() || 
               roleChanged ||
               detailsChanged;

    }

    /**
     * Fills the change flags and sets for this request, so it runs once per execute after the time
     * accounting.
     */
    private void checkReviewUpdated()
    {
        // Check for state changes
        if (!getReview().getStateName().equals(reviewStateName))
        {
            stateChanged = true;
            reloadRequired = true;
        }

        // Check participant completion status on the server side.
        // If it has been uncompleted since the reviewRenderTime
        if (getParticipant() != null && !getParticipant().isAllComplete() &&
            getParticipant().getCompletionStatusChangeDateTime() != null &&
            getParticipant().getCompletionStatusChangeDateTime().compareTo(reviewRenderTime) > 0)
        {
            hasBeenUncompleted = true;
        }

        // Only get changes after the last update.
        Set<String> types = new HashSet<String>();
        // The union of the three key sets limits the log query to the actions checkLogItem can
        // handle.
        types.addAll(detailChangingTypes);
        types.addAll(contentChangingTypes);
        types.addAll(roleChangingTypes);
        // The Date built from reviewRenderTime bounds the query to changes made after the client
        // rendered the page.
        List<LogItem> changes = LogManager.getLogForReview(getReviewid(), types, new Date(reviewRenderTime));
        for (LogItem item : changes)
        {
            checkLogItem(item);
        }

        // In case LogItem screwed up, do not bother with a frxID that is also
        // in the removed set.
        updatedFrxIds.removeAll(removedFrxIds);
    }

    /**
     * Sorts one log item into the flags and sets: role changes are checked first on their own,
     * detail changes only set flags, and every other action goes through the switch by kind.
     */
    private void checkLogItem(LogItem logItem)
    {
        // LogAction is an enum, so valueOf throws IllegalArgumentException for an action string
        // with no matching constant.
        LogAction action = LogAction.valueOf(logItem.getAction());
        // An anonymous request, with no current user, is never filtered here.
        if (!checkOwnActions && getCurrentUser() != null && logItem.getUserId().equals(getCurrentUser().getId()))
        {
            // Don't bother checking my own actions
            return;
        }

        // Check if my reviewer/moderator role has changed
        if (roleChangingTypes.contains(action.getKey()) && hasRoleChanged(logItem)) {
            roleChanged = true;
            reloadRequired = true;
        }

        if (detailChangingTypes.contains(action.getKey()))
        {
            if (LogAction.REVIEW_SUMMARY_CHANGED == action)
            {
                reloadRequired = true;
            }
            detailsChanged = true;
        }
        else
        {
            switch (action)
            {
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
                    // Revision changes identify the affected file through entityId2, while file
                    // add and remove use entityId.
                    updatedFrxIds.add(logItem.getEntityId2());
                    break;
                case REVIEW_AUTHOR_CHANGED:
                    // The author is read from the review as it is now, not from the log item, so
                    // several author changes in the window report the final author.
                    newAuthor = getReview().getAuthor();
                    break;
                case REVIEW_MODERATOR_CHANGED:
                    newModerator = getReview().getModerator();
                    break;
                case REVIEW_REVIEWER_ADDED:
                case REVIEW_REVIEWER_ADDED_MID_REVIEW:
                    // For reviewer actions the entity id is a user id, matching the comparison in
                    // hasRoleChanged.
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
     * @return true if logItem changes the role of the current user
     */
    private boolean hasRoleChanged(LogItem logItem)
    {
        if (getCurrentUser() == null)
        {
            return false;
        }

        final String currentUser = getCurrentUser().getUsername();
        final int currentUserId = getCurrentUser().getId();
        LogAction action = LogAction.valueOf(logItem.getAction());

        switch (action)
        {
            case REVIEW_AUTHOR_CHANGED:
            case REVIEW_MODERATOR_CHANGED:
                return currentUser.equals(logItem.getNewValue()) || currentUser.equals(logItem.getOldValue());
            case REVIEW_REVIEWER_ADDED:
            case REVIEW_REVIEWER_ADDED_MID_REVIEW:
            case REVIEW_REVIEWER_REMOVED:
            case REVIEW_REVIEWER_REMOVED_MID_REVIEW:
                return currentUserId == logItem.getEntityId();
        }
        return false;
    }

    private void checkCommentLogItem(LogItem logItem)
    {
        // When the comment can no longer be loaded, nothing is recorded for this item, neither its
        // id nor a count.
        Comment c = commentManager.getById(logItem.getEntityId());
        if (c == null)
        {
            return;
        }
        switch (c.getType())
        {
            case GENERAL_COMMENT:
                updatedReviewCommentIds.add(c.getId());
                break;
            case FRX_COMMENT:
                updatedFileCommentIds.add(c.getId());
                break;
            case INLINE_COMMENT:
                updatedInlineCommentIds.add(c.getId());
                break;
        }

        // Only additions and deletions affect the counts, and a redraft counts as a deletion;
        // changed and updated comments contribute only their id.
        LogAction action = LogAction.valueOf(logItem.getAction());
        switch (action) {
            case COMMENT_ADDED:
                addedCommentCount++;
                usersAddedComments.add(c.getUser());
                break;
            case COMMENT_DELETED:
            case COMMENT_REDRAFTED:
                deletedCommentCount++;
                usersDeletedComments.add(c.getUser());
                break;
        }
    }

    public String execute() throws Exception
    {
        try
        {
            beginTx();

            // The transaction is committed before returning ERROR so the finally block has nothing
            // to roll back.
            if (reviewRenderTime == null)
            {
                commitTx();
                errMsg = "Missing required parameter 'reviewRenderTime'.";
                worked = false;
                return ERROR;
            }

            if (backingOff)
            {
                // Backing off (i.e. skipping this callback)
                // Empty also viewing users and don't check anything.
                alsoViewing = Collections.emptyList();
            }
            else
            {
                // Registers the current user as viewing this review and returns who else is
                // viewing it, keyed by perma id.
                alsoViewing = alsoViewingCache.updateAndGetUsersViewingReview(getReview().getPermaId(), getCurrentUser());

                ReviewParticipant participant = getReviewDO().getParticipant();
                if (participant != null)
                {
                    // A missing or negative client increment is treated as zero.
                    if (timeSpent == null || timeSpent < 0)
                    {
                        timeSpent = 0L;
                    }

                    Long storedTimeSpent = participant.getTimeSpent();
                    if (!getReview().getState().isClosedMetaState())
                    {
                        if (storedTimeSpent != null)
                        {
                            timeSpent += storedTimeSpent;
                            // If the Long sum wraps past the maximum it becomes negative and so
                            // smaller than the stored value; e.g. stored Long.MAX_VALUE - 5 plus
                            // 10 wraps, and the total is clamped to Long.MAX_VALUE.
                            if (timeSpent < storedTimeSpent)
                            {
                                // Something really bad has happened.
                                // Overflowing the Long limit!
                                timeSpent = Long.MAX_VALUE;
                            }
                        }

                        // The new total is written to the participant inside the open transaction
                        // and persists only if commitTx below succeeds.
                        participant.setTimeSpent(timeSpent);
                    }
                    else
                    {
                        // don't update time spent for closed reviews; use stored value
                        timeSpent = storedTimeSpent != null ? storedTimeSpent : 0L;
                    }
                }
            }

            // Check if the review has been updated
            checkReviewUpdated();

            // All is good
            worked = true;
            commitTx();

            return SUCCESS;
        }
        finally
        {
            // Any exception thrown before commitTx leaves the transaction uncommitted, so it is
            // rolled back here.
            rollbackTxIfNotCommited();
        }
    }
}

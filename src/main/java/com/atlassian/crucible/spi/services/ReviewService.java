/*
 * Declares the review operations: creating reviews from data, patches, snippets or changesets,
 * adding and removing items and revisions, reading reviews, comments and reviewers, and moving
 * reviews between states. Reviews, items and comments are addressed by PermId typed with
 * ReviewData, ReviewItemData or CommentData, so the compiler rejects an item id where a review id
 * is expected. State changes take an action string or the nested Action enum, which pairs each
 * transition with its UserActionManager string.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.AnchorData;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CrucibleRevisionData;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.PatchGroupData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;
import com.evbevex.crucible.model.managers.UserActionManager;
import java.util.List;
import java.util.Set;

/**
 * Reviews: creation, content, comments, reviewers and state changes.
 */
public interface ReviewService {
    /**
     * The review state transitions, each with the action string the review manager knows it by.
     */
    enum Action {
        /**
         * Each constant stores the matching UserActionManager constant as its action string;
         * getByActionString scans in this declaration order, so if two constants shared a string
         * the earlier one would be returned.
         */
        Abandon(UserActionManager.ACTION_ABANDON),
        Submit(UserActionManager.ACTION_SUBMIT),
        Approve(UserActionManager.ACTION_APPROVE),
        Reject(UserActionManager.ACTION_REJECT),
        Summarize(UserActionManager.ACTION_SUMMARIZE),
        Close(UserActionManager.ACTION_CLOSE),
        Reopen(UserActionManager.ACTION_REOPEN),
        Recover(UserActionManager.ACTION_RECOVER),
        Complete(UserActionManager.ACTION_COMPLETE),
        Uncomplete(UserActionManager.ACTION_UNCOMPLETE),
        CloseSnippet(UserActionManager.ACTION_CLOSE_SNIPPET),
        ReopenSnippet(UserActionManager.ACTION_REOPEN_SNIPPET);

        private final String actionString;

        Action(String actionString) {
            this.actionString = actionString;
        }

        public String getActionString() {
            return actionString;
        }

        /**
         * @return the transition with the given action string, or null when none has it
         */
        public static Action getByActionString(String actionString) {
            // The scan goes through values() in order; for example
            // getByActionString(Close.getActionString()) returns Close. A null argument matches
            // nothing, because equals(null) is false, and ends in the null below.
            for (Action action : values()) {
                if (action.actionString.equals(actionString)) {
                    return action;
                }
            }
            // Callers must check for null before calling getActionString on the result of an
            // unknown string.
            return null;
        }
    }

    ReviewData createReview(ReviewData reviewData);

    DetailedReviewData createDetailedReview(DetailedReviewData detailedReviewData);

    /**
     * This overload takes no AnchorData, so it declares no PatchAnchorFailedException.
     */
    ReviewData createReviewFromPatch(ReviewData reviewData, String patch) throws ChangeSetContentTooLargeException;

    /**
     * A PatchAnchorFailedException carries the AnchorData passed here, readable through
     * getAnchorData, so a caller can report which anchor failed.
     */
    ReviewData createReviewFromPatch(ReviewData reviewData, String patch,
            AnchorData anchorData) throws PatchAnchorFailedException, ChangeSetContentTooLargeException;

    ReviewData createSnippetReview(ReviewData reviewData, String snippet, String filename);

    /**
     * The repository name comes before the changeset list, the reverse of the parameter order of
     * checkChangesetSizeAcceptable.
     */
    ReviewData createReviewFromChangeSets(ReviewData reviewData, String repository,
            List<ChangesetData> changesets) throws ChangeSetContentTooLargeException;

    /**
     * Returns nothing, so the check reports a problem only by throwing
     * ChangeSetContentTooLargeException; note the order is changesets first, then repository.
     */
    void checkChangesetSizeAcceptable(List<ChangesetData> changesets,
            String repository) throws ChangeSetContentTooLargeException;

    /**
     * Adding to an existing review also declares ReviewContentTooLargeException, whose message
     * names the limit: a limit of 200 gives "A review cannot hold more than 200 revisions".
     */
    ReviewData addChangesetsToReview( PermId<ReviewData> id, String repository,
            List<ChangesetData> changesets) throws ChangeSetContentTooLargeException, ReviewContentTooLargeException;

    /**
     * The three addPatchToReview overloads declare different exceptions: this one the two content
     * limits, the anchored one only PatchAnchorFailedException, and the one with a source String
     * all three.
     */
    ReviewData addPatchToReview(PermId<ReviewData> id,
            String patch) throws ReviewContentTooLargeException, ChangeSetContentTooLargeException;

    ReviewData addPatchToReview(PermId<ReviewData> id, String patch,
            AnchorData anchorData) throws PatchAnchorFailedException;

    ReviewData addPatchToReview(PermId<ReviewData> id, String patch, AnchorData anchorData,
            String source)
            throws PatchAnchorFailedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException;

    /**
     * IllegalArgumentException, NotFoundException and NotPermittedException, declared here and on
     * the item methods below, all extend RuntimeException, so callers are not forced to catch
     * them.
     */
    DetailedReviewData addReviewRevisions( PermId<ReviewData> reviewId,
            List<CrucibleRevisionData> reviewItems)
            throws IllegalArgumentException, NotFoundException, NotPermittedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException;

    FisheyeReviewItemData addReviewItem(PermId<ReviewData> reviewId,
            FisheyeReviewItemData reviewItem)
            throws IllegalArgumentException, NotFoundException, NotPermittedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException;

    /**
     * The item is addressed by both the review's PermId and the item's PermId, and the full
     * FisheyeReviewItemData to set is passed in.
     */
    FisheyeReviewItemData setReviewItem(PermId<ReviewData> reviewId, PermId<ReviewItemData> itemId,
            FisheyeReviewItemData reviewItem)
            throws IllegalArgumentException, NotFoundException, NotPermittedException, ChangeSetContentTooLargeException, ReviewContentTooLargeException;

    /**
     * Revisions are plain Strings on an existing item; adding them can hit the review's revision
     * limit, while the removal method below declares no limit exception.
     */
    ReviewItemData addReviewItemRevisions(PermId<ReviewData> reviewId, PermId<ReviewItemData> itemId,
            List<String> revisions)
            throws IllegalArgumentException, NotFoundException, NotPermittedException, ReviewContentTooLargeException;

    void removeReviewItemRevisions(PermId<ReviewData> reviewId, PermId<ReviewItemData> itemId,
            List<String> revisions) throws IllegalArgumentException, NotFoundException, NotPermittedException;

    /**
     * FileData.getContents copies its InputStream to the end in 8192-byte chunks, so each FileData
     * passed here yields its bytes once; file and diff are separate FileData values.
     */
    FisheyeReviewItemData addFileToReview(PermId<ReviewData> id, FileData file,
            FileData diff) throws ReviewContentTooLargeException;

    /**
     * The details flag here and on the other list getters selects between plain and detailed data,
     * while getReviewDetails returns the DetailedReviewData type directly.
     */
    List<ReviewData> getAllReviews(boolean details);

    ReviewData getReview(PermId<ReviewData> id, boolean details);

    ReviewData getReview(PermId<ReviewData> id);

    DetailedReviewData getReviewDetails(PermId<ReviewData> id);

    List<ActionData> getAllowedActionsForReview(PermId<ReviewData> id);

    List<ActionData> getAllowedTransitionsForReview(PermId<ReviewData> id);

    /**
     * States are passed as an array of ReviewData.State.
     */
    List<ReviewData> getReviewsInStates(ReviewData.State[] states, boolean details);

    /**
     * The diff is given by repository name and a from and a to pair of path and revision; since it
     * adds content, it declares ReviewContentTooLargeException.
     */
    ReviewItemData addFisheyeDiff( PermId<ReviewData> id, String repositoryName, String fromPath, String fromRevision,
            String toPath, String toRevision) throws ReviewContentTooLargeException;

    void removeReviewItem(PermId<ReviewData> reviewId, PermId<ReviewItemData> itemId);

    FisheyeReviewItemData getReviewItem(PermId<ReviewData> reviewDataPermId,
            PermId<ReviewItemData> reviewItemDataPermId);

    List<ReviewItemData> getReviewItemsForReview(PermId<ReviewData> id);

    List<ReviewData> getAllReviewsForItem(String path, String repositoryName, boolean details);

    /**
     * Line comments attach to a review item through PermId<ReviewItemData>, general comments to
     * the review itself; the typed ids keep the two from being swapped.
     */
    VersionedLineCommentData addComment(PermId<ReviewItemData> id, VersionedLineCommentData comment);

    GeneralCommentData addGeneralComment(PermId<ReviewData> id, GeneralCommentData comment);

    CommentData getComment(PermId<CommentData> id);

    /**
     * The boolean overloads of the comment getters from here down take a flag for the HTML form of
     * the messages.
     */
    CommentData getComment(PermId<CommentData> id, boolean withHtmlMessage);

    void updateComment(PermId<CommentData> commentId, GeneralCommentData newContent);

    /**
     * postComment takes a comment's PermId, while postComments takes a review's PermId.
     */
    void postComment(PermId<CommentData> commentId);

    void postComments(PermId<ReviewData> id);

    DetailedReviewData markAllCommentsAsRead(PermId<ReviewData> id);

    CommentData markCommentAsRead(PermId<CommentData> commentId);

    CommentData markCommentAsLeaveUnread(PermId<CommentData> commentId);

    void removeComment(PermId<CommentData> commentId);

    /**
     * A reply is keyed by the parent comment's PermId and is itself GeneralCommentData, the type
     * getReplies returns.
     */
    GeneralCommentData addReply(PermId<CommentData> commentId, GeneralCommentData comment);

    /**
     * The metric definitions are selected by an int version number.
     */
    List<CustomFieldDefData> getMetrics(int metricsVersion);

    List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id);

    List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id, boolean withHtml);

    List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> id);

    List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> id, boolean withHtml);

    List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id);

    List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id, boolean withHtml);

    List<GeneralCommentData> getReplies(PermId<CommentData> commentId);

    List<GeneralCommentData> getReplies(PermId<CommentData> commentId, boolean withHtml);

    List<ReviewData> getUncompletedReviewsForUser(String username);

    List<ReviewData> getFilteredReviews(String filter, boolean details);

    /**
     * The filter is given either by a String, as above, or as CustomFilterData.
     */
    List<ReviewData> getCustomFilterReviews(CustomFilterData filter, boolean details);

    VersionInfo getVersionInfo();

    void deleteReview(PermId<ReviewData> id);

    /**
     * Takes an action string in the form Action.getActionString returns; Action.getByActionString
     * maps such a string back, or gives null for an unknown one.
     */
    ReviewData changeState(PermId<ReviewData> id, String action);

    ReviewData changeState(PermId<ReviewData> id, ReviewService.Action action);

    ReviewData closeReviewWithSummary(PermId<ReviewData> id, String message);

    /**
     * A boolean selects completing or uncompleting, the same pair the Action enum has as Complete
     * and Uncomplete.
     */
    void completeReview(PermId<ReviewData> id, boolean complete);

    List<ReviewData> getChildReviews(PermId<ReviewData> id);

    List<ReviewData> getChildReviews(PermId<ReviewData> id, boolean details);

    void tryAutomaticJiraLinking(PermId<ReviewData> id);

    List<PatchGroupData> getReviewPatches(PermId<ReviewData> id);

    /**
     * Reviewers come back as Sets of ReviewerData, here and in the completed and uncompleted
     * getters.
     */
    Set<ReviewerData> getAllReviewers(PermId<ReviewData> id);

    Set<ReviewerData> getCompletedReviewers(PermId<ReviewData> id);

    Set<ReviewerData> getUncompletedReviewers(PermId<ReviewData> id);

    /**
     * Several reviewers are added at once from a String array of user names, while removeReviewer
     * takes a single name.
     */
    void addReviewers(PermId<ReviewData> id, String[] userNames);

    void removeReviewer(PermId<ReviewData> id, String userName);

    List<UserData> remindIncompleteReviewers(PermId<ReviewData> id);

    /**
     * Like the single-argument form, this returns a UserData list, and it also takes a list of
     * recipient names and a message.
     */
    List<UserData> remindIncompleteReviewers(PermId<ReviewData> id, List<String> recipients, String message);

    boolean hasPermission(PermId<ReviewData> id, String actionName);

    /**
     * Takes free text and returns a title String without needing any review id.
     */
    String extractReviewTitle(String text);
}

/*
 * Merges changeset comment items that share a changeset id and repository, folding each later
 * item's comments into the first listed match.
 */
package com.atlassian.crucible.activity.changeset;

import com.atlassian.crucible.activity.review.CoalescingList;
import com.atlassian.fisheye.model.ChangesetComment;

/**
 * Changeset comment items, where the comments on one changeset are shown as one item.
 */
public class ChangesetCommentActivityItemList extends CoalescingList<ChangesetCommentActivityItem> {

    protected ChangesetCommentActivityItem findCoalescable(ChangesetCommentActivityItem item) {
        for (ChangesetCommentActivityItem existing : items) {
            // The listed item must have a non-null csid and repository name, and both must equal
            // the new item's; otherwise the new item stays on its own.
            if (existing.getCsid() != null && existing.getCsid().equals(item.getCsid())
                    && existing.getRepoName() != null && existing.getRepoName().equals(item.getRepoName())) {
                return existing;
            }
        }
        return null;
    }

    protected void coalesce(ChangesetCommentActivityItem target, ChangesetCommentActivityItem item) {
        // The merged-in item is not listed; only its comments are kept, added to the target in
        // their order.
        for (ChangesetComment comment : item.getComments()) {
            target.addComment(comment);
        }
    }
}

package com.atlassian.crucible.activity.review;

/**
 * State change items, where a repeat of a change already listed (same review, state, wording and
 * user) is left out.
 */
public class ReviewStateChangeActivityItemList extends CoalescingList<ReviewStateChangeActivityItem> {

    protected ReviewStateChangeActivityItem findCoalescable(ReviewStateChangeActivityItem item) {
        int i = items.indexOf(item);
        return i < 0 ? null : items.get(i);
    }

    protected void coalesce(ReviewStateChangeActivityItem target, ReviewStateChangeActivityItem item) {
        // the earlier-listed item already says the same
    }
}

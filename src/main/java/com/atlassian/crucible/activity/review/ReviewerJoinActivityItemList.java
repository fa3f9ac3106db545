package com.atlassian.crucible.activity.review;

import java.util.TimeZone;

/**
 * Reviewer join and leave items, where items the reviewer items allow to be consolidated (same
 * review, day and direction) are shown as one.
 */
public class ReviewerJoinActivityItemList extends CoalescingList<ReviewerJoinActivityItem> {
    private final TimeZone timeZone;

    public ReviewerJoinActivityItemList(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    protected ReviewerJoinActivityItem findCoalescable(ReviewerJoinActivityItem item) {
        for (ReviewerJoinActivityItem existing : items) {
            if (existing.canConsolidate(item, timeZone)) {
                return existing;
            }
        }
        return null;
    }

    protected void coalesce(ReviewerJoinActivityItem target, ReviewerJoinActivityItem item) {
        target.consolidate(item, timeZone);
    }
}

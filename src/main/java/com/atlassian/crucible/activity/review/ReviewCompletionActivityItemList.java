package com.atlassian.crucible.activity.review;

import com.evbevex.fisheye.util.DateHelper;

import java.util.TimeZone;

/**
 * Completion items, where completions of one review on one day (in the user's time zone) are
 * shown as one item listing all the participants.
 */
public class ReviewCompletionActivityItemList extends CoalescingList<ReviewCompletionActivityItem> {
    private final TimeZone timeZone;

    public ReviewCompletionActivityItemList(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    protected ReviewCompletionActivityItem findCoalescable(ReviewCompletionActivityItem item) {
        for (ReviewCompletionActivityItem existing : items) {
            if (existing.getReview().getId().equals(item.getReview().getId())
                    && existing.getDate() != null && item.getDate() != null
                    && DateHelper.isSameDay(existing.getDate(), item.getDate(), timeZone)) {
                return existing;
            }
        }
        return null;
    }

    protected void coalesce(ReviewCompletionActivityItem target, ReviewCompletionActivityItem item) {
        target.addAllParticipants(item.getParticipants());
    }
}

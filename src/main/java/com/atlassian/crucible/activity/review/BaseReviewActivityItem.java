package com.atlassian.crucible.activity.review;

import com.atlassian.fisheye.activity.BaseActivityItem;

import java.util.Date;

/**
 * Base of the activity items about a review, dated when the event happened.
 */
public abstract class BaseReviewActivityItem extends BaseActivityItem {
    private final Date date;

    protected BaseReviewActivityItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}

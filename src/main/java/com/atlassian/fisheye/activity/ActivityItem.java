package com.atlassian.fisheye.activity;

import java.util.Date;

/**
 * One entry of an activity stream (a changeset, a review state change, a comment, ...).
 */
public interface ActivityItem {
    Date getDate();

    /** @return the kind of item, e.g. "changeset" or "review-stateChange" */
    String getType();

    /** @return an id unique among all items, used as a paging anchor */
    String getOpaqueId();
}

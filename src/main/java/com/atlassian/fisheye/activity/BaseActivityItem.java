package com.atlassian.fisheye.activity;

/**
 * Base of the activity items: two items are the same when their opaque ids are.
 */
public abstract class BaseActivityItem implements ActivityItem {

    public boolean equals(Object o) {
        return o instanceof ActivityItem && getOpaqueId().equals(((ActivityItem) o).getOpaqueId());
    }

    public int hashCode() {
        return getOpaqueId().hashCode();
    }

    public String toString() {
        return getOpaqueId() + "@" + getDate();
    }
}

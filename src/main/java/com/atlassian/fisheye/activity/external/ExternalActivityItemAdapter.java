/*
 * Lets a plugin's activity item sit in the activity stream, passing its date through and giving
 * every such item the type "external".
 */
package com.atlassian.fisheye.activity.external;

import com.atlassian.fisheye.activity.BaseActivityItem;
import com.atlassian.fisheye.activity.ExternalActivityItem;

import java.util.Date;

/**
 * Shows a plugin's activity item in the activity stream.
 */
public class ExternalActivityItemAdapter extends BaseActivityItem {
    public static final String TYPE = "external";

    private final ExternalActivityItem item;

    public ExternalActivityItemAdapter(ExternalActivityItem item) {
        this.item = item;
    }

    public Date getDate() {
        return item.getDate();
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Built from the url and the date in millis, with a null date counted as 0, so url u at 1000
     * ms gives external:u:1000, and two items with equal url and date count as equal.
     */
    public String getOpaqueId() {
        return TYPE + ":" + item.getUrl() + ":" + (item.getDate() == null ? 0 : item.getDate().getTime());
    }

    public ExternalActivityItem getItem() {
        return item;
    }
}

package com.atlassian.fisheye.activity;

import com.evbevex.crucible.model.Principal;

/**
 * Finds the activity items of all kinds for a search, merged in date order.
 */
public interface ActivityItemManager {
    ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor);
}

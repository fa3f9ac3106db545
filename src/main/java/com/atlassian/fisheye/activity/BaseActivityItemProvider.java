package com.atlassian.fisheye.activity;

import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.crucible.model.Principal;

import java.util.Date;

/**
 * Base of the activity item providers: whether there is activity before or after an item is
 * answered by searching for one item on that side of its date.
 */
public abstract class BaseActivityItemProvider implements ActivityItemProvider {

    public boolean hasEarlierActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        ActivityItemSearchParams earlier = ActivityItemSearchParams.Builder.fromParams(params)
                .maxDate(new Date(item.getDate().getTime() - 1))
                .searchDirection(SearchSortOrder.TOWARDS_PAST)
                .maxItems(1)
                .build();
        return !findActivityItems(earlier, user, activitySearchMonitor).isEmpty();
    }

    public boolean hasLaterActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        ActivityItemSearchParams later = ActivityItemSearchParams.Builder.fromParams(params)
                .minDate(new Date(item.getDate().getTime() + 1))
                .searchDirection(SearchSortOrder.TOWARDS_FUTURE)
                .maxItems(1)
                .build();
        return !findActivityItems(later, user, activitySearchMonitor).isEmpty();
    }
}

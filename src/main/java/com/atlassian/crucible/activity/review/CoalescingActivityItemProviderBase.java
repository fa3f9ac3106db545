package com.atlassian.crucible.activity.review;

import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.BaseActivityItemProvider;
import com.evbevex.crucible.model.Principal;

/**
 * A provider whose items merge (see {@link CoalescingList}). Merging can leave fewer items than a
 * page needs, so the search is repeated for more raw items until the page is full, the items run
 * out or the search time is used up.
 */
public abstract class CoalescingActivityItemProviderBase<T extends ActivityItem, L extends CoalescingList<T>> extends BaseActivityItemProvider {
    private static final int MAX_WIDENINGS = 4;

    /**
     * @return the merged items of a search for at most params.getMaxItems() raw items
     */
    protected abstract L getMoreActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception;

    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        try {
            return new ActivityItemList(findActivityItemsAndCoalesce(params, user, activitySearchMonitor).getItems(params.getMaxItems()));
        } catch (Exception e) {
            return new ActivityItemList(e);
        }
    }

    protected L findActivityItemsAndCoalesce(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception {
        int wanted = params.getMaxItems();
        int max = wanted;
        L items = getMoreActivityItems(params, user, activitySearchMonitor);
        for (int i = 0; i < MAX_WIDENINGS && items.size() < wanted && items.getAddedCount() >= max; i++) {
            if (activitySearchMonitor.isTimeExceeded()) {
                activitySearchMonitor.setSearchTruncated(true);
                break;
            }
            max *= 2;
            items = getMoreActivityItems(ActivityItemSearchParams.Builder.fromParams(params).maxItems(max).build(), user, activitySearchMonitor);
        }
        return items;
    }
}

package com.atlassian.fisheye.activity;

import com.atlassian.fisheye.search.SearchSortOrder;

import java.util.List;

/**
 * Helpers for merging the items of several providers into one page.
 */
public class ActivityItemSearchUtil {

    /**
     * Drops the items beyond max from the end of the (already ordered) list.
     */
    public static void trimToSize(List<? extends ActivityItem> items, int max) {
        while (items.size() > max) {
            items.remove(items.size() - 1);
        }
    }

    /**
     * Once a full page of items is found, later providers need only look for items that could
     * still make the page: when searching towards the past, items no older than the last one;
     * towards the future, items no newer than it.
     *
     * @param items the items so far, in search order
     * @return params narrowed to the range that can still change the page, or params itself
     */
    public static ActivityItemSearchParams optimiseParams(List<? extends ActivityItem> items, ActivityItemSearchParams params) {
        if (items.isEmpty() || items.size() < params.getMaxItems()) {
            return params;
        }
        ActivityItem last = items.get(items.size() - 1);
        ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.Builder.fromParams(params);
        if (params.getSearchDirection() == SearchSortOrder.TOWARDS_FUTURE) {
            builder.maxDate(last.getDate());
        } else {
            builder.minDate(last.getDate());
        }
        return builder.build();
    }
}

/*
 * Filters quick-search types by licence. A type is allowed when its group is, and
 * allowedSearchTypes collects the allowed types in the order SearchType.values() returns them.
 */
package com.atlassian.fisheye.quicksearch.action;

import com.atlassian.fecru.search.common.api.SearchGroup;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.fisheye.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Which quick-search types the licence allows: source searches need a FishEye licence, review
 * searches a Crucible licence.
 */
class Licenses {

    static boolean isAllowed(SearchGroup group) {
        switch (group) {
            case SOURCE:
                return AppConfig.isFishEye();
            case REVIEWS:
                return AppConfig.isCrucible();
            // Groups other than SOURCE and REVIEWS need no licence check.
            default:
                return true;
        }
    }

    static boolean isAllowed(SearchType type) {
        return isAllowed(type.getGroup());
    }

    /**
     * A new list on each call, so callers may change it.
     */
    static List<SearchType> allowedSearchTypes() {
        List<SearchType> allowed = new ArrayList<SearchType>();
        for (SearchType type : SearchType.values()) {
            if (isAllowed(type)) {
                allowed.add(type);
            }
        }
        return allowed;
    }
}

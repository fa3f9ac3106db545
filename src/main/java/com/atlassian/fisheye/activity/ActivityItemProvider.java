package com.atlassian.fisheye.activity;

import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.Path;

import java.util.Comparator;
import java.util.Set;

/**
 * Gives the activity items of one kind. Providers are asked in their query order, lowest first.
 */
public interface ActivityItemProvider {

    Comparator<ActivityItemProvider> QUERY_ORDER_COMPARATOR = new Comparator<ActivityItemProvider>() {
        public int compare(ActivityItemProvider a, ActivityItemProvider b) {
            return a.getQueryOrder() < b.getQueryOrder() ? -1 : a.getQueryOrder() == b.getQueryOrder() ? 0 : 1;
        }
    };

    /** @return whether this provider has items of the kinds the search asks for */
    boolean isApplicable(ActivityItemSearchParams params);

    ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor);

    boolean hasEarlierActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor);

    boolean hasLaterActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor);

    int getQueryOrder();

    /**
     * @return the latest item of each given user and committer (all when null) in the repository
     *         path; providers that do not track people give none
     */
    default PeopleSearchResult findLatestActivityForPeople(Principal currentUser, String rep, Path path, Set<String> users,
                                                           Set<String> committers, ActivitySearchMonitor activitySearchMonitor) {
        return PeopleSearchResult.EMPTY_INSTANCE;
    }
}

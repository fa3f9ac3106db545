/*
 * Merges activity items from the registered providers into one sorted, size-limited list, and asks
 * the providers about earlier, later and per-person latest activity. The provider array is sorted
 * once at construction by the query-order comparator and then walked in that order by every
 * method. In findActivityItems, after each applicable provider the merged list is trimmed and the
 * search parameters are recomputed from it. Later providers therefore see possibly changed
 * parameters, which is why query order matters. Exceptions carried in provider results are
 * gathered into the returned list instead of stopping the loop.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.SortedList;
import com.evbevex.fisheye.util.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("defaultActivityItemManager")
public class DefaultActivityItemManager implements ActivityItemManager {
    //~ Instance/static variables --------------------------------------------------------------------------------------

    private final ActivityItemProvider[] providers;


    //~ Constructors ---------------------------------------------------------------------------------------------------

    @Autowired
    public DefaultActivityItemManager(ActivityItemProvider[] providers) {
        // Sorts the injected array in place; the order set here is the query order for all the
        // methods below.
        Arrays.sort(providers, ActivityItemProvider.QUERY_ORDER_COMPARATOR);
        this.providers = providers;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // Searching towards the past sorts items descending; any other direction sorts them
        // ascending.
        Comparator<ActivityItem> itemComparator =
                params.getSearchDirection() == SearchSortOrder.TOWARDS_PAST
                ? ActivityItemComparators.desc() :
                ActivityItemComparators.<ActivityItem>asc();
        SortedList<ActivityItem> items = new SortedList<ActivityItem>(itemComparator);
        List<Exception> exceptions = new ArrayList<Exception>();
        Map<ApplicationLink, Exception> applinkExceptions = new HashMap<ApplicationLink, Exception>();
        // Marks the start and end of each applicable provider's query, so time can be seen per
        // provider.
        Timer t = new Timer("Querying " + providers.length + " providers");
        for (ActivityItemProvider provider : providers) {
            if (provider.isApplicable(params)) {
                t.mark("start " + provider.getClass().getSimpleName());
                ActivityItemList result = provider.findActivityItems(params, user, activitySearchMonitor);
                t.mark("end " + provider.getClass().getSimpleName());
                exceptions.addAll(result.getExceptions());
                applinkExceptions.putAll(result.getApplinkExceptions());
                items.addAll(result.getItems());
                // Trimming after each provider keeps the list at most the max size. The replaced
                // params then go to the remaining providers' isApplicable and search calls, so
                // what optimiseParams returns can change which later providers run.
                ActivityItemSearchUtil.trimToSize(items, params.getMaxItems());
                params = ActivityItemSearchUtil.optimiseParams(items, params);
            }
        }
        t.end();

        return new ActivityItemList(items, exceptions, applinkExceptions);
    }

    // Stops at the first applicable provider that reports earlier activity; returns false when
    // none do, including when no provider is applicable.
    public boolean hasEarlierActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        for (ActivityItemProvider provider : providers) {
            if (provider.isApplicable(params) &&
                    provider.hasEarlierActivity(item, params, user, activitySearchMonitor)) {
                return true;
            }
        }

        return false;
    }

	public boolean hasLaterActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
		for (ActivityItemProvider provider : providers) {
            if (provider.isApplicable(params) &&
                    provider.hasLaterActivity(item, params, user, activitySearchMonitor)) {
                return true;
            }
        }

        return false;
	}

	// Passes null for both people sets, leaving each provider to decide what that means.
	public PeopleSearchResult findLatestActivity(Principal currentUser, String rep, Path path, ActivitySearchMonitor activitySearchMonitor) {
		return findLatestActivityForPeople(currentUser, rep, path, null, null, activitySearchMonitor);
	}

    public PeopleSearchResult findLatestActivityForPeople (Principal currentUser, String rep, Path path,
                                                        Set<String> users, Set<String> committerNames,
                                                        ActivitySearchMonitor activitySearchMonitor) {
		// Starts from fresh mutable maps so merge can write into them. Unlike the other methods,
		// every provider is asked without an isApplicable check, and null results are skipped.
		PeopleSearchResult mergedMaps = new PeopleSearchResult(new HashMap<String, ActivityItem>(), new HashMap<String, Map<String, ActivityItem>>());
		for (ActivityItemProvider provider : providers) {
			PeopleSearchResult newMaps = provider.findLatestActivityForPeople(currentUser, rep, path, users, committerNames, activitySearchMonitor);
			if (newMaps != null)
				mergedMaps.merge(newMaps);
		}
		return mergedMaps;
	}
}

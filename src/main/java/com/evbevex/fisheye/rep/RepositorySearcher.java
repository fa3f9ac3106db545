/*
 * Supplies the shared pieces that concrete activity searchers build on: turning activity search
 * parameters into a RecentChangesParams2 query, and ordering and trimming changeset results by
 * date. Subclasses implement findActivityItems and can call buildParams to form their query. They
 * then pass the collected holders to optimiseResults, which sorts them with one of the two date
 * comparators and cuts the list to the requested size.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.web.ChangeSetHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public abstract class RepositorySearcher {

    /**
     * Holders that are null or have no changeset sort before all others, and two such holders
     * compare equal. Otherwise holders are ordered by date, oldest first.
     */
    protected static final Comparator<ChangeSetHolder> CS_HOLDER_DATE_COMPARATOR = new Comparator<ChangeSetHolder>() {
        @Override
        public int compare(ChangeSetHolder o1, ChangeSetHolder o2) {
            if (((o1 == null) || (o1.getChangeset() == null)) && ((o2 == null) || (o2.getChangeset() == null))) {
                return 0;
            } else if ((o1 == null) || (o1.getChangeset() == null)) {
                return -1;
            } else if ((o2 == null) || (o2.getChangeset() == null)) {
                return 1;
            } else {
                int dateComp = o1.getDate().compareTo(o2.getDate());
                if (dateComp != 0) {
                    return dateComp;
                } else {
                    // tie-break on the id so that equal dates don't compare as equal
                    return o1.getOpaqueId().compareTo(o2.getOpaqueId());
                }
            }
        }
    };

    /**
     * Negates every result of the ascending comparator, so the newest comes first and holders with
     * no changeset come last.
     */
    protected static final Comparator<ChangeSetHolder> REVERSE_CS_HOLDER_DATE_COMPARATOR = new Comparator<ChangeSetHolder>() {
        @Override
        public int compare(ChangeSetHolder o1, ChangeSetHolder o2) {
            return -CS_HOLDER_DATE_COMPARATOR.compare(o1, o2);
        }
    };

    public abstract ActivityItemList findActivityItems(ActivityItemSearchParams searchParams, Principal user, ActivitySearchMonitor searchMonitor);

    /**
     * Only the values that are set are copied. A null min or max date leaves that bound unset, and
     * a null direction leaves the direction unset. Dates become epoch milliseconds.
     */
    protected RecentChangesParams2 buildParams(ActivityItemSearchParams itemParams) throws DbException {

        RecentChangesParams2 changesParams = new RecentChangesParams2();
        if (itemParams.getMaxDate() != null) {
            changesParams.setMaxDate(itemParams.getMaxDate().getTime());
        }

        if (itemParams.getMinDate() != null) {
            changesParams.setMinDate(itemParams.getMinDate().getTime());
        }

        if (itemParams.getSearchDirection() != null) {
            // TOWARDS_PAST maps to 0 and TOWARDS_FUTURE to 1. Any other direction sets nothing.
            switch (itemParams.getSearchDirection()) {
                case TOWARDS_PAST:
                    changesParams.setSearchDirection(0);
                    break;
                case TOWARDS_FUTURE:
                    changesParams.setSearchDirection(1);
                    break;
            }
        }

        return changesParams;
    }


    /**
     * Sorts the list in place, oldest first when towardsFuture and newest first otherwise, then
     * keeps only the first maxReturn entries. For example, 5 results with maxReturn 3 keep the
     * first 3 in sorted order. An empty list is left as it is.
     */
    protected void optimiseResults(boolean towardsFuture, int maxReturn, List<ChangeSetHolder> results) {
        if (results.size() > 0) {
            Collections.sort(results, towardsFuture ? CS_HOLDER_DATE_COMPARATOR : REVERSE_CS_HOLDER_DATE_COMPARATOR);

            if (results.size() > maxReturn) {
                results.subList(maxReturn, results.size()).clear();
            }
        }
    }

    protected void optimiseResults(SearchSortOrder order, int maxReturn, List<ChangeSetHolder> results) {
        optimiseResults(order == SearchSortOrder.TOWARDS_FUTURE, maxReturn, results);
    }


}

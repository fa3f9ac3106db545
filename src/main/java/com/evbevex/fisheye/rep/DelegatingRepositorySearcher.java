/*
 * Routes changeset activity requests to the specific-repository searcher when the parameters
 * constrain a repository, and to the cross-repository searcher otherwise. Requests that don't ask
 * for this data, or whose user filter maps to no committer in any repository, get an empty list
 * without any search. Database failures become an error-carrying list. Latest-activity-per-person
 * lookups always go to the cross-repository searcher.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.BaseActivityItemProvider;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Searches repositories for changesets to display
 */
@ActivityProvider
@Component
public class DelegatingRepositorySearcher extends BaseActivityItemProvider
{
    private final SpecificRepositorySearcher specificRepositorySearcher;
    private final CrossRepositorySearcher crossRepositorySearcher;
    /**
     * Used only to pre-check a user filter across all repositories before delegating.
     */
    private final CommitterUserMappingManager committerMappingManager;

    /**
     * Creates an instance of this class.
     */
    @Autowired
    public DelegatingRepositorySearcher(CrossRepositorySearcher crossRepositorySearcher, SpecificRepositorySearcher specificRepositorySearcher, CommitterUserMappingManager committerMappingManager)
    {
        this.crossRepositorySearcher = crossRepositorySearcher;
        this.specificRepositorySearcher = specificRepositorySearcher;
        this.committerMappingManager = committerMappingManager;
    }

    /**
     * Returns true if it is fisheye or crucible and the params ask for FishEye data.
     *
     * @param params the search parameters
     * @return true if it is fisheye or crucible and FishEye data is requested.
     */
    @Override
    public boolean isApplicable(ActivityItemSearchParams params)
    {
        return (AppConfig.isFishEye() || AppConfig.isCrucible()) && params.useFEData();
    }

    @Override
    public int getQueryOrder()
    {
        return 4;
    }

    /**
     * Both direction checks answer true for any item without querying, so this provider never
     * reports that earlier or later activity is exhausted.
     */
    @Override
    public boolean hasEarlierActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor)
    {
        return true;
    }

    @Override
    public boolean hasLaterActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor)
    {
        return true;
    }

    @Override
    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor)
    {
        // Applicability is checked again here, so a direct call with parameters that don't want
        // this data returns the shared empty list.
        if (!isApplicable(params))
        {
            return ActivityItemList.EMPTY;
        }
        final RepositorySearcher provider;
        // A repository-constrained request must go to the specific searcher, since the
        // cross-repository searcher throws on such parameters.
        if (params.isRepConstrained())
        {
            provider = specificRepositorySearcher;
        }
        else
        {
            provider = crossRepositorySearcher;
        }

        ActivityItemList results;
        try
        {
            // If the filtered user has no committer mapping anywhere, no repository can match, so
            // the search is skipped. This lookup can itself throw DbException, which is handled
            // below.
            if (params.getUserFilter() != null && committerMappingManager.getAllCommittersForUser(params.getUserFilter()).isEmpty())
            {
                results = ActivityItemList.EMPTY;
            }
            else
            {
                results = provider.findActivityItems(params, user, activitySearchMonitor);
            }
        }
        catch (DbException e)
        {
            // Database errors from the pre-check or from the delegate are returned inside the list
            // rather than thrown.
            results = new ActivityItemList(e);
        }
        return results;
    }

    /**
     * For each user, find their most recent changeset in the given repository and optional path
     *
     * @param users null for all users
     */
    @Override
    public PeopleSearchResult findLatestActivityForPeople(final Principal currentUser, final String rep, final Path path, final Set<String> users, final Set<String> committers, final ActivitySearchMonitor activitySearchMonitor)
    {
        final PeopleSearchResult result;
        try
        {
            // rep, path, users and committers are passed on unchanged; a null users set makes the
            // cross-repository searcher use all active user names.
            result = crossRepositorySearcher.findLatestActivitiesForPeople(currentUser, rep, path, users, committers, activitySearchMonitor);
        }
        catch (DbException e)
        {
            Logs.APP_LOG.error("Database error in findLatestActivityForPeople:", e);
            // On a database error the caller receives null, not an empty result, so callers must
            // check for it.
            return null;
        }
        return result;
    }
}

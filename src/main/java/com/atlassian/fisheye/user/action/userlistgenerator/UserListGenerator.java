/*
 * Base of the user list generators: it holds the shared users map, the services and the current
 * viewer, and runs the two-phase flow that subclasses plug into. getEveryoneSortedOnCriteria lets
 * the subclass collect people, computes only the statistic needed for the sort column, and returns
 * the subclass's list. completeUserData takes the caller's list back, rebuilds the subclass state,
 * and computes every other statistic. Line counts come from each accessible repository's author
 * breakdown under a time-limited monitor. Review counts come from the review manager when Crucible
 * access applies.
 */
package com.atlassian.fisheye.user.action.userlistgenerator;

import com.atlassian.fisheye.activity.ActivityItemManager;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.bucket.BreakdownOption;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.fisheye.user.action.UserData;
import com.atlassian.fisheye.user.action.view.PersonDO;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.TableDisplayData;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class UserListGenerator
{

    /**
     * Maps a username to its row; subclasses fill it, and completeUserData clears it first.
     */
    private final HashMap<String, UserData> users;
    private final ActivityItemManager activityManager;
    private final UserManager userManager;
    private final Principal currentUser;
    private final List<RepositoryHandle> reps;
    private final ReviewManager reviewManager;
    private final TableDisplayData.ColumnComparators sortMethod;
    private final ActivitySearchMonitor monitor;
    private final CommitterUserMappingManager committerMappingManager;
    private CrossRepLuceneIndex crossRepLuceneIndex;

    {
        // The instance initializer runs before the constructor body, so the map and the index
        // exist before any subclass code runs.
        users = new HashMap<String, UserData>();
        crossRepLuceneIndex = AppConfig.getsConfig().getCrossRepLuceneIndex();
    }

    public UserListGenerator(final ReviewManager reviewManager, final TableDisplayData.ColumnComparators sortMethod, final ActivitySearchMonitor monitor,
                             final Principal currentUser, final List<RepositoryHandle> reps, final CommitterUserMappingManager committerMappingManager)
    {
        this.reviewManager = reviewManager;
        this.sortMethod = sortMethod;
        this.monitor = monitor;
        this.currentUser = currentUser;
        this.reps = reps;
        this.committerMappingManager = committerMappingManager;
        // Both services are looked up in the Spring context rather than passed in.
        userManager = SpringContext.getComponentByClass(UserManager.class);
        activityManager = SpringContext.getComponent(ActivityItemManager.class, "defaultActivityItemManager");
    }

    public List<PersonDO> getEveryoneSortedOnCriteria() throws Exception
    {
        initUsersAndCommitters();

        // DISPLAY_NAME needs no statistic, since names come with each row; an unknown column still
        // returns every gathered person, just without any statistic added.
        switch (sortMethod)
        {
            case DISPLAY_NAME:
                break;
            case COMMITS:
                addCommitsToPeople();
                break;
            case LOC:
                addLocToPeople();
                break;
            case REVIEW:
                addReviewCountToPeople(users);
                break;
            default:
                Logs.APP_LOG.warn("Unknown sorting for user list, returning empty users");
                break;
        }

        return getAllPeople();
    }

    abstract List<PersonDO> getAllPeople();

    abstract void initUsersAndCommitters() throws DbException;

    public void completeUserData(List<PersonDO> people) throws Exception
    {
        // Clearing first means the subclass refills the map only from the given list.
        this.users.clear();

        updateUsersAndCommitters(people);

        // Skips the statistic the first phase already computed for that column: for COMMITS only
        // lines and reviews are added, and for DISPLAY_NAME all three are.
        if (sortMethod != TableDisplayData.ColumnComparators.COMMITS)
        {
            addCommitsToPeople();
        }

        if (sortMethod != TableDisplayData.ColumnComparators.LOC)
        {
            addLocToPeople();
        }
        if (sortMethod != TableDisplayData.ColumnComparators.REVIEW)
        {
            addReviewCountToPeople(users);
        }
    }

    protected abstract void updateUsersAndCommitters(List<PersonDO> people);

    Map<String, Object2IntMap<String>> getLocDataForCommittersByRep() throws RepositoryHandle.StateException, DbException
    {
        // A null branch means the breakdown is not filtered by branch.
        return getLocDataForCommittersByRep(null);
    }

    Map<String, Object2IntMap<String>> getLocDataForCommittersByRep(String branch)
            throws RepositoryHandle.StateException, DbException
    {
        // Repository name mapped to author name mapped to total lines.
        Map<String, Object2IntMap<String>> rep2CommitterLoc = new HashMap<String, Object2IntMap<String>>();
        for (RepositoryHandle rep : reps)
        {
            // Repositories the viewer cannot access are skipped and get no entry.
            if (!userManager.hasPermissionToAccess(currentUser, rep))
            {
                continue;
            }
            // Checked for each accessible repository before any work on it; once time runs out the
            // loop stops, later repositories get no entry, and the monitor is flagged as
            // truncated.
            if (monitor.isTimeExceeded())
            {
                monitor.setSearchTruncated(true);
                break;
            }

            Object2IntMap<String> repCommitterLoc = new Object2IntOpenHashMap<String>();
            // The entry is added before the running and configuration checks, so a stopped
            // repository, or one without author line counts, yields an empty map rather than a
            // missing one.
            rep2CommitterLoc.put(rep.getName(), repCommitterLoc);

            if (rep.isRunning())
            {
                RepositoryEngine engine = rep.acquireEngine();
                if (engine.getCfg().isAuthorLocEnabled())
                {
                    BucketGraph bucketGraph = engine.getBucketGraph();
                    ParameterSetQuery params = new ParameterSetQuery();
                    params.setBreakdown(BreakdownOption.AUTHOR);
                    // Scope comes from the subclass; it is null for the global list.
                    params.setPath(this.getPath());
                    // A null or empty branch leaves the query's branch unset.
                    if (!StringUtil.nullOrEmpty(branch))
                    {
                        params.setBranch(branch);
                    }
                    BucketDataCollectionTotalled buckets = bucketGraph.getBuckets(params);
                    for (Map.Entry<String, BucketDataTotalled> e : buckets.entrySet())
                    {
                        String name = e.getKey();
                        repCommitterLoc.put(name, e.getValue().getTotalLoc());
                    }
                }
            }
        }
        return rep2CommitterLoc;
    }

    protected abstract Set<String> getUnmappedCommitters();

    abstract void addCommitsToPeople() throws DbException;

    abstract void addLocToPeople() throws RepositoryHandle.StateException, DbException;

    private void addReviewCountToPeople(Map<String, UserData> users) throws DbException
    {
        // Review counts need Crucible mode plus either Crucible enabled for the viewer or an
        // anonymous viewer with anonymous Crucible access allowed (&& binds tighter than ||);
        // otherwise review counts stay untouched.
        if (AppConfig.isCrucible() && (userManager.isCrucibleEnabled(currentUser.getUserName()) || currentUser == Principal.Anonymous.ANON && AppConfig.getsConfig().isCruAnonAccessAllowed()))
        {
            // Scoped by the subclass's path and repository name, both null for the global list,
            // and limited to usernames already in the map.
            Object2LongMap<String> reviewCountByUser = reviewManager.getReviewCountForUsers(getPath(), getRepositoryName(), users.keySet());
            for (String user : reviewCountByUser.keySet())
            {
                // Usernames returned but absent from the map are ignored.
                final PersonDO p = users.get(user);
                if (p != null)
                {
                    p.setNumReviews(reviewCountByUser.get(user));
                }
            }
        }
    }

    abstract Path getPath();

    abstract String getRepositoryName();

    public UserManager getUserManager()
    {
        return userManager;
    }

    public Principal getCurrentUser()
    {
        return currentUser;
    }

    public List<RepositoryHandle> getReps()
    {
        return reps;
    }

    public ActivitySearchMonitor getMonitor()
    {
        return monitor;
    }

    /**
     * Returns the live map, so subclasses change the shared state directly through it.
     */
    public HashMap<String, UserData> getUsers()
    {
        return users;
    }

    public CommitterUserMappingManager getCommitterUserMappingManager()
    {
        return committerMappingManager;
    }

    public LuceneConnection<CrossRepLuceneIndexes> getCrossRepLuceneConnection()
    {
        // Connection from the index read from the application config when this object was built.
        return crossRepLuceneIndex.getConnection();
    }
}

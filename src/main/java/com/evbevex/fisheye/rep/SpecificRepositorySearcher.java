/*
 * Searches one repository for recent changesets and returns them as an ActivityItemList of
 * ChangeSetHolder items, each with its changeset comments attached. findActivityItems rejects
 * parameters that have no repository constraint and turns database or repository-state failures
 * into an error result. findActivityItemsForRep does the work: it finds the repository, checks
 * that it is running and that the user may access it, runs a RecentChangesSearcher2 over the
 * engine, and trims the list with optimiseResults. buildParams adds a result limit, committer
 * names, the committers mapped to a filtered user, and paths on top of the superclass parameters.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.csindex.RecentChangesSearcher2;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.ChangeSetHolder;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpecificRepositorySearcher extends RepositorySearcher
{
    private final ChangesetCommentManager changesetCommentManager;
    /**
     * Used only in buildParams to look up the committers mapped to a user. The other
     * CommitterUserMappingManager field, committerUserMappingManager, is the one passed to each
     * ChangeSetHolder.
     */
    private final CommitterUserMappingManager committerMappingManager;
    private final UserManager userManager;
    private final RepositoryManager repositoryManager;
    private final CommitterUserMappingManager committerUserMappingManager;

    @Autowired
    public SpecificRepositorySearcher(ChangesetCommentManager changesetCommentManager,
                                      CommitterUserMappingManager committerMappingManager,
                                      UserManager userManager,
                                      RepositoryManager repositoryManager,
                                      CommitterUserMappingManager committerUserMappingManager)
    {
        this.changesetCommentManager = changesetCommentManager;
        this.committerMappingManager = committerMappingManager;
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.committerUserMappingManager = committerUserMappingManager;
    }

    public ActivityItemList findActivityItems(ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor)
    {
        // The repository name comes from getRepFilter, so a search without a repository constraint
        // has nothing to look up.
        if (!params.isRepConstrained())
        {
            throw new IllegalStateException("Specific Repository Searcher called with no rep constraint");
        }
        ActivityItemList results;
        try
        {
            results = findActivityItemsForRep(params, user);
        }
        catch (DbException e)
        {
            // The exception is wrapped in the returned list instead of being passed on to the
            // caller.
            results = new ActivityItemList(e);
        }
        catch (RepositoryHandle.StateException e)
        {
            results = new ActivityItemList(e);
        }
        return results;
    }

    public ActivityItemList findActivityItemsForRep(ActivityItemSearchParams itemParams, Principal user) throws DbException, RepositoryHandle.StateException
    {
        final String repName = itemParams.getRepFilter();

        // Setup the params
        RecentChangesParams2 params = itemParams.generateChangelogParams(itemParams.getRepFilter());

        // get the recent change-sets for the repository
        long t0 = System.currentTimeMillis();
        // Stays empty when the repository is not running or the user lacks access; the method then
        // returns an empty list, not an error.
        List<ChangeSetHolder> results = new ArrayList<ChangeSetHolder>();
        final RepositoryHandle repository = repositoryManager.getRepository(repName);
        if (repository.isRunning() && userManager.hasPermissionToAccess(user, repository))
        {
            final RepositoryEngine engine = repository.acquireEngine();
            final long t1 = System.currentTimeMillis();

            // If filtering on a single file, it is a good idea to have a sensible context path set
            // so that links work, mainly used in rss feeds
            // This is only really relevant if the params are not down stream as this will point in the wrong direction
            // But it shouldn't matter too much for downstream anyway. Open Issue.
            RevisionCache cache;
            final Path contextPath;
            contextPath = !itemParams.isDownStream() && itemParams.getPaths().size() == 1 ? itemParams.getPaths().get(0) : Path.ROOT;
            cache = engine.getRevisionCache();
            final String defaultBranch = cache.getDefaultBranch();

            // Since we are doing this repository by repository we can make the view context specifically
            // for this repository. This removes the need for providing a view context that ends up pointing
            // at lots of different repositories (ie the top level view context)
            RepositoryConfig repositoryConfig = repository.getCfg();
            // One context is built per search and shared by every holder. It carries this
            // repository's name, type, case sensitivity and default branch, plus the chosen
            // context path.
            ChangeSetHolder.Context c = new ChangeSetHolder.Context(new WaybackSpec(), cache.isCaseSensitive(), 5, contextPath, repository.getName(), repositoryConfig.getRepositoryType(), defaultBranch);

            // find the changesets
            RecentChangesSearcher2 searcher = new RecentChangesSearcher2(engine);
            List<ChangeSet> changesets = searcher.findRecentChangeSets(params);
            Map<String, ChangeSetHolder> csItems = new HashMap<String, ChangeSetHolder>();
            for (ChangeSet cs : changesets)
            {
                // Branch-filter support comes from the repository config.
                ChangeSetHolder cai = new ChangeSetHolder(cs, c, repositoryConfig.isSupportsBranchFilter(), committerUserMappingManager);
                // Comments are fetched one changeset at a time, one manager call each, keyed by
                // repository name and changeset id.
                cai.setComments(changesetCommentManager.getCommentsForChangeset(cs.getRepName(), cs.getId()));
                results.add(cai);
                csItems.put(cs.getId(), cai);
            }

            // The span from t1 to t2 covers only the search and the wrapping, not the engine
            // acquisition; the span from t0 to t3 covers the whole method.
            long t2 = System.currentTimeMillis();
            if (Logs.APP_LOG.isDebugEnabled())
            {
                Logs.APP_LOG.debug(
                        "SpecificRepositorySearcher.findRecentChangeSets() retrieved " +
                                results.size() + " changesets from " +
                                repository.getName() + " in " +
                                (t2 - t1) + "ms");
            }
            // trim the results to the requested size in the requested direction
            SearchSortOrder order = (params.isTowardsFuture() ? SearchSortOrder.TOWARDS_FUTURE : SearchSortOrder.TOWARDS_PAST);
            // Trimming comes after every found changeset has been wrapped and had its comments
            // loaded.
            optimiseResults(order, params.getMaxReturn(), results);
        }
        long t3 = System.currentTimeMillis();
        if (Logs.APP_LOG.isDebugEnabled())
        {
            Logs.APP_LOG.debug("SpecificRepositorySearcher.findRecentChangeSets() retrieved all changesets in " + (t3 - t0) + "ms");
        }
        return new ActivityItemList(results);
    }

    protected RecentChangesParams2 buildParams(ActivityItemSearchParams itemParams) throws DbException
    {
        // Starts from the superclass parameters and adds this searcher's limit and filters to
        // them.
        RecentChangesParams2 changesParams = super.buildParams(itemParams);
        // Caps the number of changesets returned at the requested item count.
        changesParams.setMaxReturn(itemParams.getMaxItems());
        constructCommitterQuery(itemParams.getCommitters(), changesParams);
        // When a user filter is set, the committer names that user maps to in this repository are
        // added after the explicit committers, into the same params.
        if (itemParams.getUserFilter() != null)
        {
            List<String> committers = committerMappingManager.getAllCommittersForUserInRep(itemParams.getRepFilter(), itemParams.getUserFilter());
            constructCommitterQuery(committers, changesParams);
        }
        constructPathQuery(itemParams.getPaths(), changesParams);
        return changesParams;
    }

    /**
     * Adds each path in list order; an empty list leaves the params unchanged, and a null list
     * throws NullPointerException in the loop.
     */
    private void constructPathQuery(List<Path> paths, RecentChangesParams2 params)
    {
        for (final Path path : paths)
        {
            params.addAnyPath(path);
        }
    }

    /**
     * Adds each committer in list order; an empty list adds nothing, and a null list throws
     * NullPointerException in the loop.
     */
    private void constructCommitterQuery(List<String> committers, RecentChangesParams2 params)
    {
        for (final String committer : committers)
        {
            params.addAnyCommiter(committer);
        }
    }
}

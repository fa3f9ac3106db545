/*
 * Finds recent changesets in the single repository named by the search's rep filter and returns
 * them as an activity list. findActivityItems checks that a repository constraint is present, then
 * delegates to findActivityItemsForRep, turning database and repository-state exceptions into an
 * error-carrying ActivityItemList instead of throwing them. findActivityItemsForRep runs
 * RecentChangesSearcher2 on the repository engine and wraps each changeset in a ChangeSetHolder
 * with its comments attached. buildParams extends the inherited query with a result limit,
 * committer constraints and path constraints. People searches are not handled here and yield an
 * empty result.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This searcher finds activities within a single repository.
 */
@Component
public class SpecificRepositorySearcher extends RepositorySearcher {

    private final ChangesetCommentManager changesetCommentManager;
    private final CommitterUserMappingManager committerMappingManager;
    private final UserManager userManager;
    private final RepositoryManager repositoryManager;

    @Autowired
    public SpecificRepositorySearcher(ChangesetCommentManager changesetCommentManager,
                                      CommitterUserMappingManager committerMappingManager,
                                      UserManager userManager, RepositoryManager repositoryManager) {
        this.changesetCommentManager = changesetCommentManager;
        this.committerMappingManager = committerMappingManager;
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
    }

    /**
     * Find the change sets from a single repository.
     *
     * @param itemParams activity item params from controller
     * @param user       the user running the search
     * @param activitySearchMonitor not used by this searcher
     * @return an ActivityItemList of all the activities
     */
    @Override
    public ActivityItemList findActivityItems(ActivityItemSearchParams itemParams, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // Calling this without a repository constraint is a programming error, so it throws
        // instead of returning an error list.
        if (!itemParams.isRepConstrained()) {
            throw new IllegalStateException("Specific Repository Searcher called with no rep constraint");
        }

        ActivityItemList results;
        try {
            // Both checked exceptions are captured into the returned list, so callers get a result
            // object even when the database or repository state fails.
            results = findActivityItemsForRep(itemParams, user);
        } catch (DbException e) {
            results = new ActivityItemList(e);
        } catch (RepositoryHandle.StateException e) {
            results = new ActivityItemList(e);
        }
        return results;
    }


    public ActivityItemList findActivityItemsForRep(ActivityItemSearchParams itemParams, Principal user) throws DbException, RepositoryHandle.StateException {
        String repName = itemParams.getRepFilter();

        RecentChangesParams2 params = itemParams.generateChangelogParams(itemParams.getRepFilter());

        long t0 = System.currentTimeMillis();
        List<ChangeSetHolder> results = new ArrayList<ChangeSetHolder>();
        // If the repository is not running or the user may not access it, the block below is
        // skipped and an empty ActivityItemList is returned rather than an error.
        RepositoryHandle repository = repositoryManager.getRepository(repName);
        // Check rep is running and permission
        if (repository.isRunning() && userManager.hasPermissionToAccess(user, repository)) {
            RepositoryEngine engine = repository.acquireEngine();
            // Taken after the engine is acquired, so the per-repository timing below excludes the
            // lookup and permission check.
            long t1 = System.currentTimeMillis();

            // The holders get a context path only when the search is not downstream and names
            // exactly one path; for example paths [/trunk/src] with downstream false give
            // /trunk/src, while two paths or a downstream search give the root "/".
            Path contextPath = !itemParams.isDownStream() && itemParams.getPaths().size() == 1
                    ? itemParams.getPaths().get(0) : new Path("/");

            RevisionCache cache = engine.getRevisionCache();
            String defaultBranch = cache.getDefaultBranch();

            RepositoryConfig repositoryConfig = repository.getCfg();
            ChangeSetHolder.Context c = new ChangeSetHolder.Context(new WaybackSpec(),
                    cache.isCaseSensitive(), 5, contextPath, repository.getName(), repositoryConfig.getRepositoryType(), defaultBranch);

            RecentChangesSearcher2 searcher = new RecentChangesSearcher2(engine);
            List<ChangeSet> changesets = searcher.findRecentChangeSets(params);
            Map<String, ChangeSetHolder> csItems = new HashMap<String, ChangeSetHolder>();
            for (ChangeSet cs : changesets) {
                ChangeSetHolder cai = new ChangeSetHolder(cs, c, repositoryConfig.isSupportsBranchFilter());
                // Comments are fetched once per changeset, so this costs one lookup per result.
                cai.setComments(changesetCommentManager.getCommentsForChangeset(cs.getRepName(), cs.getId()));
                results.add(cai);
                csItems.put(cs.getId(), cai);
            }

            long t2 = System.currentTimeMillis();

            if (Logs.PERF_LOG.isDebugEnabled()) {
                // t2 - t1 covers both the changeset search and the wrapping of each result with
                // its comments.
                String timeString = "SpecificRepositorySearcher.findRecentChangeSets() retrieved " + results.size() + " changesets from " + repository.getName() + " in " + (t2 - t1) + "ms";
                Logs.PERF_LOG.debug(timeString);
            }

            // The holders are passed on together with the query's direction and its result limit.
            optimiseResults(params.isTowardsFuture(), params.getMaxReturn(), results);
        }

        long t3 = System.currentTimeMillis();

        if (Logs.PERF_LOG.isDebugEnabled()) {
            // t3 - t0 spans the whole method, including the case where the repository was skipped.
            String timeString = "SpecificRepositorySearcher.findRecentChangeSets() retrieved all changesets in " + (t3 - t0) + "ms";
            Logs.PERF_LOG.debug(timeString);
        }

        return new ActivityItemList(results);

    }

    @Override
    protected RecentChangesParams2 buildParams(ActivityItemSearchParams itemParams) throws DbException {
        RecentChangesParams2 changesParams = super.buildParams(itemParams);

        // The result limit comes from the caller's requested maximum number of items.
        changesParams.setMaxReturn(itemParams.getMaxItems());
        // Explicitly listed committers are added first; the committers mapped to a filtered user
        // are added to the same params afterwards, so both sets end up in one query.
        constructCommitterQuery(itemParams.getCommitters(), changesParams);

        if (itemParams.getUserFilter() != null) {
            // The lookup takes the repository name as well as the user, so the committer mapping
            // is resolved for this repository.
            List<String> committers = committerMappingManager.getAllCommittersForUserInRep(itemParams.getRepFilter(), itemParams.getUserFilter());
            constructCommitterQuery(committers, changesParams);
        }

        constructPathQuery(itemParams.getPaths(), changesParams);
        return changesParams;
    }

    @Override
    public PeopleSearchResult findLatestActivitiesForPeople(Principal currentUser, String rep, Path path, Collection<String> users, Set<String> committers, ActivitySearchMonitor activitySearchMonitor) throws DbException {
        // This searcher does no people search and always answers with the shared empty result,
        // whatever the arguments.
        return PeopleSearchResult.EMPTY_INSTANCE;
    }

    private void constructPathQuery(List<Path> paths, RecentChangesParams2 params) {
        for (Path path : paths) {
            // Each path is added to the same params; an empty list adds no path constraint.
            params.addAnyPath(path);
        }
    }

    private void constructCommitterQuery(List<String> committers, RecentChangesParams2 params) {
        for (String committer : committers) {
            // Each committer is added in list order; an empty list leaves the committer
            // constraints unchanged.
            params.addAnyCommiter(committer);
        }
    }
}

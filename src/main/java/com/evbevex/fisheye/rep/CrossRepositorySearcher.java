/*
 * Finds changesets across several repositories through a shared cross-repository Lucene index, and
 * limits every search to repositories the given principal may access. findRecentChangeSets works
 * in one of two ways: when cross-repository constraints or a user filter are present, it builds
 * per-repository parameters and hands them to findRecentChangesetsForAllRep; otherwise it issues
 * one index query that includes or excludes repositories by name. findActivityItems wraps that
 * method and turns database failures into an error-carrying list. findLatestActivitiesForPeople
 * runs all its queries inside one searcher action over the metadata index. getChangeset turns each
 * top hit into a changeset holder, reusing one revision cache and display context per repository
 * through a map shared across that action.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.csindex.CrossRepRecentChangesSearcher2;
import com.evbevex.fisheye.csindex.QueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ChangeSetHolder;
import com.evbevex.fisheye.web.ChangeSetHolder.Context;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class encapsulates searching over multiple repositories
 */
@Component
public class CrossRepositorySearcher extends RepositorySearcher
{
    /**
     * Both search paths take their index connection from this; each search gets a fresh connection
     * and a fresh searcher.
     */
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    /**
     * Not final because setChangesetCommentManager can replace the injected instance; getChangeset
     * uses it to attach comments to every holder it returns.
     */
    private ChangesetCommentManager changesetCommentManager;
    /**
     * Maps user names to the committer names used in each repository; user filtering and the
     * people search both depend on it, and it is passed on to the searchers and holders.
     */
    private CommitterUserMappingManager committerMappingManager;

    private final UserManager userManager;
    private final RepositoryManager repositoryManager;

    @Autowired
    public CrossRepositorySearcher(UserManager userManager, RepositoryManager repositoryManager, ChangesetCommentManager changesetCommentManager,
                                   CommitterUserMappingManager committerMappingManager, CrossRepLuceneIndex crossRepLuceneIndex)
    {
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.changesetCommentManager = changesetCommentManager;
        this.committerMappingManager = committerMappingManager;
        this.crossRepLuceneIndex = crossRepLuceneIndex;
    }

    /**
     * Replaces the comment manager given to the constructor; getChangeset calls made after this
     * use the new one.
     */
    protected void setChangesetCommentManager(ChangesetCommentManager changesetCommentManager)
    {
        this.changesetCommentManager = changesetCommentManager;
    }

    /**
     * Search over more than one repository
     *
     * @param itemParams do not specify a repository!
     * @throws DbException
     */
    public List<ChangeSetHolder> findRecentChangeSets(ActivityItemSearchParams itemParams, Principal user) throws DbException
    {
        // Start time for the elapsed-time debug line in the finally block, which runs on every
        // exit, including early returns and exceptions.
        final long t0 = System.currentTimeMillis();
        try
        {
            // Rejects a single-repository request; DelegatingRepositorySearcher sends those to the
            // specific-repository searcher instead.
            if (itemParams.isRepConstrained())
            {
                throw new IllegalArgumentException("CrossRepositorySearcher cannot be called with a rep constraint. Params = " + itemParams);
            }

            final Map<String, RepositoryHandle> repoHandles = repositoryManager.getHandleMap();

            // Only TOWARDS_FUTURE counts as forward; any other direction is searched towards the
            // past.
            final boolean towardsFuture = itemParams.getSearchDirection() == SearchSortOrder.TOWARDS_FUTURE;
            final int maxReturn = itemParams.getMaxItems();
            Date minDate = itemParams.getMinDate();
            Date maxDate = itemParams.getMaxDate();

            // Constraints and committer names differ per repository, since committer lookups take
            // a repository name. This branch therefore builds one parameter set per repository
            // instead of a single index query.
            if (itemParams.getCrossRepConstraints() != null || itemParams.getUserFilter() != null)
            {
                Logs.APP_LOG.debug("cross-repo search with repo constraints or user filter " + itemParams);
                final Map<String, RecentChangesParams2> perRepoParams = new HashMap<String, RecentChangesParams2>();
                for (RepositoryHandle h : repoHandles.values())
                {
                    // A repository with no entry in the cross-repository constraints is skipped
                    // entirely; when there are no constraints at all, no repository is skipped on
                    // this ground.
                    if (itemParams.getCrossRepConstraints() != null && itemParams.getCrossRepConstraints().getConstraintsForRep(h.getName()) == null)
                    {// repo is excluded by the cross-repo constraints
                        continue;
                    }

                    RecentChangesParams2 params = itemParams.generateChangelogParams(h.getName());
                    // The per-repository params carry no date limits; the overall minDate and
                    // maxDate go to the cross-repository searcher as separate arguments instead.
                    params.setMinDate(null);
                    params.setMaxDate(null);

                    // The permission check runs first, so committer lookups happen only for
                    // accessible repositories. With a user filter, a repository where the user
                    // maps to no committer is left out, because addUserQuery returns false.
                    if (userManager.hasPermissionToAccess(user, h) && (itemParams.getUserFilter() == null || addUserQuery(params, h, itemParams.getUserFilter())))
                    {
                        perRepoParams.put(h.getName(), params);
                    }
                }
                final List<ChangeSetHolder> results;
                // When no repository survives the filtering, the index is not queried at all and
                // an empty list is returned.
                if (!perRepoParams.isEmpty())
                {
                    results = findRecentChangesetsForAllRep(repoHandles, perRepoParams, minDate, maxDate, towardsFuture, maxReturn, Predicates.<ChangeSet>alwaysTrue());
                }
                else
                {
                    results = Collections.emptyList();
                }
                return results;
            }
            else // no rep-specific parameters - so this is a totally cross-repo query
            {
                // Splits every known repository into those the principal may and may not access,
                // so the query below can name whichever set is smaller.
                final Set<String> searchRepos = new HashSet<String>();
                final Set<String> dontSearchRepos = new HashSet<String>();
                for (RepositoryHandle h : repoHandles.values())
                {
                    if (userManager.hasPermissionToAccess(user, h))
                    {
                        searchRepos.add(h.getName());
                    }
                    else
                    {
                        dontSearchRepos.add(h.getName());
                    }
                }

                if (searchRepos.size() == 0)
                {
                    return Collections.emptyList();
                }

                final CrossRepRecentChangesSearcher2 searcher = new CrossRepRecentChangesSearcher2(crossRepLuceneIndex.getConnection(), repoHandles, committerMappingManager);
                final List<ChangeSetHolder> results;
                // Worked cases with 10 repositories: with all 10 accessible, no repository clause
                // is needed. With 3 accessible and 7 denied, the 3 are listed for inclusion. With
                // 7 accessible and 3 denied, the 3 are listed for exclusion. At 5 and 5 the
                // negative form is used, because 5 > 5 is false.
                if (searchRepos.size() == repoHandles.size())
                {// we can search over all reps
                    Logs.APP_LOG.debug("cross-repo search with no repo constraints");
                    results = searcher.findChangesets(towardsFuture ? SearchSortOrder.TOWARDS_FUTURE : SearchSortOrder.TOWARDS_PAST, maxReturn, ChangesetQueryBuilder.newCrossRepoBuilder().inDateRange(minDate, maxDate).changesetsOnly().build());
                }
                else if (dontSearchRepos.size() > searchRepos.size())
                {// positive search
                    Logs.APP_LOG.debug("positive cross-repo search, constrained to " + searchRepos.size() + "  repos");
                    results = searcher.findChangesets(towardsFuture ? SearchSortOrder.TOWARDS_FUTURE : SearchSortOrder.TOWARDS_PAST, maxReturn, ChangesetQueryBuilder.newCrossRepoBuilder().fromTheseRepos(searchRepos).inDateRange(minDate, maxDate).changesetsOnly().build());
                }
                else
                {// negative search
                    Logs.APP_LOG.debug("negative cross-repo search, constrained to " + dontSearchRepos.size() + "  repos");
                    results = searcher.findChangesets(towardsFuture ? SearchSortOrder.TOWARDS_FUTURE : SearchSortOrder.TOWARDS_PAST, maxReturn, ChangesetQueryBuilder.newCrossRepoBuilder().notFromTheseRepos(dontSearchRepos).inDateRange(minDate, maxDate).changesetsOnly().build());
                }

                // Results pass through the inherited optimiseResults with the same direction and
                // limit, as in findRecentChangesetsForAllRep.
                optimiseResults(towardsFuture, maxReturn, results);
                return results;
            }
        }
        finally
        {
            final long t3 = System.currentTimeMillis();
            Logs.APP_LOG.debug("CrossRepositorySearcher.findRecentChangeSets() retrieved all changesets in " + (t3 - t0) + "ms");
        }
    }

    /**
     * Runs all per-repository parameter sets in one searcher call, together with the shared date
     * range, sort direction, limit and a per-changeset predicate; findRecentChangeSets always
     * passes an always-true predicate.
     */
    private List<ChangeSetHolder> findRecentChangesetsForAllRep(Map<String, RepositoryHandle> repHandleMap, Map<String, RecentChangesParams2> perRepoParams, Date minDate, Date maxDate, boolean towardsFuture, int maxReturn, Predicate<ChangeSet> expensiveTest) throws DbException
    {
        final CrossRepRecentChangesSearcher2 searcher = new CrossRepRecentChangesSearcher2(crossRepLuceneIndex.getConnection(), repHandleMap, committerMappingManager);
        List<ChangeSetHolder> results = searcher.findRecentChangeSets(perRepoParams, minDate, maxDate, towardsFuture ? SearchSortOrder.TOWARDS_FUTURE : SearchSortOrder.TOWARDS_PAST, maxReturn, expensiveTest);
        optimiseResults(towardsFuture, maxReturn, results);
        return results;
    }


    /**
     * Adds every committer name mapped to the user in this repository as an alternative author on
     * params. The return value tells the caller whether any were added; with none, params is
     * unchanged and the caller drops the repository.
     */
    private boolean addUserQuery(RecentChangesParams2 params, RepositoryHandle h, String user) throws DbException
    {
        List<String> matchingCommitters = committerMappingManager.getAllCommittersForUserInRep(h.getName(), user);
        for (String s : matchingCommitters)
        {
            params.addAnyCommiter(s);
        }
        return !matchingCommitters.isEmpty();
    }

    /**
     * @param activitySearchMonitor a monitor for determining whether to cancel the search; not used here
     */
    @Override
    public ActivityItemList findActivityItems(ActivityItemSearchParams itemParams, Principal user, ActivitySearchMonitor activitySearchMonitor)
    {
        // Same rule as in findRecentChangeSets, but checked before any search and reported as an
        // IllegalStateException.
        if (itemParams.isRepConstrained())
        {
            throw new IllegalStateException("Cross repository searcher called with repository constraint");
        }
        ActivityItemList results;
        try
        {
            results = new ActivityItemList(findRecentChangeSets(itemParams, user));
        }
        catch (DbException e)
        {
            results = new ActivityItemList(e);
        }
        return results;
    }

    /**
     * Finds the latest changesets for each user in the rep.
     *
     * @param currentUser     for permission checks
     * @param rep             the rep to search through, or null for all reps
     * @param path            the path to constrain search by, or null
     * @param users           the user that can be represented as commits to search for, or null for all users
     * @param committers      the committers to find the latest changeset for
     * @return a {@link PeopleSearchResult} with the query results
     * @throws DbException if a db error occurs.
     */
    public PeopleSearchResult findLatestActivitiesForPeople(final Principal currentUser, final String rep, final Path path, final Collection<String> users, final Set<String> committers, final ActivitySearchMonitor activitySearchMonitor) throws DbException
    {
        // userMap gets the latest changeset per user name. committerMap gets, for the single named
        // repository only, the latest changeset per raw committer name.
        final Map<String, ActivityItem> userMap = new HashMap<String, ActivityItem>();
        final Map<String, Map<String, ActivityItem>> committerMap = new HashMap<String, Map<String, ActivityItem>>();

        // A null or empty rep searches every repository; otherwise only the named one is searched.
        final List<RepositoryHandle> repositoryHandles =
            StringUtil.nullOrEmpty(rep) ? repositoryManager.getHandles() : Collections.singletonList(repositoryManager.getRepository(rep));
        // With users null, every active user name is looked up, one index query per user.
        final Iterable<String> userList = users == null ? userManager.getAllActiveUsernames() : users;

        final Map<String, RepositoryHandle> repNames = new HashMap<String, RepositoryHandle>();
        for(RepositoryHandle h : repositoryHandles)
        {
            // Only running repositories the principal may access are searched. The queries below
            // match only these names, so getChangeset can expect each hit's repository to be in
            // repNames.
            if (h.isRunning() && userManager.hasPermissionToAccess(currentUser, h))
            {
                repNames.put(h.getName(), h);
            }
        }

        final RecentChangesParams2 baseParams = new RecentChangesParams2();
        // One result per query is enough, because only the latest changeset is wanted.
        baseParams.setMaxReturn(1);
        if (path != null)
        {
            baseParams.setBasePath(path);
        }

        // Per-repository revision cache and display context, filled lazily by getChangeset and
        // shared by every query in this call.
        final Map<String, Pair<RevisionCache, Context>> caches = new HashMap<String, Pair<RevisionCache, Context>>();
        // Base query carrying the optional path constraint; it is ANDed into user queries only
        // when it is not a match-all query.
        final Query baseQ = QueryBuilder.getQuery(null, baseParams, false);
        // Sorting towards the past makes the first hit the most recent changeset.
        final Sort sort = SearchSortOrder.TOWARDS_PAST.getLuceneSort();

        LuceneConnection<CrossRepLuceneIndexes> conn = crossRepLuceneIndex.getConnection();
        // All queries run inside one searcher action on the metadata index, so they share one
        // IndexSearcher.
        conn.withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Void>()
        {
            @Override
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException
            {
                for (String user : userList)
                {
                    BooleanQuery committerQuery = new BooleanQuery();
                    BooleanQuery repQuery = new BooleanQuery();
                    for (String repName : repNames.keySet())
                    {
                        final TermQuery repTermQ = new TermQuery(new Term("rep", repName));
                        repQuery.add(new BooleanClause(repTermQ, BooleanClause.Occur.SHOULD));

                        // A repository contributes the clause rep AND (author OR author ...) only
                        // if the user maps to at least one committer there. For example, a user
                        // mapped to names a and b in r1 and to none in r2 yields one clause for r1
                        // with two authors.
                        final List<String> committerNames = committerMappingManager.getAllCommittersForUserInRep(repName, user);
                        if (!committerNames.isEmpty())
                        {
                            BooleanQuery committerQ = new BooleanQuery();
                            for(String c : committerNames)
                            {
                                committerQ.add(new BooleanClause(new TermQuery(new Term("author", c)), BooleanClause.Occur.SHOULD));
                            }
                            BooleanQuery repQ = LuceneHelper.combineQueries(BooleanClause.Occur.MUST, repTermQ, committerQ);
                            committerQuery.add(repQ, BooleanClause.Occur.SHOULD);
                        }
                    }

                    Query changesetQuery = null;
                    // A user with no committer mapping in any searched repository gets no query
                    // and no entry in userMap.
                    if (!committerQuery.clauses().isEmpty())
                    {
                        changesetQuery =
                                LuceneHelper.combineQueries(BooleanClause.Occur.MUST, committerQuery, ChangesetQueryBuilder.queryChangesetsDoctype());
                    }

                    if (changesetQuery != null)
                    {
                        Query q;
                        if (baseQ instanceof MatchAllDocsQuery)
                        {
                            q = changesetQuery;
                        }
                        else
                        {
                            q = LuceneHelper.combineQueries(BooleanClause.Occur.MUST, changesetQuery, baseQ);
                        }

                        final ChangeSetHolder cs = CrossRepositorySearcher.this.getChangeset(indexSearcher, q, sort, repNames, caches, path);
                        if (cs != null)
                        {
                            userMap.put(user, cs);
                        }
                    }
                }

                // Committer lookups run only when a single repository was named, passed the access
                // filter and committers were given. The map entry for rep is then created even if
                // no committer has a hit.
                if (rep != null && repNames.containsKey(rep) && !committers.isEmpty())
                {
                    HashMap<String, ActivityItem> repMap = new HashMap<String, ActivityItem>();
                    committerMap.put(rep, repMap);
                    for (String committer : committers)
                    {
                        final BooleanQuery q = new BooleanQuery();
                        if (path != null)
                        {
                            q.add(baseQ, BooleanClause.Occur.MUST);
                        }
                        q.add(new TermQuery(new Term("rep", rep)), BooleanClause.Occur.MUST);
                        q.add(new TermQuery(new Term("author", committer)), BooleanClause.Occur.MUST);
                        final ChangeSetHolder cs = CrossRepositorySearcher.this.getChangeset(indexSearcher, q, sort, repNames, caches, path);
                        if (cs != null)
                        {
                            repMap.put(committer, cs);
                        }
                    }
                }
                return null;
            }
        });
        return new PeopleSearchResult(userMap, committerMap);
    }

    private ChangeSetHolder getChangeset(IndexSearcher indexSearcher, Query q, Sort sort, Map<String, RepositoryHandle> repNames, Map<String, Pair<RevisionCache, Context>> caches, Path path) throws DbException, IOException
    {
        // Fetches only the single best hit under the given sort; with no hit the method returns
        // null.
        final TopFieldDocs searchResult =  indexSearcher.search(q, null, 1, sort);
        if (searchResult.totalHits > 0)
        {
            final Document doc = indexSearcher.doc(searchResult.scoreDocs[0].doc);
            // The stored csid and rep fields identify the changeset and the repository whose
            // revision cache resolves it.
            String csid = doc.get("csid");
            String rep = doc.get("rep");

            try
            {
                boolean supportsBranchFilter = false;
                Pair<RevisionCache, Context> cached = caches.get(rep);
                // On the first hit from a repository, its engine is acquired and the revision
                // cache and display context are built once; later hits from that repository reuse
                // them.
                if (cached == null)
                {
                    RepositoryHandle handle = repNames.get(rep);
                    RepositoryEngine engine = handle.acquireEngine();
                    RepositoryConfig repositoryConfig = handle.getCfg();
                    supportsBranchFilter = repositoryConfig.isSupportsBranchFilter();
                    RevisionCache cache = engine.getRevisionCache();
                    String defaultBranch = cache.getDefaultBranch();
                    Context c = new Context(new WaybackSpec(), cache.isCaseSensitive(), 5, path, handle.getName(), repositoryConfig.getRepositoryType(), defaultBranch);
                    cached = Pair.newInstance(cache, c);
                    caches.put(rep, cached);
                }
                supportsBranchFilter = repNames.get(rep).getCfg().isSupportsBranchFilter();
                ChangeSet cs = null;
                // A missing revision cache, or a changeset id the cache can't resolve, yields
                // null, so such an index hit is skipped.
                if (cached != null && cached.getFirst() != null)
                {
                    cs = cached.getFirst().getChangeSet(csid);
                }
                if (cs == null)
                {
                    return null;
                }
                else
                {
                    ChangeSetHolder item = new ChangeSetHolder(cs, cached.getSecond(), supportsBranchFilter, committerMappingManager);
                    // Comments are loaded for every returned holder, one lookup per changeset.
                    item.setComments(changesetCommentManager.getCommentsForChangeset(cs.getRepName(), cs.getId()));
                    return item;
                }
            } catch (RepositoryHandle.StateException e) {
                Logs.APP_LOG.debug("Bad repository state", e);
                return null;
            }
        }
        else
        {
            return null;
        }
    }
}

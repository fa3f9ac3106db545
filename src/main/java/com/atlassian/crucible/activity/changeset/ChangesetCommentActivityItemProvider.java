/*
 * Supplies changeset comment activity items from the METADATA part of the cross-repository Lucene
 * index. getMoreActivityItems builds a query either for one repository, branch and paths, or
 * across repositories with stopped or inaccessible ones excluded. findChangesetComments runs the
 * search, loads each hit's comment by its "cscommentid" field and passes it to a collector
 * callback. findLatestActivityForPeople reuses the same search with a collector that keeps each
 * user's newest comment.
 */
package com.atlassian.crucible.activity.changeset;

import com.atlassian.crucible.activity.review.CoalescingActivityItemProviderBase;
import com.atlassian.crucible.activity.review.CoalescingList;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.PeopleSearchResult;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.csindex.QueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ActivityProvider
@Component("changesetCommentActivityItemProvider")
public class ChangesetCommentActivityItemProvider extends CoalescingActivityItemProviderBase {
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final RepositoryManager repositoryManager;
    private final UserManager userManager;
    private final ChangesetCommentManager changesetCommentManager;

    @Autowired
    public ChangesetCommentActivityItemProvider(ChangesetCommentManager changesetCommentManager, CrossRepLuceneIndex crossRepLuceneIndex, RepositoryManager repositoryManager, UserManager userManager) {
        this.changesetCommentManager = changesetCommentManager;
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.repositoryManager = repositoryManager;
        this.userManager = userManager;
    }

    public boolean isApplicable(ActivityItemSearchParams params) {
        // Applies only when running as Crucible and the parameters ask for repository data.
        return AppConfig.isCrucible() && params.useFEData();
    }

    public boolean hasEarlierActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // Always reports that earlier activity may exist, without searching.
        return true;
    }

    public boolean hasLaterActivity(ActivityItem item, ActivityItemSearchParams params, Principal user, ActivitySearchMonitor activitySearchMonitor) {
        // Always reports that later activity may exist, without searching.
        return true;
    }

    protected CoalescingList getMoreActivityItems(ActivityItemSearchParams params, final Principal user, ActivitySearchMonitor activitySearchMonitor) throws Exception {
        Logs.APP_LOG.debug("getMoreActivityItems - " + params);
        final ChangesetCommentActivityItemList items = new ChangesetCommentActivityItemList();
        // If repository data is not wanted, the list is returned empty.
        if (params.useFEData()) {
            QueryBuilder queryBuilder;
            // A repository-constrained search is limited to that repository, its branch and any of
            // the given paths.
            if (params.isRepConstrained()) {
                queryBuilder = QueryBuilder
                        .newBuilder(params.getRepFilter())
                        .onBranch(params.getBranch())
                        .onAnyPath(params.getPaths());
            } else {
                RepositoryConstraints constraints = params.getCrossRepConstraints();
                // Missing constraints are replaced by an empty set so exclusions can be added
                // below.
                if ( constraints == null )
                {
                	constraints = new RepositoryConstraints();
                }

                 // The continue skips repositories that are running and accessible to the user;
                 // every other repository is excluded by name.
                 for (RepositoryHandle handle : repositoryManager.getHandles()) {
                    if (handle.isRunning() && userManager.hasPermissionToAccess(user, handle)) {
                        continue;
                    }
                    constraints.excludeRepository(handle.getName());
                }
                queryBuilder = QueryBuilder.newCrossRepoBuilder().withRepoConstraints(constraints);
            }
            // Both branches share the date range, the restriction to changeset comments and the
            // optional comment author filter.
            Query query = queryBuilder.inDateRange(params.getMinDate(), params.getMaxDate())
                    .changesetCommentsOnly()
                    .commentsByUser(params.getUserFilter())
                    .build();
            // At most maxItems hits are read, and hits whose comment cannot be loaded are dropped,
            // so the list may be shorter.
            findChangesetComments(query, null, params.getMaxItems(), new ChangesetCommentActivityItemCollector() {
                public void collect(ChangesetCommentActivityItem activityItem) {
                    items.add(activityItem);
                }
            });
        }
        return items;
    }
    /**
     * Builds one MUST_NOT clause on "rep" for each repository that is stopped or inaccessible to
     * the user; coord scoring is disabled. Clauses stop at BooleanQuery's maximum clause count.
     * For example, with a limit of 1024 and 1030 such repositories, only the first 1024 are
     * excluded and the error is logged.
     */
    private Query getRepositoryClause(Principal user) {
        BooleanQuery q = new BooleanQuery(true);
        int numClauses = 0;
        for (RepositoryHandle handle : repositoryManager.getHandles()) {
            if (handle.isRunning() && userManager.hasPermissionToAccess(user, handle)) {
                continue;
            }
            if (numClauses >= BooleanQuery.getMaxClauseCount()) {
                Logs.APP_LOG.error("Too many repositories in a changeset discussion search. Only first " + BooleanQuery.getMaxClauseCount() + " will be included.");
                break;
            }
            q.add(new TermQuery(new Term("rep", handle.getName())), BooleanClause.Occur.MUST_NOT);
            numClauses++;
        }
        return q;
    }

    /**
     * Convenience overload that searches without a filter.
     */
    private void findChangesetComments(Query q, int maxItems, ChangesetCommentActivityItemCollector collector) throws DbException {
        findChangesetComments(q, null, maxItems, collector);
    }

    private void findChangesetComments(final Query q, final Filter f, final int maxItems, final ChangesetCommentActivityItemCollector collector) throws DbException {
        Logs.APP_LOG.debug("Changeset comment query = " + q);
        // The search runs inside the callback while the connection supplies a searcher on the
        // METADATA index.
        crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Void>() {
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // Returns the top maxItems hits by relevance; no date sort is applied.
                TopDocs hits = indexSearcher.search(q, f, maxItems);
                for (ScoreDoc hit : hits.scoreDocs) {
                    // Each hit is mapped back to its comment through the stored "cscommentid"; a
                    // null result is skipped.
                    ChangesetComment comment = changesetCommentManager.getComment((indexSearcher.doc(hit.doc)).get("cscommentid"));
                    if (comment != null) {
                        collector.collect(new ChangesetCommentActivityItem(comment));
                    }
                }
                return null;
            }
        });
    }

    public PeopleSearchResult findLatestActivityForPeople(Principal currentUser, String rep, Path path, final Set<String> users, Set<String> committers, ActivitySearchMonitor activitySearchMonitor) {
        // Caps the hits read to 100 and also sizes the map.
        final int MAX_ITEMS = 100;
        final Map<String, ActivityItem> userMap = new HashMap<String, ActivityItem>(MAX_ITEMS);

        // The base query matches only comment documents.
        Query q = com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder.getCommentDocTypeQuery();

        // A named repository narrows the search to it; otherwise the exclusion clause is added
        // whenever some repository is stopped or not accessible to the user.
        if (StringUtils.isNotEmpty(rep)) {
            q = LuceneHelper.combineQueries(BooleanClause.Occur.MUST, q, new TermQuery(new Term("rep", rep)));
        } else {
            // Limit to the repositories that the user has access to; the MUST_NOT clauses go in
            // one by one, since a purely negative sub-query would match nothing.
            BooleanQuery bq = LuceneHelper.combineQueries(BooleanClause.Occur.MUST, q);
            // Relies on getRepositoryClause returning a BooleanQuery. When no repository is
            // excluded, only the required comment-type clause remains.
            for (BooleanClause clause : ((BooleanQuery) getRepositoryClause(currentUser)).getClauses()) {
                bq.add(clause);
            }
            q = bq;
        }

        try {
            findChangesetComments(q, MAX_ITEMS, new ChangesetCommentActivityItemCollector() {
                public void collect(ChangesetCommentActivityItem activityItem) {
                    // Hits are kept only for the requested users, or for all users when the set is
                    // null.
                    String userName = activityItem.getComment().getUser().getUsername();
                    if (users == null || users.contains(userName)) {
                        ActivityItem current = userMap.get(userName);
                        // Hits are not date ordered, so each one is compared with the stored item.
                        // A later comment replaces it, and an equal date keeps the first seen.
                        if (current == null || current.getDate().before(activityItem.getDate())) {
                            userMap.put(userName, activityItem);
                        }
                    }
                }
            });
        } catch (DbException e) {
            // On failure the error is logged and whatever was collected so far is still returned.
            Logs.APP_LOG.error("Error getting changeset comments", e);
        }
        // No committer lookup is done; the second map is always empty.
        return new PeopleSearchResult(userMap, Collections.emptyMap());
    }

    public int getQueryOrder() {
        // Returns 0, where the review comment provider returns 1.
        return 0;
    }

    /**
     * Callback that lets one search routine feed both the activity list and the per-user latest
     * map.
     */
    private interface ChangesetCommentActivityItemCollector {
        void collect(ChangesetCommentActivityItem activityItem);
    }
}

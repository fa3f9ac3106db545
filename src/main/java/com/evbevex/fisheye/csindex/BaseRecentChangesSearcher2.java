package com.evbevex.fisheye.csindex;

import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.SortedList;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * The base class for changeset searching that abstracts out the core functionality of changeset
 * recency search.
 */
public abstract class BaseRecentChangesSearcher2<T>
{
    private final LuceneConnection<CrossRepLuceneIndexes> conn;

    public BaseRecentChangesSearcher2(LuceneConnection<CrossRepLuceneIndexes> lc)
    {
        this.conn = lc;
    }

    /**
     * Performs a recency-based changeset search against a given repository.
     * Builds a map from the repository to its RecentChangesParams2 and calls findRecentChangeSets to do the
     * actual work.
     * N.B. the RecentChangesParams must only be for one repo, not a cross-repo search.
     */
    public List<T> findRecentChangeSets(String repname, RecentChangesParams2 recentChangesParams2) throws DbException
    {
        Map<String, RecentChangesParams2> repsToSearch = new HashMap<String, RecentChangesParams2>();
        repsToSearch.put(repname, recentChangesParams2);

        // This wrapper never requests BY_SCORE; TOWARDS_FUTURE is chosen when the params say so,
        // otherwise TOWARDS_PAST. The same params object supplies both the repo clause and the
        // date bounds.
        return findRecentChangeSets(repsToSearch, recentChangesParams2.computeEffectiveMinDate(), recentChangesParams2.computeEffectiveMaxDate(),
             recentChangesParams2.isTowardsFuture() ? SearchSortOrder.TOWARDS_FUTURE : SearchSortOrder.TOWARDS_PAST,
                recentChangesParams2.getMaxReturn(), recentChangesParams2.getChangesetIncludePredicate());
    }

    /**
     * Does a recency-based search on lucene for changesets.
     */
    public List<T> findRecentChangeSets(Map<String,RecentChangesParams2> repsToSearch,
                                         Date minDate,
                                         Date maxDate,
                                         SearchSortOrder searchSortOrder,
                                         int maxReturn,
                                         Predicate<ChangeSet> changesetIncludePredicate
                                         ) throws DbException
    {
        Query query = ChangesetQueryBuilder.getQuery(repsToSearch);

        // if we have a min or max date then add that to the query
        Query dateQuery = null;
        // The date clause is added only when at least one bound is set, and one of the two bounds
        // may still be null here.
        if (minDate != null || maxDate != null) {
            dateQuery = ChangesetQueryBuilder.newCrossRepoBuilder().inDateRange(minDate, maxDate).build();
            // MUST makes both the repository query and the date range required for a hit.
            query = LuceneHelper.combineQueries(BooleanClause.Occur.MUST, query, dateQuery);
        }

        // Both public entry points pass a null Filter, so restriction comes only from the query
        // and the predicate.
        return doSearch(query, null, searchSortOrder, maxReturn, changesetIncludePredicate);
    }

    public List<T> findChangesets(SearchSortOrder searchSortOrder, int maxReturn, Query q)
    {
        // With no predicate, at most maxReturn hits are fetched and the loop stops once maxReturn
        // results are collected.
        return doSearch(q, null, searchSortOrder, maxReturn, null);
    }

    private List<T> doSearch(final Query query, final Filter filter,
                              final SearchSortOrder searchSortOrder,
                              final int maxReturn,
                              @Nullable final Predicate<ChangeSet> changesetIncludePredicate)
    {
        Logs.APP_LOG.debug("Changeset query = " + query + ", dir = " + searchSortOrder);
        final List<T> changesets = new ArrayList<T>();
        conn.withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Void>()
        {
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException
            {
                // A predicate can reject any number of hits, so every document in the index may be
                // fetched to still reach maxReturn. Without a predicate, maxReturn hits are
                // enough.
                int max = changesetIncludePredicate == null ? maxReturn : indexSearcher.getIndexReader().maxDoc();

                Sort sort = searchSortOrder.getLuceneSort();
                // A null Lucene sort means hits come back in score order.
                TopDocs hits = sort == null ? indexSearcher.search(query, filter, max) :
                        indexSearcher.search(query, filter, max, sort);
                // keep score order as returned, otherwise sort by date in java
                List<T> results;
                if (searchSortOrder == SearchSortOrder.BY_SCORE) {
                    results = Lists.newArrayListWithExpectedSize(hits.scoreDocs.length);
                } else {
                    // Date orders are re-sorted by the subclass comparator as results are added,
                    // so list order does not depend on Lucene hit order.
                    results = new SortedList<T>(getComparator(searchSortOrder == SearchSortOrder.TOWARDS_FUTURE));
                }
                boolean keepGoing = true;
                Long last = null;
                for (int i = 0; i < hits.scoreDocs.length && keepGoing; i++) {
                    ChangesetDocInfo doc = ChangesetDocInfo.fromSearchHitRepCsidOnly(indexSearcher, hits.scoreDocs[i]);
                    RevisionCache cache = getCache(doc.getRepository());

                    // Hits from repositories without a cache are skipped and do not count toward
                    // maxReturn.
                    if (cache == null) {
                        // skip hits from repositories without a cache
                        continue;    
                    }
                    ChangeSet cs = cache.getChangeSet(doc.getChangesetId());
                    // A changeset missing from the cache, or rejected by the predicate, is skipped
                    // and does not count toward maxReturn.
                    if (cs != null && (changesetIncludePredicate == null || changesetIncludePredicate.apply(cs))) {

                        T result = transformResult(cs);
                        // A null from transformResult adds nothing, but the size check below still
                        // runs for this changeset.
                        if (result != null) {
                            results.add(result);
                        }
                        if (results.size() >= maxReturn) {
                            if (searchSortOrder != SearchSortOrder.BY_SCORE && changesetIncludePredicate != null) {
                                // The cast holds because every order other than BY_SCORE builds a
                                // SortedList. last is read once, when the limit is first reached,
                                // and is reused for later hits.
                                if (last == null) last = getDateOfLastItem((SortedList<T>) results);
                                // Past the limit, reading continues while hits share the boundary
                                // date, so ties can be ordered by the comparator. The surplus is
                                // trimmed after the loop.
                                keepGoing = last == cs.getDate();
                            } else {
                                keepGoing = false;
                            }
                        }
                    }
                }
                // hack in case we are one changeset too large because of above last/keepGoing nonsense.
                if (results.size() > maxReturn) {
                    // This keeps the first maxReturn entries in list order. For example, with
                    // maxReturn 10 and 12 collected, indices 10 and 11 are dropped.
                    results.subList(maxReturn, results.size()).clear();
                }

                // The callback returns Void, so results are handed out through the captured final
                // list.
                changesets.addAll(results);
                return null;
            }
        });
        return changesets;
    }

    /** Returns a comparator to be used in building the SortedList. */
    protected abstract Comparator<T> getComparator(boolean towardsFuture);

    /** Transforms a ChangeSet into the result type if it matches the search parameters. */
    protected abstract T transformResult(ChangeSet changeSet) throws DbException;

    /**
     * Retrieve the date of the last element in the list, as needed to apply a secondary sort
     * to ordering in ambiguous cases - so effectively this is only called for the last ('oldest') item in list.
     */
    protected abstract Long getDateOfLastItem(SortedList<T> changesets);

    /** Given a repository name, return the RevisionCache for that repository. */
    protected abstract RevisionCache getCache(String repName);
}

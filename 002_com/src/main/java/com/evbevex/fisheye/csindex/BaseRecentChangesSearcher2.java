/*
 * Searches the cross-repository changeset Lucene index for recent changesets and turns each hit
 * into a result type chosen by a subclass. Every public finder builds a query from repository and
 * date constraints and hands it to doSearch. doSearch sorts hits by date in the requested
 * direction, loads each changeset through the subclass's per-repository cache, filters it with an
 * include predicate, converts it with transformResult, and collects it under the subclass's
 * comparator. Subclasses supply the comparator, the conversion, the cache lookup and the date of
 * the last kept item, which together decide where the cutoff falls.
 */
package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.SortedList;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.SetBasedFieldSelector;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopFieldDocs;

public abstract class BaseRecentChangesSearcher2<T> {

    /**
     * Lends an IndexSearcher over the CHANGESET index for the duration of each search.
     */
    private final LuceneConnection<CrossRepLuceneIndexes> conn;


    public BaseRecentChangesSearcher2(LuceneConnection<CrossRepLuceneIndexes> conn) {
        this.conn = conn;
    }

    /**
     * Wraps one repository and its params in a one-entry map, then takes date bounds, direction,
     * limit and predicate from those same params.
     */
    public List<T> findRecentChangeSets(String repname, RecentChangesParams2 params) throws DbException {
        Map<String, RecentChangesParams2> map = new HashMap<String, RecentChangesParams2>();
        map.put(repname, params);
        return findRecentChangeSets(map, params.computeEffectiveMinDate(), params.computeEffectiveMaxDate(), params.isTowardsFuture(), params.getMaxReturn(), params.getChangesetIncludePredicate());
    }

    /**
     * The date-range clause is ANDed on only when at least one bound is set; with both null the
     * repository query is searched as is. Unlike the three finders below, this path adds no
     * changesetsOnly() clause itself.
     */
    public List<T> findRecentChangeSets(Map<String, RecentChangesParams2> repsToSearch, Date minDate,
                                        Date maxDate, boolean towardsFuture, int maxReturn, final Predicate<ChangeSet> includePredicate) throws DbException {
        Query query = QueryBuilder.getQuery(repsToSearch);

        // add in required terms
        if (minDate != null || maxDate != null) {
            query = LuceneHelper.combineQueries(BooleanClause.Occur.MUST,
                    query,
                    QueryBuilder.newCrossRepoBuilder()
                            .inDateRange(minDate, maxDate)
                            .build());
        }

        return doSearch(query, null, towardsFuture, maxReturn, includePredicate);
    }

    public List<T> findRecentChangeSetsAllReps(Date minDate,
                                               Date maxDate, boolean towardsFuture, int maxReturn) throws DbException {

        // delegate the hard work to a more general method
        Query query = QueryBuilder.newCrossRepoBuilder()
                .inDateRange(minDate, maxDate).changesetsOnly().build();
        // Passing Predicates.alwaysTrue() lets doSearch fetch only maxReturn hits instead of the
        // whole index.
        return doSearch(query, null, towardsFuture, maxReturn, Predicates.<ChangeSet>alwaysTrue());
    }

    public List<T> findRecentChangeSetsIncludingReps(Set<String> includedReps,
                                                     Date minDate, Date maxDate, boolean towardsFuture, int maxReturn, Predicate<ChangeSet> includePredicate) throws DbException {

        // delegate the hard work to a more general method
        Query query = QueryBuilder.newCrossRepoBuilder().fromTheseRepos(includedReps)
                .inDateRange(minDate, maxDate).changesetsOnly().build();
        return doSearch(query, null, towardsFuture, maxReturn, includePredicate);
    }

    public List<T> findRecentChangeSetsExcludingReps(Set<String> excludedReps,
                                                     Date minDate, Date maxDate, boolean towardsFuture, int maxReturn, Predicate<ChangeSet> includePredicate) throws DbException {

        // delegate the hard work to a more general method
        Query query = QueryBuilder.newCrossRepoBuilder().notFromTheseRepos(excludedReps)
                .inDateRange(minDate, maxDate).changesetsOnly().build();
        return doSearch(query, null, towardsFuture, maxReturn, includePredicate);
    }

    /**
     * Compared by reference in doSearch: a predicate that is this instance rejects nothing, so the
     * hit count can be capped at maxReturn.
     */
    private static Predicate<ChangeSet> ALWAYS_TRUE = Predicates.alwaysTrue();

    private List<T> doSearch(final Query query,
                             final Filter filter,
                             final boolean towardsFuture,
                             final int maxReturn,
                             final Predicate<ChangeSet> includePredicate) {
        Logs.APP_LOG.debug("Changeset query = " + query + ", dir = " + towardsFuture);

        final Sort sort = ChangesetIndexer.getSort(towardsFuture);
        final List<T> changesets = new ArrayList<T>();
        conn.withIndexSearcher(CrossRepLuceneIndexes.CHANGESET, new LuceneConnection.IndexSearcherAction<Void>() {
            @Override
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // A real predicate may drop hits after loading, so up to maxDoc() hits are fetched
                // to still reach maxReturn accepted ones. The filter argument is null from every
                // caller here.
                TopFieldDocs docs = indexSearcher.search(query, filter,
                        includePredicate == ALWAYS_TRUE ? maxReturn : indexSearcher.getIndexReader().maxDoc(), sort);

                SortedList<T> results = new SortedList<T>(getComparator(towardsFuture));
                boolean keepGoing = true;
                Long last = null;
                // Only the changeset id and repository name are read from each stored document;
                // the full ChangeSet comes from the cache.
                Set<String> fieldsToLoad = new HashSet<String>(2);
                fieldsToLoad.add(ChangesetDocBuilder.CSID);
                fieldsToLoad.add(ChangesetDocBuilder.REP);
                FieldSelector selector = new SetBasedFieldSelector(fieldsToLoad, Collections.<String>emptySet());
                for (int i = 0; i < docs.scoreDocs.length && keepGoing; i++) {
                    Document doc = indexSearcher.getIndexReader().document(docs.scoreDocs[i].doc, selector);
                    String csid = doc.get(ChangesetDocBuilder.CSID);
                    String rep = doc.get(ChangesetDocBuilder.REP);
                    // A repository without a cache, or a csid the cache cannot resolve, is skipped
                    // silently.
                    RevisionCache cache = getCache(rep);
                    if (cache != null) {
                        ChangeSet cs = cache.getChangeSet(csid);
                        if (cs != null && includePredicate.apply(cs)) {
                            T transformedResult = transformResult(cs);
                            if (transformedResult != null) {
                                results.add(transformedResult);
                            }
                            // Once maxReturn items are held, scanning continues only while hits
                            // share the date of the last kept item, so ties at the cutoff compete
                            // under the comparator; last is read once. Example: maxReturn 2, hit
                            // dates 30, 20, 20, 10, last = 20: the third hit keeps going, the
                            // fourth is added and stops the loop, and the trim below cuts back to
                            // 2.
                            if (results.size() >= maxReturn) {
                                if (last == null) last = getDateOfLastItem(results);
                                keepGoing = last == cs.getDate();
                            }
                        }
                    }
                }
                // Drops everything sorted past position maxReturn, including the tie-breaking
                // extras.
                if (results.size() > maxReturn) {
                    results.remove(maxReturn, results.size());
                }
                changesets.addAll(results);
                return null;
            }
        });
        return changesets;
    }

    protected abstract Comparator<T> getComparator(boolean towardsFuture);

    /**
     * Returning null leaves the changeset out of the results, though the cutoff check above still
     * runs for it.
     */
    protected abstract T transformResult(ChangeSet changeSet) throws DbException;

    /**
     * Its value is compared with each later changeset's getDate() to decide whether scanning goes
     * on.
     */
    protected abstract Long getDateOfLastItem(SortedList<T> results);

    /**
     * Returning null makes doSearch skip every hit from that repository.
     */
    protected abstract RevisionCache getCache(String repName);
}

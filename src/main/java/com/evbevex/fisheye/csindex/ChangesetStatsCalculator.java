/*
 * Computes commit statistics from a cross-repository Lucene metadata index, narrowed by an
 * optional base query that the constructors build. Most instance methods open an index searcher
 * through the connection. They then either walk every term of one date field (visitTerm) or loop
 * over given keys. For each term, countTermHits counts the documents that match both the base
 * query and that term, and passes the count to a CountVisitor that adds it to a SumMap or an
 * ActivityCalendar. The static calculateMostActiveCommitters works differently: it loads
 * changesets through RecentChangesSearcher2, groups them by committer or mapped user into
 * VolumeData, and sorts them.
 */
package com.evbevex.fisheye.csindex;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.SumMap;
import com.google.common.collect.Multimap;
import com.sun.istack.NotNull;
import com.sun.istack.Nullable;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ChangesetStatsCalculator {

    /**
     * Callback that receives each term together with the number of documents matching both that
     * term and the base query.
     */
    public interface CountVisitor {
        void visit(Term t, int hits);
    }

    private static final String[] DAYS = new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Two-digit hour keys "00" to "23", filled by the static block below; they seed the hour map
     * so that all 24 hours appear in order, even hours with no hits.
     */
    private static final String[] HOURS = new String[24];

    static
    {
        for (int i = 0; i < HOURS.length; i++) {
            String key = String.valueOf(i);
            // Pads single digits, so 7 becomes "07", which is the same form computeShiftedHour
            // produces with its %02d format.
            if (key.length() == 1) {
                key = "0" + key;
            }
            HOURS[i] = key;
        }
    }


    /**
     * Base filter ANDed into every per-term count; when it is null, countTermHits counts documents
     * by the term alone.
     */
    private final Query query;

    public ChangesetStatsCalculator(final Query query) {
        this.query = query;
    }

    public ChangesetStatsCalculator(final String rep, final String branch, final List<String> committer, final Path path) {
        this.query = ChangesetQueryBuilder.getQuery(rep, branch, committer, path);
    }

    public ChangesetStatsCalculator(final String rep, final String branch, final String committer, final Path path) {
        // A null committer is passed on as null rather than as a list holding null.
        this.query = ChangesetQueryBuilder.getQuery(rep, branch, committer == null ? null : Collections.singletonList(committer), path);
    }

    /**
     * @param params param object that acts as a filter on the objects that have to be counted by this calculator
     */
    public ChangesetStatsCalculator(ActivityItemSearchParams params)
    {
        this.query = ChangesetQueryBuilder.getQuery(params);
    }

    public ChangesetStatsCalculator(Multimap<String, String> committers) {
        this.query = ChangesetQueryBuilder.queryCommittersInRepositories(committers);
    }

    /**
     * Wraps the IOException in a DbException, so callers handle only DbException.
     */
    private int countHits(Query q, IndexSearcher s) throws DbException {
        try {
            return LuceneHelper.countMatchingDocuments(s, q);
        } catch (IOException e) {
            throw new DbException("Error searching lucene index", e);
        }
    }

    /**
     * Calculate the most active committers. The result list will be sorted when the method returns.
     *
     * @param engine   the repository engine to compute the information for
     * @param lpath    the subpath to compute the information for or <code>null</code> when the whole repository is to be used
     * @param tz       the timezone to use to compute the data
     * @param numDays  number of days to search back. Use 0 for no condition on this value
     * @param max      maximum number of results to return
     * @return the list of volume data, sorted by descending number of commits and then by name
     */
    public static List<VolumeData> calculateMostActiveCommitters(RepositoryEngine engine, Path lpath, final TimeZone tz, final int numDays, final int max) throws DbException
    {
        final RecentChangesParams2 params = new RecentChangesParams2();
        params.setBasePath(lpath);
        // Counts cover at most the 2000 changesets that the searcher returns.
        params.setMaxReturn(2000);

        if (numDays != 0)
        {
            final Calendar cal = Calendar.getInstance(tz);
            // Math.abs makes negative values look back as well: numDays 30 and -30 both set the
            // minimum date to 30 days before now in tz.
            cal.add(Calendar.DAY_OF_YEAR, -Math.abs(numDays));
            params.setMinDate(cal.getTime().getTime());
        }

        final RecentChangesSearcher2 searcher = new RecentChangesSearcher2(engine);
        final List<ChangeSet> changesets = searcher.findRecentChangeSets(params);

        // map each changeset to its committer
        final Iterator<ChangeSet> it = changesets.iterator();
        final Map<String, VolumeData> committerVolumeMap = new HashMap<String, VolumeData>();
        final CommitterUserMappingManager committerUserMappingManager = SpringContext.getComponent("committerUserMappingManager");

        String repname = engine.getName();

        while (it.hasNext()) {
            ChangeSet cs = it.next();
            // Each processed changeset is removed from the returned list, so the list is empty
            // once the loop ends.
            it.remove();

            // get the committer data
            String author = cs.getAuthor();
            // Unmapped authors are keyed by author name and mapped ones by username, so several
            // committer names mapped to one user merge into one entry. When a mapped author's name
            // differs from the username, this lookup misses for every changeset, and the mapping
            // manager is asked again before the username entry is found.
            VolumeData committerVolume = committerVolumeMap.get(author);

            if (committerVolume == null) {

                // maybe the committer is a mapped user
                User user = committerUserMappingManager.getUserForCommitter(repname, author);
                if (user == null) {
                    committerVolume = new VolumeData(null, author, 0);
                    committerVolumeMap.put(author, committerVolume);
                } else {
                    committerVolume = committerVolumeMap.get(user.getUsername());
                    if (committerVolume == null) {
                        committerVolume = new VolumeData(user, user.getUsername(), 0);
                        committerVolumeMap.put(user.getUsername(), committerVolume);
                    }
                }
            }

            committerVolume.incrementNumCommits();
        }

        // order by the changeset volume
        final SortedSet<VolumeData> sortedVolume = new TreeSet<VolumeData>(committerVolumeMap.values());
        final int numResults = Math.min(sortedVolume.size(), max);
        final List<VolumeData> result = new ArrayList<VolumeData>(numResults);
        for (final VolumeData item : sortedVolume) {
            result.add(item);

            // Stops once numResults items are taken: with 5 committers and max 3, the 3 busiest
            // are returned.
            if (result.size() == numResults) {
                break;
            }
        }

        return result;
    }

    /**
     * @param connection cross repository lucene connection
     * @param committers list of committers to return the commit count for
     * @return A mapping of committer to the number of matching commits
     * @throws DbException if there is an error during the lucene search
     */
    public Object2IntMap<String> getCommitCount(LuceneConnection<CrossRepLuceneIndexes> connection, final Collection<String> committers) throws DbException {
        final SumMap<String> sumMap = SumMap.getInstance();

        connection.withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Void>() {
            @Override
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                for (String committer : committers)
                {
                    // The author term is lowercased with Locale.US, so result keys are the
                    // lowercased term text: "Alice" is counted under "alice". Committers that
                    // differ only in case add into one key.
                    final Term t = new Term("author", committer.toLowerCase(Locale.US));
                    countTermHits(indexSearcher, t, new CountVisitor() {
                        @Override
                        public void visit(final Term t, final int hits) {
                            sumMap.addValue(t.text(), hits);
                        }
                    });
                }
                return null;
            }
        });

        return sumMap.getMap();
    }

    /**
     * Enumerates the terms of field, starting from (field, ""), the smallest term of that field.
     * It stops when the enumeration runs out or moves past the field, and counts each term through
     * countTermHits.
     */
    private void visitTerm(final String field, LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final CountVisitor v) throws DbException {
        luceneConnection.withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Void>() {
            @Override
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // terms(Term) positions the enumeration at the first term not below the given one;
                // term() returns null when no such term exists.
                TermEnum te = indexSearcher.getIndexReader().terms(new Term(field, ""));
                try {
                    while (true) {
                        Term t = te.term();
                        if (t == null || !t.field().equals(field)) {
                            break;
                        }
                        countTermHits(indexSearcher, t, v);
                        if (!te.next())
                            break;
                    }
                } finally {
                    // Closed in finally so the enumeration is released even when a count throws a
                    // DbException.
                    te.close();
                }
                return null;
            }
        });
    }

    private void countTermHits(IndexSearcher s, Term t, CountVisitor v) throws DbException {
        // Scoring is irrelevant because only hit counts are used; the base query and the term must
        // both match.
        BooleanQuery  bq = new BooleanQuery(true);
        if (query != null) {
            bq.add(query, BooleanClause.Occur.MUST);
        }
        bq.add(new TermQuery(t), BooleanClause.Occur.MUST);
        v.visit(t, countHits(bq, s));
    }


    public long count(LuceneConnection<CrossRepLuceneIndexes> luceneConnection) throws DbException {
        final AtomicLong count = new AtomicLong(0);
        luceneConnection.withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Void>() {
            @Override
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                count.addAndGet(countHits(query, indexSearcher));
                return null;
            }
        });
        return count.get();
    }

    /**
     * Adds one entry per dYearMonth term with at least one matching document; months with zero
     * hits are skipped.
     */
    public ActivityCalendar activityCalendar(final LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final ActivityCalendar result) throws DbException {
        visitTerm("dYearMonth", luceneConnection, new CountVisitor() {
            @Override
            public void visit(final Term t, final int hits) {
                if (hits > 0) {
                    result.addResult(t.text(), hits);
                }
            }
        });

        return result;
    }


    /**
     * Fills terms with the hit count of every term of field and returns the map backing the
     * SumMap.
     */
    private Object2IntMap<String> getTermSet(String field, LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final SumMap<String> terms) throws DbException {
        visitTerm(field, luceneConnection, new CountVisitor() {
            @Override
            public void visit(final Term t, final int hits) {
                terms.addValue(t.text(), hits);
            }
        });
        return terms.getMap();
    }
    
    /**
     * Counts dHourOfDay terms, filing each one under its hour shifted by offset before summing
     * into terms.
     */
    private Object2IntMap<String> getTermSetForTimeZone(final LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final SumMap<String> terms, final double offset) throws DbException {

        visitTerm("dHourOfDay", luceneConnection, new CountVisitor() {
            @Override
            public void visit(final Term t, final int hits) {
                terms.addValue(computeShiftedHour(t.text(), offset), hits);
            }
        });
        
        return terms.getMap();
    }

    /**
     * Rounds offset to whole hours and wraps the result into 0 to 23. For example, "23" with 2.4
     * gives 25, then (25+24)%24 = 1, "01"; "01" with -3 gives -2, then 22, "22". The wrap holds
     * for rounded offsets of -24 or more. An offset of exactly 0 returns the term text unchanged.
     */
    private String computeShiftedHour(final String column, final double offset)
    {
        String offsetColumn = column;
        if (offset != 0d) {
            int intColumn =  Integer.parseInt(column);
            int roffset = (int)Math.round(offset);

            intColumn += roffset;
            intColumn = (intColumn + 24) % 24;
            offsetColumn = String.format("%1$02d", intColumn);
        }

        return offsetColumn;
    }

    public Object2IntMap<String> activityByDay(LuceneConnection<CrossRepLuceneIndexes> luceneConnection) throws DbException {

        // The backing map keeps insertion order, so the seeded days come out Sun to Sat and days
        // without commits still show 0.
        final SumMap<String> map = new SumMap<String>(new Object2IntLinkedOpenHashMap<String>());

        for (String key : DAYS) {
             map.put(key, 0);
        }

        return getTermSet("dDayOfWeek", luceneConnection, map);
    }

    public Object2IntMap<String> activityByHour(LuceneConnection<CrossRepLuceneIndexes> luceneConnection) throws DbException {
        // Offset 0 leaves hour keys exactly as the index stores them.
        return getActivityByHour(luceneConnection, 0d);
    }

    public Object2IntMap<String> activityByHour(LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final double offset) throws DbException {
        return getActivityByHour(luceneConnection, offset);
    }

    private Object2IntMap<String> getActivityByHour(LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final double offset) throws DbException {

        // Seeding all 24 hours in order gives a complete, ordered result, even for hours with no
        // commits.
        final SumMap<String> map = new SumMap<String>(new Object2IntLinkedOpenHashMap<String>());

        for (String key : HOURS) {
             map.put(key, 0);
        }

        return getTermSetForTimeZone(luceneConnection, map, offset);
    }

    /**
     * Counts only the dYearWeek keys already in map, so the caller must seed map with the weeks
     * wanted; each count is added to the existing value for that key.
     */
    public Object2IntMap<String> getCommitVolumeForPastYearByWeek(LuceneConnection<CrossRepLuceneIndexes> connection, final SumMap<String> map) throws DbException {
        final Calendar cal = Calendar.getInstance();
        connection.withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Void>() {
            @Override
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                for (String key : map.keySet()) {
                   countTermHits(indexSearcher, new Term("dYearWeek", key ), new CountVisitor() {
                       @Override
                       public void visit(final Term t, final int hits) {
                           map.addValue(t.text(), hits);
                       }
                   });
                    cal.add(Calendar.WEEK_OF_YEAR, -1);
                }

                return null;
            }
        });

        return map.getMap();
    }

    //--------------------------------------------------------------------------------------------
    public static class VolumeData implements Comparable<VolumeData> {

        /**
         * Committer name for unmapped authors or username for mapped ones; user is null only in
         * the unmapped case.
         */
        @NotNull
        private final String name;
        @Nullable
        private final User   user;
        private int          numCommits;

        private VolumeData(final User user, final String name, final int i) {
            this.name = name;
            this.user = user;
            this.numCommits = i;
        }

        public String getName() {
            return this.name;
        }

        public int getNumCommits() {
            return this.numCommits;
        }

        public User getUser() {
            return this.user;
        }

        /**
         * Increments the number of commits by 1
         * It is the responsibility of the caller to make sure the the committers are resolved to users correctly.
         */
        void incrementNumCommits() {
            this.numCommits++;
        }

        /**
         * Orders by descending commit count, then ascending name: (alice,5), (bob,7), (carl,5)
         * sort as bob, alice, carl.
         */
        public int compareTo(final VolumeData o) {

            int compare = o.numCommits - this.numCommits;
            if (compare == 0){
                compare = this.name.compareTo(o.name);
            }

            return compare;
        }
    }

    /**
     * True when at least one changeset document in repository rep has this committer.
     */
    public static boolean committerExists(LuceneConnection<CrossRepLuceneIndexes> connection, final String rep, final String committer) throws DbException {
        return connection.withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Boolean>() {
            @Override
            public Boolean perform(IndexSearcher searcher) throws IOException, DbException {
                return LuceneHelper.existsMatchingDocuments(searcher,
                        ChangesetQueryBuilder.newBuilder(rep).withCommitter(committer).changesetsOnly().build());
            }
        });
    }

}

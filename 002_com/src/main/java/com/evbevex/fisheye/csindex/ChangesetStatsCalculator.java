/*
 * Computes changeset statistics from the cross-repository Lucene changeset index, with every
 * per-term count restricted by a base query fixed at construction. All but the first constructor
 * build that query through QueryBuilder from repositories, branches, committers, paths or activity
 * parameters. Counting flows through countTermHits, which ANDs the base query with one term query
 * and passes the hit count to a CountVisitor. visitTerm walks every term of one field and feeds
 * each term to countTermHits, and the public methods fold those counts into a SumMap or
 * ActivityCalendar. calculateMostActiveCommitters works apart from the index: it ranks committers
 * over recent changesets, merging committer names that map to the same user.
 */
package com.evbevex.fisheye.csindex;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.lucene.TermVisitor;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.SumMap;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class ChangesetStatsCalculator {

    /**
     * Seeds activityByDay's map in this order, so output keys run Sun to Sat and a day with no
     * matching term keeps a zero count.
     */
    private static final String[] DAYS = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] HOURS = new String[24];

    static {
        // Pads each hour to two digits, e.g. 7 becomes "07", the same form computeShiftedHour
        // writes with %02d, so shifted and unshifted hours share keys.
        for (int i = 0; i < HOURS.length; i++) {
            String key = String.valueOf(i);
            if (key.length() == 1) {
                key = "0" + key;
            }
            HOURS[i] = key;
        }
    }

    /**
     * May be null when passed to the Query constructor; countTermHits then counts on the term
     * alone.
     */
    private final Query query;

    public ChangesetStatsCalculator(Query query) {
        this.query = query;
    }

    public ChangesetStatsCalculator(String rep, String branch, List<String> committers, Path path) {
        query = QueryBuilder.getQuery(rep, branch, committers, path);
    }

    public ChangesetStatsCalculator(String rep, String branch, String committer, Path path) {
        query = QueryBuilder.getQuery(rep, branch, committer == null ? null : Collections.singletonList(committer), path);
    }

    public ChangesetStatsCalculator(ActivityItemSearchParams params) {
        query = QueryBuilder.getQuery(params);
    }

    public ChangesetStatsCalculator(MultiMap<String, String> committers, Set<String> reps) {
        query = QueryBuilder.getQuery(committers, reps);
    }

    /**
     * Any IOException from the search is rethrown as DbException, and no filter is applied.
     */
    private int countHits(Query q, IndexSearcher s) throws DbException {
        try {
            return LuceneHelper.countMatchingDocuments(s, q, null);
        } catch (IOException e) {
            throw new DbException("Error searching lucene index", e);
        }
    }

    /**
     * Reads at most 2000 recent changesets under lpath and counts them per committer, returning up
     * to maxCommitters entries, busiest first.
     */
    public static List<VolumeData> calculateMostActiveCommitters(ServletRequest request, RepositoryEngine engine, Path lpath,
                                      TimeZone tz, String pRepname, int numDays, int maxCommitters) throws DbException {
        final RecentChangesParams2 params = new RecentChangesParams2();
        params.setBasePath(lpath);
        params.setMaxReturn(2000);

        // Zero means no date limit; the sign is ignored, so 30 and -30 both set the minimum date
        // 30 days before now in tz.
        if (numDays != 0) {
            final Calendar cal = Calendar.getInstance(tz);
            cal.add(Calendar.DAY_OF_YEAR, -Math.abs(numDays));
            params.setMinDate(cal.getTime().getTime());
        }

        RecentChangesSearcher2 searcher = new RecentChangesSearcher2(engine);
        List<ChangeSet> changesets = searcher.findRecentChangeSets(params);

        Iterator<ChangeSet> it = changesets.iterator();
        Map<String, VolumeData> committerVolumeMap = new HashMap<String, VolumeData>();

        CommitterUserMappingManager committerUserMappingManager = (CommitterUserMappingManager) SpringContext.getComponent("committerUserMappingManager");
        String repname = engine.getName();

        while (it.hasNext()) {
            ChangeSet cs = it.next();
            // Removing each changeset as it is read leaves the searcher's list empty once the loop
            // ends.
            it.remove();

            String author = cs.getAuthor();
            // Keys are raw author names for unmapped committers and usernames for mapped ones. A
            // mapped author is never stored under its own name, so the mapping lookup runs again
            // for each of that author's changesets.
            VolumeData committerVolume = committerVolumeMap.get(author);

            if (committerVolume == null) {
                // first check for a committer-to-user mapping
                User user = committerUserMappingManager.getUserForCommitter(repname, author);
                if (user == null) {
                    committerVolume = new VolumeData(null, author, 0);
                    committerVolumeMap.put(author, committerVolume);
                } else {
                    // check if this user was already mapped to a different committer name
                    committerVolume = committerVolumeMap.get(user.getUsername());
                    if (committerVolume == null) {
                        committerVolume = new VolumeData(user, user.getUsername(), 0);
                        committerVolumeMap.put(user.getUsername(), committerVolume);
                    }
                }
            }

            committerVolume.incrementNumCommits();
        }

        // All counts are final before this point, which matters because the TreeSet orders entries
        // by their mutable numCommits. Entry names are the distinct map keys, so no two entries
        // compare equal and none is dropped.
        final SortedSet<VolumeData> sortedVolume = new TreeSet<VolumeData>(committerVolumeMap.values());
        // E.g. five committers with maxCommitters 3 gives numResults 3, so the loop stops after
        // the three busiest.
        final int numResults = Math.min(sortedVolume.size(), maxCommitters);
        final List<VolumeData> result = new ArrayList<VolumeData>(numResults);

        for (VolumeData item : sortedVolume) {
            result.add(item);
            if (result.size() == numResults) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns, for each committer, the number of changesets matching the base query with that
     * exact author term, keyed by the term text. A committer listed twice adds its count twice.
     */
    public Object2IntMap<String> getCommitCount(LuceneConnection<CrossRepLuceneIndexes> connection,
                                                final Collection<String> committers) throws DbException {
        final SumMap<String> sumMap = SumMap.getInstance();

        // All counts run against the one searcher lent by withIndexSearcher for this action.
        connection.withIndexSearcher(CrossRepLuceneIndexes.CHANGESET, new LuceneConnection.IndexSearcherAction<Void>() {
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                for (String committer : committers) {
                    Term t = new Term("author", committer);
                    countTermHits(indexSearcher, t, new CountVisitor() {
                        public void visit(Term t, int hits) {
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
     * Applies the visitor to every term of the given field, in index term order, within one
     * searcher.
     */
    private void visitTerm(final String field, LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final CountVisitor v) throws DbException {
        luceneConnection.withIndexSearcher(CrossRepLuceneIndexes.CHANGESET, new LuceneConnection.IndexSearcherAction<Void>() {
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // Seeks to the first term at or after the field with empty text. The enum is
                // already positioned there, which is why the loop reads te.term() before calling
                // next().
                TermEnum te = indexSearcher.getIndexReader().terms(new Term(field, ""));
                try {
                    do {
                        Term t = te.term();
                        // Terms are sorted by field, so the first null or foreign-field term marks
                        // the end of this field's terms.
                        if (t == null || !t.field().equals(field)) {
                            break;
                        }
                        countTermHits(indexSearcher, t, v);
                    } while (te.next());
                } finally {
                    // Closed in finally so the enum is released even when a count throws.
                    te.close();
                }
                return null;
            }
        });
    }

    /**
     * Both clauses are MUST, so hits are changesets that match the base query and carry term t.
     * Coord is disabled because only the count is used, not the scores.
     */
    private void countTermHits(IndexSearcher s, Term t, CountVisitor v) throws DbException {
        BooleanQuery bq = new BooleanQuery(true);
        if (query != null) {
            bq.add(query, BooleanClause.Occur.MUST);
        }
        bq.add(new TermQuery(t), BooleanClause.Occur.MUST);
        v.visit(t, countHits(bq, s));
    }


    public long count(LuceneConnection<CrossRepLuceneIndexes> luceneConnection) throws DbException {
        // AtomicLong serves as a mutable holder that the anonymous action can update, since a
        // captured local must be final.
        final AtomicLong count = new AtomicLong(0);
        luceneConnection.withIndexSearcher(CrossRepLuceneIndexes.CHANGESET, new LuceneConnection.IndexSearcherAction<Void>() {
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                count.addAndGet(countHits(query, indexSearcher));
                return null;
            }
        });
        return count.get();
    }

    /**
     * Adds one result per dYearMonth term with at least one match under the base query, then
     * records the elapsed milliseconds of the scan on the calendar.
     */
    public ActivityCalendar activityCalendar(LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final ActivityCalendar result) throws DbException {
        final long t0 = System.currentTimeMillis();
        visitTerm("dYearMonth", luceneConnection, new CountVisitor() {
            public void visit(Term t, int hits) {
                if (hits > 0) {
                    result.addResult(t.text(), hits);
                }
            }
        });
        final long t1 = System.currentTimeMillis();
        result.setTime(t1 - t0);
        return result;
    }

    private Object2IntMap<String> getTermSet(String field, LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final SumMap<String> terms) throws DbException {
        visitTerm(field, luceneConnection, new CountVisitor() {
            public void visit(Term t, int hits) {
                terms.addValue(t.text(), hits);
            }
        });
        return terms.getMap();
    }

    /**
     * Like getTermSet over dHourOfDay, except that each hour term is shifted by offset before it
     * is added, so several source hours never collide unless the shift wraps.
     */
    private Object2IntMap<String> getTermSetForTimeZone(LuceneConnection<CrossRepLuceneIndexes> luceneConnection, final SumMap<String> terms, final double offset) throws DbException {
        visitTerm("dHourOfDay", luceneConnection, new CountVisitor() {
            public void visit(Term t, int hits) {
                terms.addValue(computeShiftedHour(t.text(), offset), hits);
            }
        });
        return terms.getMap();
    }


    /**
     * Offset is in hours and is rounded, and the result wraps past midnight. E.g. "23" with 2.5:
     * round gives 3, 26 becomes (26+24)%24 = 2, "02". "01" with -5: -4 becomes 20, "20". A zero
     * offset returns the text unchanged.
     */
    private String computeShiftedHour(String column, double offset) {
        String offsetColumn = column;
        if (offset != 0) {
            int intColumn = Integer.parseInt(column);
            intColumn += Math.round(offset);
            intColumn = (intColumn + 24) % 24;
            offsetColumn = String.format("%1$02d", intColumn);
        }
        return offsetColumn;
    }

    public Object2IntMap<String> activityByDay(LuceneConnection<CrossRepLuceneIndexes> luceneConnection) throws DbException {
        // The linked map keeps the seeded insertion order in the returned map.
        SumMap<String> map = new SumMap<String>(new Object2IntLinkedOpenHashMap<String>());
        for (String key : DAYS) {
            map.put(key, 0);
        }
        return getTermSet("dDayOfWeek", luceneConnection, map);
    }

    public Object2IntMap<String> activityByHour(LuceneConnection<CrossRepLuceneIndexes> luceneConnection) throws DbException {
        return getActivityByHour(luceneConnection, 0);
    }

    /**
     * Offset is in hours; see computeShiftedHour for rounding and wrap-around.
     */
    public Object2IntMap<String> activityByHour(LuceneConnection<CrossRepLuceneIndexes> luceneConnection, double offset) throws DbException {
        return getActivityByHour(luceneConnection, offset);
    }

    private Object2IntMap<String> getActivityByHour(LuceneConnection<CrossRepLuceneIndexes> luceneConnection, double offset) throws DbException {
        SumMap<String> map = new SumMap<String>(new Object2IntLinkedOpenHashMap<String>());
        for (String key : HOURS) {
            map.put(key, 0);
        }
        return getTermSetForTimeZone(luceneConnection, map, offset);
    }

    /**
     * Counts only the dYearWeek keys the caller has already placed in map, adding each key's hits
     * under the base query to that key's value. Keys absent from map are never counted.
     */
    public Object2IntMap<String> getCommitVolumeForPastYearByWeek(LuceneConnection<CrossRepLuceneIndexes> connection, final SumMap<String> map) throws DbException {
        final Calendar cal = Calendar.getInstance();
        connection.withIndexSearcher(CrossRepLuceneIndexes.CHANGESET, new LuceneConnection.IndexSearcherAction<Void>() {
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                for (String key : map.keySet()) {
                    countTermHits(indexSearcher, new Term("dYearWeek", key), new CountVisitor() {
                        public void visit(Term t, int hits) {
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

    /**
     * Name is the username for a mapped committer and the raw author name otherwise; user is null
     * in the unmapped case.
     */
    public static class VolumeData implements Comparable<VolumeData> {
        @NotNull
        private final String name;
        @Nullable
        private final User user;
        private int numCommits;

        private VolumeData(User user, String name, int numCommits) {
            this.name = name;
            this.user = user;
            this.numCommits = numCommits;
        }

        public String getName() {
            return name;
        }

        public int getNumCommits() {
            return numCommits;
        }

        public User getUser() {
            return user;
        }

        void incrementNumCommits() {
            numCommits++;
        }

        public int compareTo(VolumeData o) {
            // Higher counts sort first, e.g. 10 against 4 gives 4 - 10 = -6. Ties fall back to
            // name order.
            int compare = o.numCommits - this.numCommits;
            if (compare == 0) {
                compare = this.name.compareTo(o.name);
            }
            return compare;
        }
    }

    /**
     * Receives a term and the number of changesets matching both the base query and that term.
     */
    public interface CountVisitor {
        void visit(Term t, int hits);
    }

    /**
     * Does not use any base query; it checks for at least one changeset in rep whose author term
     * equals the committer lowercased with Locale.US. Only the repository name is used as given.
     */
    public static boolean committerExists(LuceneConnection<CrossRepLuceneIndexes> connection, String rep, String committer) throws DbException {
        final BooleanQuery bq = LuceneHelper.combineQueries(BooleanClause.Occur.MUST,
                new TermQuery(new Term("rep", rep)),
                new TermQuery(new Term("author", committer.toLowerCase(Locale.US)))
        );
        return connection.withIndexSearcher(CrossRepLuceneIndexes.CHANGESET, new LuceneConnection.IndexSearcherAction<Boolean>() {
            public Boolean perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // Asking for a single top document is enough, because only totalHits > 0 is
                // needed.
                TopDocs result = indexSearcher.search(bq, 1);
                return result.totalHits > 0;
            }
        });
    }


    /**
     * Collects the distinct text of the cscommentauthor terms in the changeset index, with no
     * base-query restriction.
     */
    public static Set<String> getChangesetCommentAuthors(LuceneConnection<CrossRepLuceneIndexes> connection) throws DbException {
        final Set<String> authors = new HashSet<String>();
        connection.withIndexSearcher(CrossRepLuceneIndexes.CHANGESET, new LuceneConnection.IndexSearcherAction<Void>() {
            public Void perform(IndexSearcher indexSearcher) throws IOException, DbException {
                TermVisitor.visitTermDocs(indexSearcher.getIndexReader(), "cscommentauthor", "", new TermVisitor.Visitor() {
                    public boolean visit(Term t) {
                        // Returns false as soon as a term from another field is reached and true
                        // for each term of cscommentauthor.
                        if (!"cscommentauthor".equals(t.field())) {
                            return false;
                        }
                        authors.add(t.text());
                        return true;
                    }
                });
                return null;
            }
        });
        return authors;
    }
}

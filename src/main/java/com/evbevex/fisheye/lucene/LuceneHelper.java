/*
 * Static helpers for building Lucene fields and queries and for collecting matches as a count, a
 * BitSet of document ids or a set of term texts. DATE_TIME_MS values are fixed-width GMT digit
 * strings: formatTimestamp and getTimestampFormat write them and parseDate reads them back. Every
 * part is zero-padded, so string order matches time order, which lets addDateClause filter with a
 * term range.
 */
package com.evbevex.fisheye.lucene;

import com.atlassian.fecru.search.common.lucene.CountingCollector;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.DateHelper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class LuceneHelper {
    public static final String DATE_TIME_MS = "dTimeMillis";
    public static final String LAST_UPDATE_HRS = "lastUpdateHours";

    /**
     * Sorts on DATE_TIME_MS read as a long, oldest first; the next line passes reverse=true for
     * newest first.
     */
    public static final Sort SORT_TOWARDS_FUTURE = new Sort(new SortField[]{new SortField(DATE_TIME_MS, SortField.LONG)});
    public static final Sort SORT_TOWARDS_PAST = new Sort(new SortField[]{new SortField(DATE_TIME_MS, SortField.LONG, true)});
    public static final int MAX_HIT_COUNT = Integer.MAX_VALUE; 

    /**
     * Collects the text of each term the visitor passes for the field; the returned set is never
     * null.
     */
    public static Set<String> findTerms(IndexReader reader, String field) throws DbException {
        final Set<String> terms = new HashSet<String>();
        TermVisitor.visitTermDocs(reader, field, new TermVisitor.Visitor() {
            public boolean visit(Term t) {
                terms.add(t.text());
                return true;
            }
        });
        return terms;
    }

    // indexes the last update time in hours
    public static NumericField lastModifiedField(Date date) {
        // An indexed but unstored int field holding the value reduceMillisToHours gives for the
        // date's milliseconds.
        return new NumericField(LAST_UPDATE_HRS, Field.Store.NO, true).setIntValue(TimeZoneVariables.reduceMillisToHours(date.getTime()));
    }

    public static boolean existsMatchingDocuments(IndexSearcher searcher, Query q) throws IOException {
        return countMatchingDocuments(searcher, q) > 0;
    }

    public static int countMatchingDocuments(IndexSearcher searcher, Query q) throws IOException {
        CountingCollector c = new CountingCollector();
        // A null filter means every match of the query is counted.
        searcher.search(q, null, c);
    
        return c.getTotalHits();
    }

    public static BitSet collectMatchingDocuments(IndexSearcher searcher, Query q, Filter f) throws IOException {
        // Sized to maxDoc, so every possible document id from 0 to maxDoc-1 fits without growing
        // the set.
        BitSet bits = new BitSet(searcher.maxDoc());
        collectMatchingDocuments(searcher, q, f, bits);
        return bits;
    }

    /**
     * Sets bits in the caller's set without clearing it, so repeated calls accumulate the union of
     * their matches.
     */
    public static void collectMatchingDocuments(IndexSearcher searcher, Query q, Filter f, final BitSet bits) throws IOException {
        searcher.search(q, f, new NonOrderedCollector() {
            public void collectDocId(int docid) {
                bits.set(docid);
            }
        });
    }

    public static Field Indexed(String name, String value) {
        // A null value becomes an empty string, so the document always gets the field. The field
        // is searchable as one exact term but is not stored.
        if (value == null) value = "";
        return new Field(name, value, Field.Store.NO, Field.Index.NOT_ANALYZED);
    }
    
    /**
     * The whole value is indexed as one exact term and is also stored for retrieval.
     */
    public static Field Keyword(String name, String value) {
        if (value == null) value = "";
        return new Field(name, value, Field.Store.YES, Field.Index.NOT_ANALYZED);
    }

    /**
     * The value is run through the analyzer for searching and is stored as given.
     */
    public static Field Text(String name, String value) {
        if (value == null) value = "";
        return new Field(name, value, Field.Store.YES, Field.Index.ANALYZED);
    }

    public static Field Text(String name, Reader value) {
        // Tokenized from the reader and not stored.
        return new Field(name, value, Field.TermVector.NO);
    }
    
    /**
     * The parameter is a field name. Visiting starts at the empty text of that field with no end
     * term, and each document carrying any visited term gets its bit set.
     */
    public static BitSet collectDocumentsWithTerm(IndexReader reader, String term) throws IOException {
        final BitSet bits = new BitSet(reader.maxDoc());
        try {
            Term startTerm = new Term(term, "");
            Term endTerm = null;
            TermDocVistor.visitTermDocs(reader, startTerm, endTerm, new TermDocVistor.Visitor() {

                public boolean visitTerm(Term t) {
                    return true;
                }

                public boolean visitDoc(int docId) {
                    bits.set(docId);
                    return true;
                }
            });
        } catch (DbException e) {
            // A DbException is rethrown as an IOException so the caller never gets partial bits.
            throw new IOException("Failed to visit term documents for field " + term, e);
        }
        return bits;
    }

///////// Encoding and decoding the value of the DATE_TIME_MS field /////////

    private static final DateTimeFormatter TIMESTAMP_FORMATTER = new DateTimeFormatterBuilder()
            .appendCenturyOfEra(2, 2)
            .appendYearOfCentury(2, 2)
            .appendMonthOfYear(2)
            .appendDayOfMonth(2)
            .appendHourOfDay(2)
            .appendMinuteOfHour(2)
            .appendSecondOfMinute(2)
            .appendMillisOfSecond(3)

            .toFormatter()
            .withZone(DateTimeZone.forID("GMT"))
            ;

    /**
     * The layout matches TIMESTAMP_FORMATTER: 4+2+2+2+2+2+3 gives 17 digits, which fits in a long
     * for the sorts above.
     */
    private static final String INDEXED_DATE_FORMAT = "yyyyMMddHHmmssSSS";

    /**
     * Built once on first use and then shared; commons-lang FastDateFormat is thread-safe.
     */
    private static final Supplier<FastDateFormat> fastDateFormat = Suppliers.memoize(new Supplier<FastDateFormat>() {
        public FastDateFormat get() {
            return FastDateFormat.getInstance(INDEXED_DATE_FORMAT, DateHelper.GMT);
        }
    });

    public static FastDateFormat getTimestampFormat() {
        return fastDateFormat.get();
    }

    public static String formatTimestamp(Date date) {
        // Uses the Joda formatter with the same layout in GMT; a null date gives null.
        return date == null ? null : TIMESTAMP_FORMATTER.print(date.getTime());
    }

    public static Date parseDate(String fieldValue) {
        if (fieldValue == null) return null;
        try {
            // A new SimpleDateFormat is created for each call because that class is not
            // thread-safe. Bad input is logged and null is returned.
            DateFormat df = new SimpleDateFormat(INDEXED_DATE_FORMAT);
            df.setTimeZone(DateHelper.GMT);

            return df.parse(fieldValue);
        } catch (ParseException e) {
            Logs.APP_LOG.error("Failed to parse date '"+fieldValue+"'", e);
            return null;
        }
    }

// -------- logical clause euristics ------------

    /**
     * AND's the query with the date clause (optional)
     */
    public static void addDateClause(BooleanQuery bq, Date minDate, Date maxDate) {
        // When both bounds are null, no clause is added and the query is left unchanged.
        if (minDate == null && maxDate == null) {
            return;
        }
        String min = minDate == null ? null : getTimestampFormat().format(minDate);
        String max = maxDate == null ? null : getTimestampFormat().format(maxDate);

        // Both ends are inclusive, and a null bound leaves that side open.
        TermRangeQuery dq = new TermRangeQuery(DATE_TIME_MS, min, max, true, true);
        bq.add(dq, BooleanClause.Occur.MUST);
    }


    /**
     * Build a boolean query that combines all non-null subqueries with the given occur
     */
    public static BooleanQuery combineQueries(BooleanClause.Occur occur, Query ... subQueries) {
        // If every subquery is null, the result is an empty BooleanQuery.
        BooleanQuery bq = new BooleanQuery();
        addQueries(bq, occur, subQueries);
        return bq;
    }

    /**
     * Null entries are skipped, so callers can pass optional subqueries directly.
     */
    public static void addQueries(BooleanQuery bq, BooleanClause.Occur occur, Query ... subQueries) {
        for (Query q : subQueries) {
            if (q != null) {
                bq.add(q, occur);
            }
        }
    }
}

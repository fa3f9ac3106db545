/*
 * Turns a changeset into a Lucene document for the cross-repository index, and reads stored fields
 * back from search hits. The public constructor takes a ChangesetDoc and builds every indexed
 * field: a cross-repo id used as the key term, five date-bucket fields and path-derived fields.
 * buildPathFields fills four sets as a side effect; the constructor then wraps those sets in
 * field-producing views. The private constructors, the static readers and the two DocConverters
 * build partial instances from only the stored fields a query loaded; every indexing-only field in
 * those instances is null.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.crucible.explorers.ChangeSetPair;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.index.model.FieldInfo;
import com.atlassian.fecru.search.index.service.DocConverter;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.csindex.ChangesetIndexDateFormatter;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;

/**
 * The DocInfo for a changeset
 */
public class ChangesetDocInfo extends AbstractChangesetDocInfo {

    protected static final String DATE_DAY_OF_MONTH = "dDay";
    public static final String DATE_DAY_OF_WEEK = "dDayOfWeek";
    public static final String DATE_HOUR_OF_DAY = "dHourOfDay";
    public static final String DATE_YEAR_WEEK = "dYearWeek";
    public static final String DATE_YEAR_MONTH = "dYearMonth";
    protected static final String CROSSREPO_ID = "crossid";
    protected static final String FIRST_INDEXED_TIMESTAMP = "indexTimestamp";

    //cross repo id
    @FieldInfo
    private final Field crossRepoId;

    //dates
    @FieldInfo
    private final Field dateDayOfMonth;
    @FieldInfo
    private final Field dateYearMonth;
    @FieldInfo
    private final Field dateYearWeek;
    @FieldInfo
    private final Field dateDayOfWeek;
    @FieldInfo
    private final Field dateHourOfDay;

    //path infos
    @FieldInfo
    private final List<Field> paths;
    @FieldInfo
    private final Collection<Field> parentPaths;
    @FieldInfo
    private final Collection<Field> ancestorPaths;
    @FieldInfo
    private final Collection<Field> fileNames;
    @FieldInfo
    private final Collection<Field> extensions;

    @FieldInfo
    private final NumericField firstIndexed;

    /**
     * Indexing constructor; isUpdate only decides the value written to the first-indexed timestamp
     * field.
     */
    public ChangesetDocInfo(ChangesetDoc csDoc, boolean isUpdate) {
        super(CrossRepoDocInfo.DocType.CHANGESET, csDoc, new Date(csDoc.getDate()));
        final Date date = new Date(csDoc.getDate());

        // Stored and indexed as one untokenised value, so getKeyTerm can match this exact
        // changeset.
        this.crossRepoId = new Field(CROSSREPO_ID, csDoc.getCrossRepoId(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);


        // Date buckets are indexed but not stored, so they can be queried but never read back from
        // a hit.
        this.dateDayOfMonth = makeDateDayOfMonthField(date);
        this.dateYearMonth = makeDateYearMonthField(date);
        this.dateYearWeek = makeDateYearWeekField(date);
        this.dateDayOfWeek = makeDateDayOfWeekField(date);
        this.dateHourOfDay = makeDateHourOfDayField(date);

        // Hash sets collapse duplicates, so a directory touched by several files in the changeset
        // yields a single parentdir or pathcomponents term.
        final Set<Path> parentPaths = Sets.newHashSet();
        final Set<String> fileNames = Sets.newHashSet();
        final Set<String> extensions = Sets.newHashSet();
        final Set<Path> ancestorPaths = Sets.newHashSet();
        // buildPathFields returns the path fields and fills the four sets as a side effect, so
        // those sets must exist before this call and be wrapped only after it.
        this.paths = buildPathFields(csDoc, parentPaths, fileNames, extensions, ancestorPaths);
        // Collections2.transform returns a lazy view, so new Field objects are made from the
        // captured set on each iteration rather than once here.
        this.parentPaths = Collections2.transform(parentPaths, Functions.compose(new StringPathToFieldFunction("parentdir", false), new PathToStringFunction()));
        this.ancestorPaths = Collections2.transform(ancestorPaths, Functions.compose(new StringPathToFieldFunction("pathcomponents", false), new PathToStringFunction()));
        // File names and extensions are lowercased by the function, while parent and ancestor
        // paths keep their case.
        this.fileNames = Collections2.transform(fileNames, new StringPathToFieldFunction("name", true));
        this.extensions = Collections2.transform(extensions, new StringPathToFieldFunction("xtn", true));

        // On an update the timestamp is 0 rather than the current time.
        this.firstIndexed = makeFirstIndexedField(isUpdate);
    }

    /**
     * Builds a read-only result from stored fields of a hit; any argument may be null when the
     * selector did not load that field.
     */
    private ChangesetDocInfo(Field changesetId, Field repository, Field commitMessage, Field author, Date eventDate) {
        super(CrossRepoDocInfo.DocType.CHANGESET, changesetId, repository, commitMessage, author, eventDate, null, null);

        this.dateDayOfMonth = null;
        this.dateYearMonth = null;
        this.dateYearWeek = null;
        this.dateDayOfWeek = null;
        this.dateHourOfDay = null;
        this.paths = null;
        this.parentPaths = null;
        this.ancestorPaths = null;
        this.fileNames = null;
        this.extensions = null;
        this.firstIndexed = null;
        this.crossRepoId = null;
    }

    /**
     * Summary form with no commit message.
     */
    private ChangesetDocInfo(Field changesetId, Field repository, Field author, Date eventDate) {
        this(changesetId, repository, null, author, eventDate);
    }

    /**
     * Minimal form carrying only changeset id and repository, as used by CONVERTER_REP_CSID_ONLY.
     */
    private ChangesetDocInfo(Field changesetId, Field repository) {
        this(changesetId, repository, null, null, null);
    }

    private static NumericField makeFirstIndexedField(boolean isUpdate) {
        // Indexed but not stored, so it works for range queries only.
        return new NumericField(FIRST_INDEXED_TIMESTAMP, Field.Store.NO, true).setLongValue(isUpdate ? 0 : System.currentTimeMillis());
    }

    private Field makeDateHourOfDayField(Date date) {
        return new Field(DATE_HOUR_OF_DAY, dateFormatter.formatHourOfDay(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    private Field makeDateDayOfWeekField(Date date) {
        return new Field(DATE_DAY_OF_WEEK, dateFormatter.formatDayOfWeek(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    private Field makeDateYearWeekField(Date date) {
        return new Field(DATE_YEAR_WEEK, ChangesetIndexDateFormatter.formatYearWeek(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    private static Field makeDateYearMonthField(Date date) {
        return new Field(DATE_YEAR_MONTH, dateFormatter.formatYearMonth(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    private static Field makeDateDayOfMonthField(Date date) {
        return new Field(DATE_DAY_OF_MONTH, dateFormatter.formatDayOfMonth(date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    @Override
    public Term getKeyTerm() {
        // The key pairs the crossid field name with the cross-repo id value given at construction.
        return new Term(crossRepoId.name(), crossRepoId.stringValue());
    }

    @Override
    public Analyzer getAnalyzer() {
        return new FreeTextAnalyzer();
    }

    private static class PathToStringFunction implements Function<Path, String> {
        public String apply(Path input) {
            return input.getPath();
        }
    }

    private static class StringPathToFieldFunction implements Function<String, Field> {
        private final String fieldName;
        private final boolean lowerCase;

        public StringPathToFieldFunction(String fieldName, boolean lowerCase) {
            this.fieldName = fieldName;
            this.lowerCase = lowerCase;
        }

        public Field apply(String input) {
            // Lowercasing with Locale.US keeps the result the same whatever the JVM's default
            // locale is.
            return new Field(fieldName, lowerCase ? input.toLowerCase(Locale.US) : input, Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
        }
    }

    /**
     * Returns the exact-match path field and records the parent, name, extension and every
     * ancestor of p in the given sets; the root has no parent, name or extension recorded.
     */
    private static Field addPath(Path p, Set<Path> parentPaths, Set<String> names, Set<String> extensions, Set<Path> ancestorPaths) {
        Field pathField = new Field("path", p.getPath(), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
        if (!p.isRoot()) {
            parentPaths.add(p.getParent());
            String name = p.getName();
            names.add(name);
            String ext = p.getExtension();
            if (ext != null)
                extensions.add(ext);
        }

        // Walks from p itself up to the root. Once an ancestor is already in the set, everything
        // above it was added when that ancestor was first inserted, so stopping keeps the work
        // proportional to new directories only. For example, after one file the set holds its
        // directory chain; a sibling file then adds only itself and stops at the shared parent.
        while (p != null) {
            if (!ancestorPaths.add(p))
                break;  // no point continuing up if the add fails- we've hit an ancestor already present
            p = p.getParent();
        }
        return pathField;
    }

    public static List<Field> buildPathFields(ChangesetDoc csDoc, Set<Path> parentPaths, Set<String> names, Set<String> extensions, Set<Path> ancestorPaths) {
        ImmutableList.Builder<Field> pathFields = ImmutableList.builder();
        int count = 0;
        // Null entries in the changeset's path list are skipped and produce no fields.
        for (Path path : csDoc.getPaths()) {
            if (null != path) {
                pathFields.add(addPath(path, parentPaths, names, extensions, ancestorPaths));
            }
        }
        return pathFields.build();
    }

    public static ChangesetDocInfo fromSearchHitRepCsidOnly(Searcher searcher, ScoreDoc hit) throws IOException {
        return CONVERTER_REP_CSID_ONLY.convert(searcher, hit);
    }


    public static ChangesetDocInfo devSummary(IndexReader reader, int docid) throws IOException {
        // Loads only these four stored fields; the commit message is left out.
        final Document doc = reader.document(docid, LuceneUtils.multipleFieldsSelector("rep", "csid", "author", "dTimeMillis"));
        return new ChangesetDocInfo(doc.getField("csid"), doc.getField("rep"), doc.getField("author"), LuceneHelper.parseDate(doc.get("dTimeMillis")));
    }

    public static ChangesetDocInfo devDetails(IndexReader reader, int docid) throws IOException {
        final Document doc = reader.document(docid, LuceneUtils.multipleFieldsSelector("rep", "csid", "author", "dTimeMillis", "comment"));
        return convertDocumentToChangesetDocInfo(doc);
    }

    /**
     * Reads only rep and csid to build the pair used by searchers, avoiding a full
     * ChangesetDocInfo.
     */
    public static ChangeSetPair changesetId(IndexReader reader, int docid) throws IOException {
        final Document doc = reader.document(docid, LuceneUtils.multipleFieldsSelector("rep", "csid"));
        return ChangeSetPair.newInstance(doc.getField("rep").stringValue(), doc.getField("csid").stringValue());
    }

    public static final DocConverter<ChangesetDocInfo> CONVERTER_REP_CSID_ONLY = new DocConverter<ChangesetDocInfo>() {
        public ChangesetDocInfo convert(Searcher searcher, ScoreDoc hit) throws IOException {
            final Document doc = searcher.doc(hit.doc, LuceneUtils.multipleFieldsSelector("rep", "csid"));
            return new ChangesetDocInfo(doc.getField("csid"), doc.getField("rep"));
        }
    };

    public static ChangesetDocInfo fromSearchHit(Searcher searcher, ScoreDoc hit) throws IOException {
        return CONVERTER.convert(searcher, hit);
    }

    private static ChangesetDocInfo convertDocumentToChangesetDocInfo(Document doc) {
        return new ChangesetDocInfo(doc.getField("csid"),
                doc.getField("rep"),
                doc.getField("comment"),
                doc.getField("author"),
                LuceneHelper.parseDate(doc.get("dTimeMillis")));
    }

    public static final DocConverter<ChangesetDocInfo> CONVERTER = new DocConverter<ChangesetDocInfo>() {
        // The selector is built once per converter and reused for every hit.
        private final FieldSelector RESULT_SELECTOR = LuceneUtils.multipleFieldsSelector("csid", "rep", "comment", "author", "dTimeMillis");

        public ChangesetDocInfo convert(Searcher searcher, ScoreDoc hit) throws IOException {
            final Document doc = searcher.doc(hit.doc, RESULT_SELECTOR);
            return convertDocumentToChangesetDocInfo(doc);
        }
    };
}

/*
 * Indexes the words added and removed by a file revision as two tokenized Lucene fields and builds
 * the queries over them. The constructor turns each non-null Reader into a field that
 * DocInfoManager collects through @FieldInfo. The analyzer map gives both text fields free-text
 * analysis and path_0 path analysis, with keyword analysis for every other field. CONVERTER
 * rebuilds a hit from stored metadata only. queryByAddedOrRemoved matches text in either field,
 * favouring added text, within an optional time window and with recency boosting.
 */
package com.atlassian.fecru.search.index.model;

import com.atlassian.fecru.search.common.api.QuickSearchTimeBucket;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.common.lucene.RecencyBoostingQuery;
import com.atlassian.fecru.search.index.service.DocConverter;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.evbevex.fisheye.lucene.PathAnalyzer;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;

/**
 * Captures textual differences between a file and its parent in abstracted terms - added and removed words.
 * (This neglects several important metadata properties regarding the diff, such as line number, added/modified/deleted, etc.)
 */
public class DiffDocInfo extends RevisionDocInfo {
    public static final String FLD_ADDED = "addedText";
    public static final String FLD_REMOVED = "removedText";
    public static final String DOCTYPE = "difftext";

    /**
     * Added words
     */
    @FieldInfo
    private final Field addedText;

    /**
     * Removed words
     */
    @FieldInfo
    private final Field removedText;

    private static final Map<String, Analyzer> ANALYZER_MAP = ImmutableMap.of(
            "path_0", new PathAnalyzer(),
            FLD_ADDED, new FreeTextAnalyzer(),
            FLD_REMOVED, new FreeTextAnalyzer()
    );


    public DiffDocInfo(Reader added, Reader removed, Path path, String charthash, int filerev, long fileModTime, String cvsfilerev) {
        super(path, charthash, filerev, fileModTime, TimeZoneVariables.reduceMillisToHours(fileModTime), cvsfilerev);

        // Either Reader may be null; the matching field then stays null and DocInfoManager leaves
        // it out of the document.
        if (added != null) {
            this.addedText = new Field(FLD_ADDED, added, Field.TermVector.WITH_OFFSETS);
        } else {
            this.addedText = null;
        }

        if (removed != null) {
            this.removedText = new Field(FLD_REMOVED, removed, Field.TermVector.WITH_OFFSETS);
        } else {
            this.removedText = null;
        }
    }

    protected String getDoctype() {
        return DOCTYPE;
    }

    @Override
    public Analyzer getAnalyzer() {
        return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), ANALYZER_MAP);
    }

    private static Analyzer analyzerFor(String field) {
        return ANALYZER_MAP.get(field);
    }

    public static final DocConverter<DiffDocInfo> CONVERTER = new DocConverter<DiffDocInfo>() {
        private final FieldSelector SELECTOR = LuceneUtils.multipleFieldsSelector(
                "csid_0", "revid",
                "filename_0", "path_0",
                "cvsfilerevision", "timestamp"
        );

        // Both text fields come back null because Reader-backed fields are not stored. revid must
        // be present and numeric or Integer.parseInt throws, while a missing timestamp becomes -1.
        public DiffDocInfo convert(Searcher searcher, ScoreDoc hit) throws IOException {
            Document document = searcher.doc(hit.doc, SELECTOR);
            Path path = new Path(document.get("path_0") + "/" + document.get("filename_0"));

            final String timestamp = document.get("timestamp");
            return new DiffDocInfo(
                    null,
                    null,
                    path,
                    document.get("csid_0"),
                    Integer.parseInt(document.get("revid")),
                    timestamp != null ? Long.parseLong(timestamp) : -1,
                    document.get("cvsfilerevision")
            );
        }
    };

    public static Query queryByAddedOrRemoved(String userQuery, final SearchScope scope) {
        final BooleanQuery mergedQuery = new BooleanQuery();
        // The added and removed phrases are SHOULD clauses inside one MUST group, so a hit needs
        // the phrase in at least one of the two fields. The 2.0 boost on the added phrase makes a
        // match in added text score above the same match in removed text alone.
        if (!Strings.isNullOrEmpty(userQuery)) {
            final Query added = LuceneUtils.generatePhraseQuery(userQuery, FLD_ADDED, analyzerFor(FLD_ADDED));
            final Query removed = LuceneUtils.generatePhraseQuery(userQuery, FLD_REMOVED, analyzerFor(FLD_REMOVED));
            final float weight = 2.0f;
            added.setBoost(weight);
            final BooleanQuery inputQuery = new BooleanQuery();
            inputQuery.add(added, BooleanClause.Occur.SHOULD);
            inputQuery.add(removed, BooleanClause.Occur.SHOULD);
            mergedQuery.add(inputQuery, BooleanClause.Occur.MUST);
        }

        // Same inclusive, open-ended lower bound on lastModified as the content query, taken from
        // the bucket's start time through reduceMillisToHours.
        if (scope.getTimeBucket() != QuickSearchTimeBucket.ANY_DATE) {
            mergedQuery.add(
                    NumericRangeQuery.newIntRange(
                            "lastModified",
                            Integer.valueOf(TimeZoneVariables.reduceMillisToHours(scope.getTimeBucket().getStartTime().getMillis())),
                            null, true, true),
                    BooleanClause.Occur.MUST);
        }

        // An empty BooleanQuery matches nothing, so with no text and ANY_DATE every document
        // matches and ranking is left to the RecencyBoostingQuery wrapper.
        final Query selectedQuery = mergedQuery.clauses().isEmpty() ? new MatchAllDocsQuery() : mergedQuery;
        return new RecencyBoostingQuery(selectedQuery, 2.0f, "lastModified");
    }

    public static Query queryByAdded(String match) {
        return smartPhraseQueryByField(FLD_ADDED, match);
    }

    public static Query queryByRemoved(String match) {
        return smartPhraseQueryByField(FLD_REMOVED, match);
    }

    /**
     * Parses match against one field with that field's analyzer; unlike queryByAddedOrRemoved it
     * adds no time filter, boost or recency wrapping.
     */
    private static Query smartPhraseQueryByField(String fieldname, String match) {
        return LuceneUtils.parsePhrase(match,
                fieldname,
                analyzerFor(fieldname));
    }
}

/*
 * Describes one file revision's content as a Lucene document and builds the queries that search
 * it. The constructor turns a content Reader into a tokenized field, which DocInfoManager collects
 * through its @FieldInfo annotation. The analyzer map decides how fields are tokenized when
 * indexing and when building phrase queries. CONVERTER reads a hit back without its content, and
 * the static methods build content and path queries.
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
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;

/**
 * A document capturing the content of a file
 */
public class ContentDocInfo extends RevisionDocInfo {
    public static final String FLD_CONTENT = "contents";

    /**
     * File content, may be non-textual
     */
    @FieldInfo
    private final Field content;

    private static final String DOCTYPE = FLD_CONTENT;

    /**
     * Fields in this map get the path or free-text analyzer; any other field, such as filename_0
     * or csid_0, falls through to the KeywordAnalyzer default in getAnalyzer and is indexed as one
     * whole token.
     */
    private static final Map<String, Analyzer> ANALYZER_MAP = ImmutableMap.of(
            "path_0", new PathAnalyzer(),
            FLD_CONTENT, new FreeTextAnalyzer()
    );

    public ContentDocInfo(Reader content, Path path, String charthash, int filerev, long fileModTime, String cvsfilerev) {
        super(path, charthash, filerev, fileModTime, TimeZoneVariables.reduceMillisToHours(fileModTime), cvsfilerev);
        // A null Reader leaves content null, and DocInfoManager skips null @FieldInfo fields, so
        // the document then has no contents field.
        if (content != null) {
            this.content = new Field(FLD_CONTENT, content, Field.TermVector.WITH_OFFSETS);
        } else {
            this.content = null;
        }
    }

    protected String getDoctype() {
        return DOCTYPE;
    }

    public Analyzer getAnalyzer() {
        return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), ANALYZER_MAP);
    }

    public static final DocConverter<ContentDocInfo> CONVERTER = new DocConverter<ContentDocInfo>() {
        private final FieldSelector SELECTOR = LuceneUtils.multipleFieldsSelector(
                "path_0", "filename_0", "csid_0",
                "timestamp", "cvsfilerevision"
        );

        public ContentDocInfo convert(Searcher searcher, ScoreDoc hit) throws IOException {
            // Only the listed stored fields are loaded, and a Reader-backed field is indexed but
            // not stored, so the result carries a null Reader, filerev -1, and a timestamp of -1
            // when none was stored.
            Document document = searcher.doc(hit.doc, SELECTOR);
             Path path = new Path(document.get("path_0") + "/" + document.get("filename_0"));

            final String timestamp = document.get("timestamp");
            return new ContentDocInfo(null,
                    path,
                    document.get("csid_0"),
                    -1,
                    timestamp != null ? Long.parseLong(timestamp) : -1,
                    document.get("cvsfilerevision")
            );
        }
    };

    public static Query queryByContent(String query, final SearchScope scope) {
        final BooleanQuery mergedQuery = new BooleanQuery();
        if (!Strings.isNullOrEmpty(query)) {
            final Query phraseQuery = LuceneUtils.generatePhraseQuery(query, FLD_CONTENT, analyzerFor(FLD_CONTENT));
            mergedQuery.add(phraseQuery, BooleanClause.Occur.MUST);
        }

        QuickSearchTimeBucket timeBucket = scope.getTimeBucket();

        // The range has no upper bound and includes its start, so it keeps documents whose
        // lastModified is at or after the bucket's start, reduced with the same
        // reduceMillisToHours call the constructor uses.
        if (timeBucket != QuickSearchTimeBucket.ANY_DATE) {
            mergedQuery.add(NumericRangeQuery.newIntRange(
                    "lastModified",
                    Integer.valueOf(TimeZoneVariables.reduceMillisToHours(timeBucket.getStartTime().getMillis())),
                    null, true, true),
                    BooleanClause.Occur.MUST);
        }

        // A BooleanQuery with no clauses matches nothing in Lucene, so empty query text with
        // ANY_DATE falls back to matching every document, still wrapped in the recency query.
        final Query selectedQuery = mergedQuery.clauses().isEmpty() ? new MatchAllDocsQuery() : mergedQuery;
        return new RecencyBoostingQuery(selectedQuery, 2.0f, "lastModified");
    }

    public static Query queryByPath(Path path) {
        // Coord is disabled and every clause is required; each directory component must be a term
        // in path_0 and the name must equal filename_0, and since these are separate term clauses
        // the order of the components is not checked.
        BooleanQuery query = new BooleanQuery(true);
        Path dirpath = path.trimLast();
        for (int i = dirpath.getNumComponents() - 1; i >= 0; i--) {
            query.add(new TermQuery(new Term("path_0", dirpath.getComponent(i))), BooleanClause.Occur.MUST);
        }
        query.add(new TermQuery(new Term("filename_0", path.getName())), BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * Returns null for a field not in the map; callers here only pass mapped fields.
     */
    private static Analyzer analyzerFor(String fieldName) {

        return ANALYZER_MAP.get(fieldName);
    }

    /**
     * Unlike queryByContent, this adds no time filter and no recency wrapping.
     */
    public static Query queryByContentRaw(String match) {
        return LuceneUtils.parsePhrase(match,
                FLD_CONTENT,
                analyzerFor(FLD_CONTENT));
    }
}

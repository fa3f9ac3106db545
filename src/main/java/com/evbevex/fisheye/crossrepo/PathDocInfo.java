/*
 * Builds the cross-repository index document for one file or directory in a repository, and reads
 * path hits back. fromPathDoc creates the stored path, two file-name fields analysed in different
 * ways, a last-modified value in hours, and the type code. The private constructor derives the key
 * from the doctype and repository set by the superclass. getAnalyzer supplies per-field analysers
 * matching the fields built here. CONVERTER rebuilds a partial instance holding only path, type
 * and repository. LAST_MODIFIED_CONVERTER reads only the hour value.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.index.model.FieldInfo;
import com.atlassian.fecru.search.index.service.DocConverter;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.atlassian.util.concurrent.Nullable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.camelcases.CamelCaseAnalyser;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;

/**
 * Lucene Cross repo Doc for a path/file.
 */
public class PathDocInfo extends CrossRepoDocInfo {
    public static final String FLD_PATH = "path";
    public static final String FLD_FILENAME = "fileName";
    public static final String FLD_CAMEL_CASED_FILENAME = "camelCasedFileName";
    public static final String FLD_LAST_MODIFIED_HRS = "lastModifiedHrs";
    public static final String FLD_TYPE = "type";

    @FieldInfo
    private final Field key;
    @FieldInfo
    private final Field path;
    @FieldInfo
    private final Field fileName;
    @FieldInfo
    private final Field camelCasedFileName;
    @FieldInfo
    private final NumericField lastModifiedHrs;
    @FieldInfo
    private final Field type;

    /**
     * super must run first because makeCrossRepoPathId reads the doctype and repository fields it
     * sets.
     */
    private PathDocInfo(Field path, Field fileName, Field camelCasedFileName, NumericField lastModifiedTsHrs, Field type, Field repository) {
        super(CrossRepoDocInfo.DocType.PATH, repository);
        // The key is not stored; a hit rebuilt by CONVERTER recomputes it from the stored
        // repository and path.
        this.key = new Field("key", makeCrossRepoPathId(path.stringValue()), Field.Store.NO, Field.Index.NOT_ANALYZED);
        this.path = path;
        this.fileName = fileName;
        this.camelCasedFileName = camelCasedFileName;
        this.lastModifiedHrs = lastModifiedTsHrs;
        this.type = type;
    }

    public static PathDocInfo fromPathDoc(PathDoc pathDoc, String repName) {
        // Indexed with analysis, but ANALYZER_MAP gives this field a KeywordAnalyzer, so the whole
        // path stays one token.
        Field pathField = new Field(FLD_PATH, pathDoc.getPath(), Field.Store.YES, Field.Index.ANALYZED_NO_NORMS);
        // The same name goes into two fields, each with its own CamelCaseAnalyser setting from
        // ANALYZER_MAP.
        Field fileNameField = new Field(FLD_FILENAME, pathDoc.getName(), Field.Store.NO, Field.Index.ANALYZED);
        Field camelCasedFileNameField = new Field(FLD_CAMEL_CASED_FILENAME, pathDoc.getName(), Field.Store.NO, Field.Index.ANALYZED);
        NumericField lastModifiedHrsField = makeLastModifiedHrsField(pathDoc.getDate().getTime());
        Field typeField = new Field(FLD_TYPE, pathDoc.getType().getCode(), Field.Store.YES, Field.Index.NOT_ANALYZED);

        return new PathDocInfo(pathField, fileNameField, camelCasedFileNameField, lastModifiedHrsField, typeField, makeRepositoryField(repName));
    }

    /**
     * Stored and indexed as an int holding the hour reduced from the millisecond timestamp;
     * getLastModifiedDate turns it back into a Date with hoursToDate.
     */
    private static NumericField makeLastModifiedHrsField(long lastModifiedTsMs) {
        NumericField lastModifiedField = new NumericField(FLD_LAST_MODIFIED_HRS, Field.Store.YES, true);
        lastModifiedField.setIntValue(TimeZoneVariables.reduceMillisToHours(lastModifiedTsMs));
        return lastModifiedField;
    }

    /**
     * Joins doctype id, repository and path. For example, repository r and path a/b give 4_r:a/b,
     * since PATH has id 4.
     */
    private String makeCrossRepoPathId(String path) {
        return doctype.stringValue() + "_" + repository.stringValue() + ":" + path;
    }

    @Override
    public Term getKeyTerm() {
        return new Term(key.name(), key.stringValue());
    }

    @Override
    public Analyzer getAnalyzer() {
        // Fields missing from ANALYZER_MAP, such as type and key, fall back to KeywordAnalyzer and
        // are kept whole.
        return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), ANALYZER_MAP);
    }

    /**
     * Returns null when the hour field was not loaded, as in instances built by CONVERTER.
     */
    public Date getLastModifiedDate() {
        final Integer lastModifiedHrs = getLastModifiedHrs();
        return lastModifiedHrs == null ? null : TimeZoneVariables.hoursToDate(lastModifiedHrs);
    }

    @Nullable
    public String getType() {
        return null == type ? null : type.stringValue();
    }

    public Integer getLastModifiedHrs() {
        return lastModifiedHrs == null ? null : lastModifiedHrs.getNumericValue().intValue();
    }

    public static PathDocInfo fromSearchHit(Searcher searcher, ScoreDoc hit) throws IOException {
        return CONVERTER.convert(searcher, hit);
    }

    public static final DocConverter<Integer> LAST_MODIFIED_CONVERTER = new DocConverter<Integer>() {
        private final FieldSelector LAST_MODIFIED_SELECTOR = LuceneUtils.singleFieldSelector(FLD_LAST_MODIFIED_HRS);

        // The stored numeric value is read back as text and parsed; a document without it gives
        // null.
        public Integer convert(Searcher searcher, ScoreDoc hit) throws IOException {

            final Document doc = searcher.doc(hit.doc, LAST_MODIFIED_SELECTOR);
            final String fieldValue = doc.get(FLD_LAST_MODIFIED_HRS);
            return fieldValue == null ? null : Integer.valueOf(fieldValue);
        }
    };

    public static final DocConverter<PathDocInfo> CONVERTER = new DocConverter<PathDocInfo>() {
        private final FieldSelector RESULT_SELECTOR = LuceneUtils.multipleFieldsSelector("rep", FLD_PATH, FLD_TYPE);

        public PathDocInfo convert(Searcher searcher, ScoreDoc hit) throws IOException {
            final Document doc = searcher.doc(hit.doc, RESULT_SELECTOR);
            final Field pathField = doc.getField(FLD_PATH);
            // A hit with a missing or empty path yields null instead of an instance, so callers
            // must skip null results.
            if (null != pathField && !StringUtil.nullOrEmpty(pathField.stringValue())) {
                // File-name and last-modified fields were not loaded, so they are null in this
                // instance.
                return new PathDocInfo(pathField, null, null, null, doc.getField(FLD_TYPE), doc.getField(REP));
            }
            Logs.APP_LOG.debug("Could not find field 'path' in document: " + doc.getFields() + ". Result will not appear in search results.");
            return null;
        }
    };

    public String getPath() {
        return path.stringValue();
    }

    @Override
    public String toString() {
        return "PathCrossRepoDocInfo{" +
                "path=" + (null == path ? "null" : path.stringValue()) +
                ", key=" + (null == key ? "null" : key.stringValue()) +
                '}';
    }

    /**
     * Maps each analysed field to its analyser; getAnalyzer wraps this with a keyword default.
     */
    protected static final Map<String, Analyzer> ANALYZER_MAP = ImmutableMap.of(
            FLD_FILENAME, new CamelCaseAnalyser(false),
            FLD_CAMEL_CASED_FILENAME, new CamelCaseAnalyser(true),
            FLD_PATH, new KeywordAnalyzer()
    );

    /**
     * Compares the stored type code with the directory code, so it depends on the type field
     * having been loaded.
     */
    public boolean isDir() {
        return PathDoc.Type.DIR.getCode().equals(getType());
    }
}

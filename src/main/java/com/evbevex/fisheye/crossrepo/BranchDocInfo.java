/*
 * Models a repository branch as an index document holding its name, last-modified time, last
 * changeset id, state, and first and last indexed timestamps. fromBranchDoc builds an instance
 * from a BranchDoc for writing. fromDocumentToBranchDocInfo, and CONVERTER through it, rebuild one
 * from a stored Document. LAST_MODIFIED_CONVERTER reads only the last-modified value. Both
 * building paths go through the protected constructor, which derives the key from the repository
 * and branch name, so a given branch always maps to the same key term.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.index.model.FieldInfo;
import com.atlassian.fecru.search.index.service.DocConverter;
import com.evbevex.fisheye.lucene.FreeTextAnalyzer;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.annotation.Nullable;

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

public class BranchDocInfo extends CrossRepoDocInfo {

    public static final String FLD_BRANCH = "branch";
    /**
     * Only the branch field uses FreeTextAnalyzer; getAnalyzer wraps this map with KeywordAnalyzer
     * as the default for all other fields.
     */
    private static final ImmutableMap<String, Analyzer> ANALYZER_MAP = ImmutableMap.<String, Analyzer>of(FLD_BRANCH, new FreeTextAnalyzer());
    public static final String FLD_LAST_MODIFIED = "lastModified";
    public static final String FLD_LAST_CHANGESET_ID = "lastChangeSetId";
    public static final String FLD_BRANCH_STATE = "branchState";
    public static final String FLD_LAST_INDEXED_TIMESTAMP = "lastIndexedTimestamp";
    public static final String FLD_FIRST_INDEXED_TIMESTAMP = "firstIndexedTimestamp";

    @FieldInfo
    private final Field key;

    @FieldInfo
    private final Field branch;

    @FieldInfo
    private final NumericField lastModified;

    @FieldInfo
    private final Field lastChangeSetId;

    @FieldInfo
    private final Field branchState;

    @FieldInfo
    private final NumericField lastIndexedTimestamp;

    @FieldInfo
    private final NumericField firstIndexedTimestamp;

    protected BranchDocInfo(final Field repository,
                         final Field branch,
                         final NumericField lastModified,
                         final Field lastChangeSetId,
                         final Field branchState,
                         final NumericField lastIndexedTimestamp,
                         final NumericField firstIndexedTimestamp) {
        super(DocType.BRANCH, repository);
        // The key comes from the static getKeyTerm, so it matches the term a caller can build
        // without an instance. For repository "core" and branch "main", the text is the BRANCH
        // type id followed by "_core_main".
        final Term keyTerm = getKeyTerm(repository.stringValue(), branch.stringValue());
        this.key = new Field(keyTerm.field(), keyTerm.text(), Field.Store.NO, Field.Index.NOT_ANALYZED);
        this.branch = branch;
        this.lastModified = lastModified;
        this.lastChangeSetId = lastChangeSetId;
        this.branchState = branchState;
        this.lastIndexedTimestamp = lastIndexedTimestamp;
        this.firstIndexedTimestamp = firstIndexedTimestamp;
    }

    public static BranchDocInfo fromBranchDoc(final BranchDoc branchDoc) {
        // The branch name is stored for read-back and analyzed without norms for free-text
        // matching.
        final Field branch = new Field(FLD_BRANCH, branchDoc.getName(), Field.Store.YES, Field.Index.ANALYZED_NO_NORMS);
        final NumericField lastModifiedField = createLastModifiedField(branchDoc.getDate());
        final String lastChangeSetId = branchDoc.getLastChangeSetId();
        final Field lastChangsetField;
        // The last changeset id is optional, and it is stored but not indexed, so it can be read
        // back but not searched. When it is absent the field is null and getLastChangeSetId
        // returns null.
        if (lastChangeSetId != null) {
            lastChangsetField = new Field(FLD_LAST_CHANGESET_ID, lastChangeSetId, Field.Store.YES, Field.Index.NO);
        } else {
            lastChangsetField = null;
        }

        // lastIndexedTimestamp is indexed but not stored, so it supports numeric queries but
        // cannot be read back; this is why fromDocumentToBranchDocInfo passes null for it.
        // firstIndexedTimestamp is the reverse: stored but not indexed.
        final NumericField lastIndexedTimestamp = new NumericField(FLD_LAST_INDEXED_TIMESTAMP, Field.Store.NO, true).setLongValue(branchDoc.getLastIndexedTimestamp());
        final NumericField firstIndexedTimestamp = new NumericField(FLD_FIRST_INDEXED_TIMESTAMP, Field.Store.YES, false).setLongValue(branchDoc.getFirstIndexedTimestamp());
        // A null state leaves the field out, and getBranchState then returns null.
        final Field branchStateField = branchDoc.getState() == null ? null : new Field(FLD_BRANCH_STATE, branchDoc.getState().getValue(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);

        return new BranchDocInfo(makeRepositoryField(branchDoc.getRepName()), branch, lastModifiedField, lastChangsetField, branchStateField,
                lastIndexedTimestamp, firstIndexedTimestamp);
    }

    private static NumericField createLastModifiedField(final long lastModified) {
        // The field is both stored and indexed, so it can be used in numeric queries and also read
        // back as a string by doc.get in the converters below.
        final NumericField lastModifiedField = new NumericField(FLD_LAST_MODIFIED, Field.Store.YES, true);
        lastModifiedField.setLongValue(lastModified);
        return lastModifiedField;
    }

    public static Term getKeyTerm(final String repository, final String branchName) {
        return new Term("key", DocType.BRANCH.getId() + "_" + repository + "_" + branchName);
    }

    @Override
    public Term getKeyTerm() {
        return new Term(key.name(), key.stringValue());
    }

    @Override
    public Analyzer getAnalyzer() {
        return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), ANALYZER_MAP);
    }

    @Nullable
    public Long getLastModified() {
        return lastModified == null ? null : lastModified.getNumericValue().longValue();
    }

    public String getBranch() {
        return branch.stringValue();
    }

    @Nullable
    public String getLastChangeSetId() {
        return lastChangeSetId == null ? null : lastChangeSetId.stringValue();
    }

    @Nullable
    public Long getFirstIndexedTimestamp() {
        return firstIndexedTimestamp == null ? null : firstIndexedTimestamp.getNumericValue().longValue();
    }

    @Nullable
    public String getBranchState() {
        return branchState == null ? null : branchState.stringValue();
    }

    public static final DocConverter<Long> LAST_MODIFIED_CONVERTER = new DocConverter<Long>() {
        private final FieldSelector LAST_MODIFIED_SELECTOR = LuceneUtils.singleFieldSelector(FLD_LAST_MODIFIED);

        @Override
        public Long convert(final Searcher searcher, final ScoreDoc hit) throws IOException {
            final Document doc = searcher.doc(hit.doc, LAST_MODIFIED_SELECTOR);
            // doc.get returns the stored value as a string, and Long.valueOf parses it. A document
            // without the field gives null rather than an exception.
            final String fieldValue = doc.get(FLD_LAST_MODIFIED);
            return fieldValue == null ? null : Long.valueOf(fieldValue);
        }
    };

    public static final DocConverter<BranchDocInfo> CONVERTER = new DocConverter<BranchDocInfo>() {

        @Override
        public BranchDocInfo convert(final Searcher searcher, final ScoreDoc hit) throws IOException {
            // Loads every stored field of the hit, unlike the selective converters, because all of
            // them are mapped back.
            return fromDocumentToBranchDocInfo(searcher.doc(hit.doc));
        }
    };

    /**
     * Reads in all the relevant fields from the <code>Document</code> and converts it into a <code>BranchDocInfo</code>
     *
     * @param document The document to read in
     * @return The <code>BranchDocInfo</code> from the given <code>Document</code>
     * @throws IOException Never, but signature requires it.
     */
    public static BranchDocInfo fromDocumentToBranchDocInfo(final Document document) throws IOException {
        final String lastModified = document.get(FLD_LAST_MODIFIED);
        final String createTimestamp = document.get(FLD_FIRST_INDEXED_TIMESTAMP);

        // A missing lastModified becomes 0 rather than null, so getLastModified on a read-back
        // instance never returns null. lastIndexedTimestamp is always null because it is never
        // stored. firstIndexedTimestamp is rebuilt only to carry its parsed value, and stays null
        // when it is absent.
        return new BranchDocInfo(document.getField("rep"),
                document.getField(FLD_BRANCH),
                createLastModifiedField(lastModified == null ? 0 : Long.valueOf(lastModified)),
                document.getField(FLD_LAST_CHANGESET_ID),
                document.getField(FLD_BRANCH_STATE),
                null,
                createTimestamp == null ? null : new NumericField(FLD_FIRST_INDEXED_TIMESTAMP).setLongValue(Long.valueOf(createTimestamp)));
    }
}

/*
 * Represents one author within one repository as an index document, with a stored, analyzed author
 * field and an unstored key field. The key combines the doc type value, the repository and the
 * author, so getKeyTerm yields one term per author per repository. AUTHOR_CONVERTER rebuilds
 * instances from search hits by loading only the author and rep fields. The analyzer applies
 * CharAnalyzer to the author field and KeywordAnalyzer to every other field.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.index.model.FieldInfo;
import com.atlassian.fecru.search.index.service.DocConverter;
import com.evbevex.fisheye.lucene.CharAnalyzer;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;

public class AuthorDocInfo extends CrossRepoDocInfo {

    @FieldInfo
    private final Field key;

    @FieldInfo
    private final Field author;

    public static final String FLD_AUTHOR = "author";

    protected static final Map<String, Analyzer> ANALYZER_MAP = ImmutableMap.<String, Analyzer>of(FLD_AUTHOR, new CharAnalyzer());

    private AuthorDocInfo(final Field author, final String repName) {
        super(DocType.AUTHOR, repName);
        this.author = author;
        // The key must be built after the super call, because makeCrossRepoAuthorId reads the
        // doctype and repository fields that the superclass sets. For repository "r1" and author
        // "bob" the key reads as the doc type value followed by "_r1:bob".
        this.key = new Field("key", makeCrossRepoAuthorId(author.stringValue()), Field.Store.NO, Field.Index.NOT_ANALYZED);
    }

    public AuthorDocInfo(final String author, final String repName) {
        this(new Field(FLD_AUTHOR, author, Field.Store.YES, Field.Index.ANALYZED_NO_NORMS), repName);
    }

    private String makeCrossRepoAuthorId(final String author) {
        return doctype.stringValue() + "_" + repository.stringValue() + ":" + author;
    }

    @Override
    public Term getKeyTerm() {
        return new Term(key.name(), key.stringValue());
    }

    @Override
    public Analyzer getAnalyzer() {
        // Each call returns a new wrapper. Fields other than author fall back to KeywordAnalyzer,
        // which keeps the whole value as a single token.
        return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), ANALYZER_MAP);
    }

    public String getAuthor() {
        return author.stringValue();
    }

    /**
     * This <i>only</i> populates the <code>author</code> and <code>rep</code> fields!
     *
     * @param searcher The searcher being used to search (must not be <code>null</code>).
     * @param hit      The hit that has been found.
     * @return The <code>AuthorDocInfo</code> prebuilt with the data.
     * @throws IOException If the search fails.
     */
    public static AuthorDocInfo fromSearchHit(final Searcher searcher, final ScoreDoc hit) throws IOException {
        return AUTHOR_CONVERTER.convert(searcher, hit);
    }

    public static final DocConverter<AuthorDocInfo> AUTHOR_CONVERTER = new DocConverter<AuthorDocInfo>() {
        // The selector limits the stored fields loaded per hit to author and rep, which is all the
        // constructor needs.
        private final FieldSelector RESULT_SELECTOR = LuceneUtils.multipleFieldsSelector(FLD_AUTHOR, "rep");

        @Override
        public AuthorDocInfo convert(final Searcher searcher, final ScoreDoc hit) throws IOException {
            final Document doc = searcher.doc(hit.doc, RESULT_SELECTOR);
            // The stored author field is passed through as is, and the constructor recomputes the
            // unstored key from it and the repository name.
            return new AuthorDocInfo(doc.getField(FLD_AUTHOR), doc.getField("rep").stringValue());
        }
    };

    public static TokenStream tokenStreamForAuthor(final String text) {
        // Runs text through the same analyzer used for the author field, so query text is split
        // the same way as indexed author values.
        return ANALYZER_MAP.get(FLD_AUTHOR).tokenStream("", new StringReader(text));
    }
}

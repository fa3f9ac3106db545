/*
 * Static helpers that turn user text into Lucene queries and build field selectors for loading
 * stored fields. The query builders run the given Analyzer over the text and add one phrase
 * position or clause per token. generateParsedQuery tries Lucene query syntax first and falls back
 * to generatePhraseQuery, which collects tokens through visitTokens. When the analyzer yields no
 * token, parsePhrase and awesomeMatch fall back to the raw, unanalyzed text as a single term.
 */
package com.atlassian.fecru.search.common.lucene;

import com.evbevex.fisheye.logging.Logs;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public final class LuceneUtils {
    public static final int DEFAULT_MAX_CLAUSES = 1024;
    public static final int REPO_CLAUSE_FACTOR = 5;

    private LuceneUtils() {
    }

    /**
     * Update the maximum number of boolean clauses permitted once we know how many repositories are to be queried
     */
    public static void adjustBooleanQueryClauseCount(int numRepos) {
        // The limit never drops below 1024: 100 repositories give 500, so 1024 is used, while 300
        // give 1500. The value is static on BooleanQuery, so it applies to every query in the JVM.
        BooleanQuery.setMaxClauseCount(Math.max(DEFAULT_MAX_CLAUSES, numRepos * REPO_CLAUSE_FACTOR));
    }

    public static Query generateParsedQuery(String userQuery, String fieldName, Analyzer analyzer) {
        // QueryParser refuses a leading wildcard by default, so leading '*' and '?' are stripped:
        // "**foo" becomes "foo", but a lone "*" is kept because the length must stay above 1.
        while (userQuery.length() > 1 && (userQuery.charAt(0) == '*' || userQuery.charAt(0) == '?'))
            userQuery = userQuery.substring(1);
        QueryParser queryParser = new QueryParser(Version.LUCENE_30, fieldName, analyzer);
        try {
            return queryParser.parse(userQuery);
        } catch (ParseException e) {
            // Input that will not parse, such as an unbalanced quote, is retried as a phrase of
            // its analyzed tokens instead of failing the search.
            Logs.APP_LOG.debug("Could not parse user query: " + userQuery, e);
            return generatePhraseQuery(userQuery, fieldName, analyzer);
        }
    }

    /**
     * Tokens go in at consecutive positions in stream order, so the tokens must occur adjacent and
     * in that order; text that yields no token gives an empty PhraseQuery.
     */
    public static PhraseQuery generatePhraseQuery(String s, final String fieldName, Analyzer analyser) {
        final PhraseQuery phraseQuery = new PhraseQuery();
        visitTokens(s, fieldName, analyser, new TokenStreamVisitor() {
            public void visit(String term) {
                phraseQuery.add(new Term(fieldName, term));
            }
        });
        return phraseQuery;
    }

    /**
     * An IOException is logged and not thrown, so the visitor may have seen only some of the
     * tokens; the stream is closed in every case.
     */
    public static void visitTokens(String string, String fieldName, Analyzer analyser, TokenStreamVisitor visitor) {
        TokenStream tokenStream = null;
        try {
            tokenStream = analyser.reusableTokenStream(fieldName, new StringReader(string));
            TermAttribute term = (TermAttribute) tokenStream.getAttribute(TermAttribute.class);

            while (tokenStream.incrementToken()) {
                visitor.visit(term.term());
            }
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not tokenize string: " + string, e);
        } finally {
            try {
                if (tokenStream != null)
                    tokenStream.close();
            } catch (IOException e) {
                Logs.APP_LOG.error("Could not close token stream for: " + string, e);
            }
        }
    }

    public static FieldSelector singleFieldSelector(final String fieldName) {
        return new FieldSelector() {
            public FieldSelectorResult accept(String field) {
                // LOAD_AND_BREAK loads the named field and stops reading the document's remaining
                // fields, so only the first stored instance is returned.
                if (fieldName.equals(field))
                    return FieldSelectorResult.LOAD_AND_BREAK;
                return FieldSelectorResult.NO_LOAD;
            }
        };
    }

    public static FieldSelector multipleFieldsSelector(String... fieldNames) {
        final Set<String> fields = ImmutableSet.of(fieldNames);
        return new FieldSelector() {
            public FieldSelectorResult accept(String field) {
                // LOAD keeps scanning, so every stored value of each listed field is loaded;
                // duplicate names in fieldNames collapse in the set.
                if (fields.contains(field))
                    return FieldSelectorResult.LOAD;
                return FieldSelectorResult.NO_LOAD;
            }
        };
    }

    /**
     * IOException is swallowed here; the raw-query fallback runs whenever no token was added,
     * including after such an error.
     */
    public static PhraseQuery parsePhrase(String query, String field, Analyzer analyzer) {
        PhraseQuery pq = new PhraseQuery();
        TokenStream ts = analyzer.tokenStream(field, new StringReader(query));
        boolean haveAdded = false;
        try {
            TermAttribute termAttr = (TermAttribute) ts.addAttribute(TermAttribute.class);
            while (ts.incrementToken()) {
                Term t = new Term(field, termAttr.term());
                pq.add(t);
                haveAdded = true;
            }
        } catch (IOException e) {
            // oh well
        }
        if (!haveAdded) {
            Logs.APP_LOG.info("phrase tokenization resulted in no tokens: " + query);
            // term was not parseable, just use the original as is
            pq.add(new Term(field, query));
        }
        return pq;
    }

    public static Query awesomeMatch(Analyzer ana, String field, String query, boolean matchPrefix) {
        BooleanQuery q = new BooleanQuery();
        TokenStream ts = ana.tokenStream(field, new StringReader(query));
        boolean haveAdded = false;
        try {
            TermAttribute termAttr = (TermAttribute) ts.addAttribute(TermAttribute.class);
            while (ts.incrementToken()) {
                Term t = new Term(field, termAttr.term());
                // Each token becomes an optional clause: if the analyzer yields foo and bar,
                // matchPrefix gives foo* OR bar* and otherwise foo OR bar, so one match is enough.
                q.add(matchPrefix ? new PrefixQuery(t) : new TermQuery(t), BooleanClause.Occur.SHOULD);
                haveAdded = true;
            }
        } catch (IOException e) {
            // oh well
        }
        if (!haveAdded) {
            Logs.APP_LOG.info("phrase tokenization resulted in no tokens: " + query);
            // term was not parseable, just use the original as is
            return new TermQuery(new Term(field, query));
        }
        return q;
    }
}

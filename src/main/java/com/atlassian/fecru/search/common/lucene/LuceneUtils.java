package com.atlassian.fecru.search.common.lucene;

import com.evbevex.fisheye.logging.Logs;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.document.SetBasedFieldSelector;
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

/**
 * Utility methods useful when dealing with Lucene.
 */
public final class LuceneUtils {
    /**
     * The clause limit is at least 5 per repository and never below 1024. For example, 300
     * repositories give 1500 and 100 repositories give 1024.
     */
    public static final int DEFAULT_MAX_CLAUSES = 1024;
    public static final int REPO_CLAUSE_FACTOR = 5;

    private LuceneUtils() {
    }

    public static void adjustBooleanQueryClauseCount(final int numRepos) {
        // setMaxClauseCount is global to the JVM. A later call with fewer repositories lowers the
        // limit again, but never below 1024.
        BooleanQuery.setMaxClauseCount(Math.max(DEFAULT_MAX_CLAUSES, numRepos * REPO_CLAUSE_FACTOR));
    }

    public static Query generateParsedQuery(String userQuery, String fieldName, Analyzer analyzer) {
        // Leading '*' and '?' are stripped while more than one character remains, so "**foo"
        // becomes "foo" and a lone "*" is kept.
        while (userQuery.length() > 1 && (userQuery.charAt(0) == '*' || userQuery.charAt(0) == '?')) {
            userQuery = userQuery.substring(1);
        }

        final QueryParser queryParser = new QueryParser(Version.LUCENE_30, fieldName, analyzer);
        try {
            return queryParser.parse(userQuery);
        } catch (ParseException e) {
            Logs.APP_LOG.debug("Could not parse user query: " + userQuery, e);
            // Text the parser rejects is searched as a phrase of its analyzed tokens instead.
            return generatePhraseQuery(userQuery, fieldName, analyzer);
        }
    }

    public static void visitTokens(final String text, final String fieldName, final Analyzer analyser,
                                   final TokenStreamVisitor visitor) {
        TokenStream tokenStream = null;
        try {
            tokenStream = analyser.reusableTokenStream(fieldName, new StringReader(text));
            final TermAttribute term = tokenStream.getAttribute(TermAttribute.class);
            // On an IOException the visitor keeps the tokens seen so far. The stream is closed in
            // every case.
            while (tokenStream.incrementToken()) {
                visitor.visit(term.term());
            }
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not tokenize string: " + text, e);
        } finally {
            try {
                if (tokenStream != null) {
                    tokenStream.close();
                }
            } catch (IOException e) {
                Logs.APP_LOG.error("Could not close token stream for: " + text, e);
            }
        }
    }

    public static PhraseQuery generatePhraseQuery(final String text, final String fieldName, final Analyzer analyser) {
        final PhraseQuery phraseQuery = new PhraseQuery();

        // If the text yields no tokens, the phrase query is left empty.
        visitTokens(text, fieldName, analyser, new TokenStreamVisitor() {
            @Override
            public void visit(String term) {
                phraseQuery.add(new Term(fieldName, term));
            }
        });
        return phraseQuery;
    }

    public static FieldSelector singleFieldSelector(final String fieldName) {
        return new FieldSelector() {
            @Override
            public FieldSelectorResult accept(String field) {
                if (fieldName.equals(field)) {
                    // LOAD_AND_BREAK stops reading stored fields once the named field is loaded.
                    return FieldSelectorResult.LOAD_AND_BREAK;
                } else {
                    return FieldSelectorResult.NO_LOAD;
                }
            }
        };
    }

    public static FieldSelector multipleFieldsSelector(final String... fieldNames) {
        // The named fields are loaded eagerly; none are loaded lazily.
        return new SetBasedFieldSelector(ImmutableSet.copyOf(fieldNames), ImmutableSet.<String>of());
    }

    /**
     * Tokenize the given input string against the given analyzer. Create a {@link PhraseQuery} out of the components.
     * If we get no result out of this, the input string is taken as a single term.
     *
     * @param query the input string to be parsed
     * @param field the default field to search against
     * @param analyzer the analyzer used for tokenizing
     * @return the phrase query
     */
    public static PhraseQuery parsePhrase(String query, String field, Analyzer analyzer) {
        PhraseQuery pq = new PhraseQuery();
        TokenStream ts = analyzer.tokenStream(field, new StringReader(query));
        boolean haveAdded = false;
        try {
            TermAttribute termAttr = ts.addAttribute(TermAttribute.class);
            while (ts.incrementToken()) {
                Term t = new Term(field, termAttr.term());
                pq.add(t);
                haveAdded = true;
            }
        } catch (IOException e) {
            // safe enough to ignore this
        }
        // If analysis yields no tokens, for example stop words or punctuation only, the raw query
        // becomes one unanalyzed term.
        if (!haveAdded) {
            Logs.APP_LOG.info("phrase tokenization resulted in no tokens: " + query);
            pq.add(new Term(field, query));
        }
        return pq;
    }

    // input string is tokenized on the given field and a query is made out of the set of tokens
    // (prefix queries if matchPrefix is true); the query is an OR conjunction,
    // i.e. only one of the tokens in the search string need to match.
    public static Query matchAnyTokens(Analyzer ana, String field, String query, boolean matchPrefix) {
        return matchTokens(ana, field, query, matchPrefix, BooleanClause.Occur.SHOULD);
    }

    // builds a boolean query of the tokens, each clause added with the given occur.
    private static Query matchTokens(Analyzer ana, String field, String query, boolean matchPrefix,
                                     BooleanClause.Occur occur) {
        BooleanQuery q = new BooleanQuery();
        TokenStream ts = ana.tokenStream(field, new StringReader(query));
        boolean haveAdded = false;
        try {
            TermAttribute termAttr = ts.addAttribute(TermAttribute.class);
            while (ts.incrementToken()) {
                Term t = new Term(field, termAttr.term());
                // SHOULD means any token may match; MUST means every token has to match.
                q.add(matchPrefix ? new PrefixQuery(t) : new TermQuery(t), occur);
                haveAdded = true;
            }
        } catch (IOException e) {
            // safe enough to ignore this
        }
        if (!haveAdded) {
            Logs.APP_LOG.info("phrase tokenization resulted in no tokens: " + query);
            // Without tokens this is a single TermQuery on the raw text, even when matchPrefix is
            // set.
            return new TermQuery(new Term(field, query));
        }
        return q;
    }

    public static Query matchAllTokens(Analyzer ana, String field, String query, boolean matchPrefix) {
        return matchTokens(ana, field, query, matchPrefix, BooleanClause.Occur.MUST);
    }

    public static Query generatePrefixPhraseQuery(final String query, final String fieldName, final Analyzer analyser) {
        final PrefixPhraseQuery phraseQuery = new PrefixPhraseQuery(fieldName);
        final MutableInt termCount = new MutableInt(0);

        visitTokens(query, fieldName, analyser, new TokenStreamVisitor() {
            @Override
            public void visit(String term) {
                phraseQuery.addPrefix(term);
                termCount.setValue(termCount.intValue() + 1);
            }
        });

        // A single token gives a PrefixQuery on the raw query text, not the analyzed token. Zero
        // tokens give a phrase with no prefixes.
        if (termCount.intValue() == 1) {
            // if there is only one term, then return a single prefix query to make highlighting nicer.
            return new PrefixQuery(new Term(fieldName, query));
        } else {
            return phraseQuery;
        }
    }
}

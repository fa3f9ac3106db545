package com.atlassian.fecru.search.common.lucene;

import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * Picks the fragments of a text that best match a query, HTML-escaped, with the matching words
 * marked as the other search highlights are.
 */
public abstract class LuceneHighlighter {
    private static final int MAX_FRAGMENTS = 3;

    private final Query query;

    protected LuceneHighlighter(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    /**
     * @param tokens    the tokens of text, with their offsets; read from the start
     * @param separator put between fragments
     * @return the highlighted fragments, or "" when no word matches
     */
    protected String highlight(String text, TokenStream tokens, String separator) {
        Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter("<span class=\"matched-text\">", "</span>"),
                new SimpleHTMLEncoder(), new QueryScorer(query));
        try {
            tokens.reset();
            return highlighter.getBestFragments(tokens, text, MAX_FRAGMENTS, separator);
        } catch (IOException e) {
            Logs.APP_LOG.debug("Could not highlight text", e);
        } catch (InvalidTokenOffsetsException e) {
            Logs.APP_LOG.debug("Could not highlight text", e);
        }
        return "";
    }
}

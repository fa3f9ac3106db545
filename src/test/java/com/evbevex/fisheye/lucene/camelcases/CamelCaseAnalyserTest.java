/*
 * Runs CamelCaseAnalyser over one file name, with and without camel-case splitting, and collects
 * the terms it emits.
 */
package com.evbevex.fisheye.lucene.camelcases;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.junit.Test;

/**
 * File names are indexed as words and as camel-case humps, so quick search finds "HTMLParser.java"
 * by "parser" (job: quick-search searchers).
 */
public class CamelCaseAnalyserTest {

    /**
     * Terms are read through the term attribute, one per incrementToken call, until it returns
     * false.
     */
    private static List<String> tokens(boolean split, String text) throws Exception {
        TokenStream ts = new CamelCaseAnalyser(split).tokenStream("fileName", new StringReader(text));
        TermAttribute term = ts.addAttribute(TermAttribute.class);
        List<String> result = new ArrayList<String>();
        while (ts.incrementToken()) {
            result.add(term.term());
        }
        return result;
    }

    @Test
    public void camelCaseSplittingBreaksHumpsAndCapitalRuns() throws Exception {
        // The capital run HTML ends before the P that starts Parser, a digit stays with the word
        // before it, and every term is lower-cased.
        assertEquals(Arrays.asList("html", "parser", "test2", "java"), tokens(true, "HTMLParserTest2.java"));
    }

    @Test
    public void withoutSplittingOnlyPunctuationSeparatesWords() throws Exception {
        assertEquals(Arrays.asList("htmlparsertest2", "java"), tokens(false, "HTMLParserTest2.java"));
    }
}

package com.evbevex.fisheye.crossrepo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * The terms an analyzer makes of the text typed in a search, so the query matches the terms the
 * documents were indexed with.
 */
final class AnalyzedTerms {

    private AnalyzedTerms() {
    }

    static List<String> of(Analyzer analyzer, String field, String text) throws IOException {
        List<String> terms = new ArrayList<String>();
        TokenStream stream = analyzer.tokenStream(field, new StringReader(text));
        TermAttribute term = stream.addAttribute(TermAttribute.class);
        stream.reset();
        while (stream.incrementToken()) {
            terms.add(term.term());
        }
        stream.end();
        stream.close();
        return terms;
    }
}

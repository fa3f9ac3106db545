package com.evbevex.fisheye.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Splits author names into lower-cased words of letters and digits, so that "John.Smith" or
 * "jsmith@example.com" can be found by any of its parts.
 */
public class CharAnalyzer extends Analyzer {
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new CharTokenizer(reader) {
            protected boolean isTokenChar(char c) {
                return Character.isLetterOrDigit(c);
            }

            protected char normalize(char c) {
                return Character.toLowerCase(c);
            }
        };
    }
}

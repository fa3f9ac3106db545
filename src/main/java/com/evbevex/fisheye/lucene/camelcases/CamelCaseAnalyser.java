package com.evbevex.fisheye.lucene.camelcases;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Splits file names into lower-cased words at every character that is not a letter or digit;
 * with camel-case splitting on, also where a lower-case letter or digit is followed by an upper
 * case one and before the last capital of a run of capitals ("FooBar.java" gives foo, bar, java;
 * "HTMLParser" gives html, parser).
 */
public class CamelCaseAnalyser extends Analyzer {
    private final boolean splitCamelCase;

    public CamelCaseAnalyser(boolean splitCamelCase) {
        this.splitCamelCase = splitCamelCase;
    }

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new CamelCaseTokenizer(reader, splitCamelCase);
    }

    private static class CamelCaseTokenizer extends Tokenizer {
        private final boolean splitCamelCase;
        private final TermAttribute termAtt = addAttribute(TermAttribute.class);
        private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
        private String text;
        private int pos;

        CamelCaseTokenizer(Reader input, boolean splitCamelCase) {
            super(input);
            this.splitCamelCase = splitCamelCase;
        }

        public boolean incrementToken() throws IOException {
            if (text == null) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[256];
                int n;
                while ((n = input.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                text = sb.toString();
            }
            clearAttributes();
            while (pos < text.length() && !Character.isLetterOrDigit(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length()) {
                return false;
            }
            int start = pos;
            pos++;
            while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)) && !(splitCamelCase && isBoundary(pos))) {
                pos++;
            }
            termAtt.setTermBuffer(text.substring(start, pos).toLowerCase());
            offsetAtt.setOffset(correctOffset(start), correctOffset(pos));
            return true;
        }

        private boolean isBoundary(int i) {
            char prev = text.charAt(i - 1);
            char c = text.charAt(i);
            if (!Character.isUpperCase(c)) {
                return false;
            }
            if (!Character.isUpperCase(prev)) {
                return true;
            }
            // inside a run of capitals, the last one starts the next word: HTMLParser
            return i + 1 < text.length() && Character.isLowerCase(text.charAt(i + 1));
        }

        public void reset(Reader input) throws IOException {
            super.reset(input);
            text = null;
            pos = 0;
        }

        public void end() {
            int end = correctOffset(text == null ? 0 : text.length());
            offsetAtt.setOffset(end, end);
        }
    }
}

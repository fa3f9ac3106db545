package com.evbevex.fisheye.search.quicksearch2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.TermPositionVector;
import org.apache.lucene.index.TermVectorOffsetInfo;

/**
 * Rebuilds the token stream of a field from its stored term vector, ordered by offset. Unlike
 * the highlighter library's version the stream can be reset and read again, so that the text can
 * first be reconstructed from it and then highlighted.
 */
public class TokenSources {

    private static class StoredToken {
        final String term;
        final int start;
        final int end;

        StoredToken(String term, int start, int end) {
            this.term = term;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * @return the tokens of the vector, or null when it holds no offsets
     */
    public static TokenStream getTokenStream(TermPositionVector tpv) {
        final List<StoredToken> tokens = new ArrayList<StoredToken>();
        String[] terms = tpv.getTerms();
        for (int i = 0; i < terms.length; i++) {
            TermVectorOffsetInfo[] offsets = tpv.getOffsets(i);
            if (offsets == null) {
                return null;
            }
            for (TermVectorOffsetInfo offset : offsets) {
                tokens.add(new StoredToken(terms[i], offset.getStartOffset(), offset.getEndOffset()));
            }
        }
        Collections.sort(tokens, new Comparator<StoredToken>() {
            public int compare(StoredToken a, StoredToken b) {
                return a.start != b.start ? a.start - b.start : a.end - b.end;
            }
        });
        return new TokenStream() {
            private final TermAttribute termAtt = addAttribute(TermAttribute.class);
            private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
            private int next;

            public boolean incrementToken() {
                if (next >= tokens.size()) {
                    return false;
                }
                clearAttributes();
                StoredToken token = tokens.get(next++);
                termAtt.setTermBuffer(token.term);
                offsetAtt.setOffset(token.start, token.end);
                return true;
            }

            public void reset() {
                next = 0;
            }
        };
    }
}

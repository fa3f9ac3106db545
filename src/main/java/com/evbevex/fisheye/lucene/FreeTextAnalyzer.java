package com.evbevex.fisheye.lucene;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

public class FreeTextAnalyzer extends Analyzer {
    /**
     * Characters past this length are still consumed but not stored, so the end offset is
     * start+100 rather than the real end. For example, a 150-letter word at 0 gets offsets 0..100,
     * while the next token's offsets remain correct.
     */
    private final static int MAX_TOKEN_LEN = 100; //longer tokens are truncated to this length
    /**
     * A run of these chars forms one token, and '_' and '.' are included. So "a_b.c" gives "a",
     * "_", "b", ".", "c", and "x+=1" gives "x", "+=", "1".
     */
    private final static IntSet OPERATOR_CHARS;
    static {
        OPERATOR_CHARS = new IntOpenHashSet();
        OPERATOR_CHARS.add((int)'+');
        OPERATOR_CHARS.add((int)'-');
        OPERATOR_CHARS.add((int)'*');
        OPERATOR_CHARS.add((int)'/');
        OPERATOR_CHARS.add((int)'%');
        OPERATOR_CHARS.add((int)'\\');
        OPERATOR_CHARS.add((int)'=');
        OPERATOR_CHARS.add((int)'<');
        OPERATOR_CHARS.add((int)'>');
        OPERATOR_CHARS.add((int)'!');
        OPERATOR_CHARS.add((int)'~');
        OPERATOR_CHARS.add((int)'.');
        OPERATOR_CHARS.add((int)'&');
        OPERATOR_CHARS.add((int)'|');
        OPERATOR_CHARS.add((int)'^');
        OPERATOR_CHARS.add((int)'[');
        OPERATOR_CHARS.add((int)']');
        OPERATOR_CHARS.add((int)'_');
        OPERATOR_CHARS.add((int)'@');
    }


    private static class SmartyPantsTokenStream extends Tokenizer {
        /**
         * Counts every char read, skipped ones included, so offsets index the original text in
         * UTF-16 chars.
         */
        private int mCurrentPos;
        private final PushbackReader pb;
        private final TermAttribute token;
        private final OffsetAttribute offset;

        public static final int WORD=1;
        public static final int OPER=2;
        public static final int SKIP=3;  //skip whitespace/unknown chars

        public SmartyPantsTokenStream(Reader input) {
            super(input);
            // One char of pushback is enough, since at most one lookahead char is unread per
            // token.
            pb = new PushbackReader(input, 1);
            token = addAttribute(TermAttribute.class);
            offset = addAttribute(OffsetAttribute.class);
        }

        public static int typeOf(char c) {
            if (isWord(c)) {
                return WORD;
            }
            else
            if (isOper(c)) {
                return OPER;
            }
            else {
                return SKIP;
            }
        }

        /**
         * @return false when no tokens remain
         * @throws IOException  when reading the input fails
         */
        @Override
        public boolean incrementToken() throws IOException {
            int c;
            int t = SKIP;
            while ( -1 != (c = pb.read()) ) {
                mCurrentPos++;
                // Each UTF-16 unit is classified alone. Surrogate halves are neither letters,
                // digits nor operators, so characters outside the BMP are skipped.
                t = typeOf((char) c);
                if (t == SKIP) {
                    continue;
                }

                break;
            }

            if (c == -1) {
                return false; //stop!
            }

            // mCurrentPos already counts the first char. For example, "  ab" gives mCurrentPos 3
            // here and start 2.
            int start = mCurrentPos - 1; //start of this token
            StringBuilder buf = new StringBuilder();
            buf.append(  t == WORD ? normalize((char) c) : ((char) c) ); // first char

            // gather together more chars of the same type
            while ( -1 != (c = pb.read()) ) {
                int t2 = typeOf((char) c);
                if (t2 != t) { // different kind of char, we're done, and we have unused bits
                    // The unread char is not counted here. The next read counts it.
                    pb.unread(c);
                    break;
                }

                mCurrentPos++;
                // we *don't* throw an exception if we run out of buffer, we just don't add more chars
                // (the search will return results for the first 100 chars maximum of the token, which is better than nothing)
                if (buf.length() < MAX_TOKEN_LEN) {
                    buf.append( t == WORD ? normalize((char) c) : ((char) c) ); // not a word - no change to char
                }
            }

            token.setTermBuffer(buf.toString());
            offset.setOffset(start, start+buf.length());
            return true;
        }

        /**
         * Here is where toLowerCase() behavior can be made locale sensitive, for example.
         * @param c the char to normalize
         * @return the normalized value
         */
        private char normalize(char c) {
            return Character.toLowerCase(c);
        }

        private static boolean isOper(char c) {
            return OPERATOR_CHARS.contains(c);
        }

        private static boolean isWord(char c) {
            return Character.isLetterOrDigit(c);
        }
    }


    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        // A new tokenizer is made for each call, so position state never carries over between
        // fields.
        return new SmartyPantsTokenStream( reader);
    }


}

/*
 * Provides a Lucene analyzer whose tokenizer lowercases text and splits it into runs of letters
 * and digits or runs of operator characters, dropping all other characters. tokenStream wraps each
 * reader in a new tokenizer whatever the field, and incrementToken reads one character at a time
 * through a one-character pushback reader, unreading the first character of a different class so
 * that it starts the next token.
 */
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

/**
 * A Lucene analyzer that is case insensitive but respects symbols
 */
public class FreeTextAnalyzer extends Analyzer {
    /**
     * Characters past this length are still consumed but not added, so an overlong run yields one
     * token cut to 100 characters.
     */
    private static final int MAX_TOKEN_LEN = 100;


    private static class SmartyPantsTokenStream extends Tokenizer {
        /**
         * Counts characters taken from the reader; a character that is unread is not counted, so
         * the count matches the next token's start.
         */
        private int mCurrentPos;
        private final PushbackReader pb;
        private final TermAttribute token;
        private final OffsetAttribute offset;

        public SmartyPantsTokenStream(Reader input) {
            super(input);
            pb = new PushbackReader(input, 1);

            token = (TermAttribute) addAttribute(TermAttribute.class);
            offset = (OffsetAttribute) addAttribute(OffsetAttribute.class);
        }

        public static final int WORD = 1;
        public static final int OPER = 2;
        public static final int SKIP = 3;

        public static int typeOf(char c) {
            if (isWord(c)) {
                return WORD;
            } else if (isOper(c)) {
                return OPER;
            } else {
                return SKIP;
            }
        }

        public boolean incrementToken() throws IOException {
            int c = 0, t = SKIP;
            // Skips separator characters; the loop ends either at end of input or on the first
            // letter, digit or operator, whose class t fixes the token type.
            while (-1 != (c = pb.read())) {
                mCurrentPos++;
                t = typeOf((char) c);
                if (t == SKIP) {
                    continue;
                }
                break;
            }
            if (c == -1) {
                return false;
            }
            // The position was already advanced past the first character, hence the minus one.
            final int start = mCurrentPos - 1;
            StringBuilder buf = new StringBuilder();
            buf.append(normalize((char) c));
            while (-1 != (c = pb.read())) {
                int t2 = typeOf((char) c);
                // Letters and operators never merge: "foo+=bar" gives "foo", "+=" and "bar".
                if (t2 == t) {
                    // same type
                    mCurrentPos++;
                    if (buf.length() < MAX_TOKEN_LEN) {
                        buf.append(normalize((char) c));
                    }
                } else {
                    // mismatch
                    pb.unread(c);
                    break;
                }
            }
            token.setTermBuffer(buf.toString());
            // The end offset uses the buffer length, so for "Foo+=bar baz" the offsets are 0-3,
            // 3-5, 5-8 and 9-12, but a 150-letter word at the start gives 0-100 while the next
            // token starts at 150 or later.
            offset.setOffset(start, start + buf.length());
            return true;
        }

        private char normalize(char c) {
            return Character.toLowerCase(c);
        }

        /**
         * Underscore and dot count as operators, so "my_var.x" splits into "my", "_", "var", ".",
         * "x".
         */
        private static final IntSet OPERATOR_CHARS = new IntOpenHashSet();

        static {
            OPERATOR_CHARS.add('+');
            OPERATOR_CHARS.add('-');
            OPERATOR_CHARS.add('*');
            OPERATOR_CHARS.add('/');
            OPERATOR_CHARS.add('%');
            OPERATOR_CHARS.add('\\');
            OPERATOR_CHARS.add('=');
            OPERATOR_CHARS.add('<');
            OPERATOR_CHARS.add('>');
            OPERATOR_CHARS.add('!');
            OPERATOR_CHARS.add('~');
            OPERATOR_CHARS.add('.');
            OPERATOR_CHARS.add('&');
            OPERATOR_CHARS.add('|');
            OPERATOR_CHARS.add('^');
            OPERATOR_CHARS.add('[');
            OPERATOR_CHARS.add(']');
            OPERATOR_CHARS.add('_');
        }

        private static boolean isOper(char c) {
            return OPERATOR_CHARS.contains(c);
        }

        private static boolean isWord(char c) {
            // Unicode letters and digits of any script count, and letters and digits join into one
            // run, so "abc123" is a single token.
            return Character.isLetterOrDigit(c);
        }
    }

    /**
     * The field name is ignored, so every field is tokenized the same way.
     */
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new SmartyPantsTokenStream(reader);
    }
}

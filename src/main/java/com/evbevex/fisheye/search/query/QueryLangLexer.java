/*
 * Reads the whole input into memory in the constructor, then hands out one token per call while
 * keeping only a character position. Each call skips whitespace and looks at the next character:
 * punctuation and operators become fixed tokens, a quote starts a string literal, and anything
 * else is read as a word. That word is tried in turn as an absolute date, a date constant, a
 * number starting a duration, a keyword, and finally a plain WORD. Each date is computed when its
 * token is produced, so changes to the public now and timezone fields affect only dates read
 * afterwards.
 */
package com.evbevex.fisheye.search.query;

import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits query-language text into the tokens QueryLangParser reads. Keywords are the quoted entries
 * of the parser's token name table, so their numbers always agree with the parser. A date is either
 * an absolute date (2008-01-31, 2008/01/31, 2008-01-31T10:15, 2008-01-31T10:15:30.250+10:00), one of
 * now, today, yesterday and tomorrow, or a duration such as "3 days ago"; it is read in
 * {@link #timezone} and relative dates count back from {@link #now}. Quoted strings take the
 * escapes \" \\ \n \r \t and \\uXXXX.
 */
public class QueryLangLexer implements TokenStream, QueryLangParserTokenTypes {

    /** A DATE token with its time in milliseconds. */
    public static class DateToken extends CommonToken {
        /**
         * The instant the date text stands for, in milliseconds since the epoch; relative dates
         * are already resolved against now.
         */
        public long date;

        public DateToken(String text, long date) {
            super(DATE, text);
            this.date = date;
        }
    }

    /** A STRING_LITERAL token; its text is the quoted source, value the unescaped string. */
    public static class StringLiteralToken extends CommonToken {
        /**
         * The string with its escapes resolved, while the token text keeps the quotes and
         * backslashes, e.g. text "a\"b" gives the value a"b.
         */
        public String value;

        public StringLiteralToken(String text, String value) {
            super(STRING_LITERAL, text);
            this.value = value;
        }
    }

    /**
     * Maps keyword text, without its quotes, to the token type, which is the keyword's index in
     * the parser's name table.
     */
    private static final Map<String, Integer> LITERALS = new HashMap<String, Integer>();
    static {
        for (int i = 0; i < QueryLangParser._tokenNames.length; i++) {
            String name = QueryLangParser._tokenNames[i];
            // Only quoted names are keywords; the length check skips a bare pair of quotes, and
            // both quotes are cut off before the name is stored.
            if (name.length() > 2 && name.charAt(0) == '"') {
                LITERALS.put(name.substring(1, name.length() - 1), i);
            }
        }
    }

    /**
     * Groups 1 to 3 are year, month and day; groups 4 to 7 are the optional hour, minute, second
     * and up to three fraction digits; group 8 is an optional zone, either Z or a signed offset
     * with or without a colon.
     */
    private static final Pattern ABSOLUTE_DATE = Pattern.compile(
            "(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})" +
            "(?:T(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?)?" +
            "(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Characters that end a word, so a word directly followed by an operator or an opening quote
     * stops there.
     */
    private static final String OPERATOR_CHARS = ",()[]=!<>\"";

    /** Relative dates count back from this time. */
    public long now = System.currentTimeMillis();
    /** Dates without an explicit zone are read in this zone. */
    public TimeZone timezone = TimeZone.getDefault();

    /**
     * The whole input; pos indexes into it and only moves backwards when a failed duration is
     * undone in word.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * A read failure is kept rather than thrown from the constructor, and every nextToken call
     * then throws it, so partly read input is never tokenised.
     */
    private IOException readError;
    private int pos;

    public QueryLangLexer(Reader in) {
        try {
            char[] buf = new char[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                text.append(buf, 0, n);
            }
        } catch (IOException e) {
            readError = e;
        }
    }

    public Token nextToken() throws TokenStreamException {
        if (readError != null) {
            throw new TokenStreamIOException(readError);
        }
        skipWhitespace();
        int start = pos;
        // At end of input an EOF token is returned, and again on every later call, since pos no
        // longer moves.
        if (pos >= text.length()) {
            return token(new CommonToken(Token.EOF_TYPE, null), start);
        }
        char c = text.charAt(pos);
        switch (c) {
            case ',': return simple(COMMA, 1);
            case '(': return simple(LPAREN, 1);
            case ')': return simple(RPAREN, 1);
            case '[': return simple(LBRACK, 1);
            case ']': return simple(RBRACK, 1);
            case '=':
                // Two-character operators are checked before the one-character ones, so == and =~
                // win over =.
                if (peek(1) == '=') return simple(EQEQ, 2);
                if (peek(1) == '~') return simple(REMATCH, 2);
                return simple(EQ, 1);
            case '!':
                if (peek(1) == '=') return simple(NEQ, 2);
                // A lone ! is not an operator; it must be followed by =.
                throw error("unexpected character '!'", start);
            case '<':
                return peek(1) == '=' ? simple(LTE, 2) : simple(LT, 1);
            case '>':
                return peek(1) == '=' ? simple(GTE, 2) : simple(GT, 1);
            case '"':
                return stringLiteral();
            default:
                // readWord here always consumes at least one character, because whitespace was
                // skipped and every operator character is handled above, so each call makes
                // progress.
                return word();
        }
    }

    private Token word() {
        int start = pos;
        String w = readWord();
        // Date forms are tried before keywords, so now, today, yesterday and tomorrow always
        // become DATE tokens.
        Long date = absoluteDate(w);
        if (date == null) {
            date = dateConstant(w);
        }
        // Only a number of at most nine digits may start a duration such as 3 days ago; that limit
        // keeps parseInt from overflowing.
        if (date == null && isDigits(w)) {
            int afterNumber = pos;
            date = duration(Integer.parseInt(w));
            // When no unit and ago follow, pos goes back to just after the number, so the words
            // read while trying are tokenised again and the number becomes a WORD or keyword.
            if (date == null) {
                pos = afterNumber;
            }
        }
        if (date != null) {
            // The token text spans everything consumed, e.g. "3 days ago" with its spaces, not
            // just the first word.
            return token(new DateToken(text.substring(start, pos), date), start);
        }
        Integer literal = LITERALS.get(w);
        // Keyword lookup is case-sensitive, since the map keys keep the table's case.
        return token(new CommonToken(literal != null ? literal : WORD, w), start);
    }

    /**
     * Reads "UNIT ago" after a number, giving the time that many units before now, or null (the
     * position is then left wherever reading stopped).
     */
    private Long duration(int count) {
        skipWhitespace();
        String unit = readWord().toLowerCase(Locale.US);
        // The unit is lowercased and one trailing s removed, so Days, day and days are all
        // accepted.
        if (unit.endsWith("s")) {
            unit = unit.substring(0, unit.length() - 1);
        }
        int field;
        // Only seconds and minutes have short forms, so 3 min ago and 3 mins ago both work.
        if ("second".equals(unit) || "sec".equals(unit)) {
            field = Calendar.SECOND;
        } else if ("minute".equals(unit) || "min".equals(unit)) {
            field = Calendar.MINUTE;
        } else if ("hour".equals(unit)) {
            field = Calendar.HOUR_OF_DAY;
        } else if ("day".equals(unit)) {
            field = Calendar.DAY_OF_MONTH;
        } else if ("week".equals(unit)) {
            field = Calendar.WEEK_OF_YEAR;
        } else if ("month".equals(unit)) {
            field = Calendar.MONTH;
        } else if ("year".equals(unit)) {
            field = Calendar.YEAR;
        } else {
            return null;
        }
        skipWhitespace();
        // ago must follow the unit and, unlike the unit, is matched case-sensitively.
        if (!"ago".equals(readWord())) {
            return null;
        }
        Calendar cal = calendar();
        // Subtracting with Calendar.add in the configured zone keeps calendar units exact across
        // month lengths, e.g. 1 month ago from 31 March gives the last day of February.
        cal.add(field, -count);
        return cal.getTimeInMillis();
    }

    private Long dateConstant(String w) {
        if ("now".equals(w)) {
            // now is returned exactly, without being cut back to midnight.
            return now;
        }
        int days;
        if ("today".equals(w)) {
            days = 0;
        } else if ("yesterday".equals(w)) {
            days = -1;
        } else if ("tomorrow".equals(w)) {
            days = 1;
        } else {
            return null;
        }
        Calendar cal = calendar();
        // today is midnight at the start of now's day in the configured zone; yesterday and
        // tomorrow move that midnight by one day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTimeInMillis();
    }

    private Long absoluteDate(String w) {
        Matcher m = ABSOLUTE_DATE.matcher(w);
        if (!m.matches()) {
            return null;
        }
        TimeZone tz = timezone;
        // An explicit zone overrides the configured one: an offset such as +10:00 becomes the zone
        // id GMT+10:00, and Z becomes UTC.
        if (m.group(8) != null) {
            String zone = m.group(8);
            tz = TimeZone.getTimeZone("Z".equals(zone) ? "UTC" : "GMT" + zone);
        }
        GregorianCalendar cal = new GregorianCalendar(tz);
        // Non-lenient, so an out-of-range day or month such as 2008-02-30 makes getTimeInMillis
        // throw instead of rolling over into March.
        cal.setLenient(false);
        // clear resets every field, so fields not set below, such as milliseconds, are zero
        // instead of coming from the current time.
        cal.clear();
        // Calendar months start at 0, hence the minus one.
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                intOrZero(m.group(4)), intOrZero(m.group(5)), intOrZero(m.group(6)));
        String millis = m.group(7);
        if (millis != null) {
            // The fraction is padded on the right, so .25 means 250 milliseconds, not 25.
            while (millis.length() < 3) {
                millis += "0";
            }
            cal.set(Calendar.MILLISECOND, Integer.parseInt(millis));
        }
        try {
            return cal.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            // out of range month, day or time: not a date
            return null;
        }
    }

    private Token stringLiteral() throws TokenStreamException {
        int start = pos;
        StringBuilder value = new StringBuilder();
        // Steps past the opening quote while start still points at it, so the token text includes
        // both quotes.
        pos++;
        while (true) {
            if (pos >= text.length()) {
                // End of input before the closing quote, even right after a backslash, is reported
                // at the opening quote.
                throw error("unterminated string", start);
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                break;
            }
            if (c == '\\') {
                if (pos >= text.length()) {
                    throw error("unterminated string", start);
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': value.append('\n'); break;
                    case 'r': value.append('\r'); break;
                    case 't': value.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("bad unicode escape", pos);
                        }
                        try {
                            value.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw error("bad unicode escape", pos);
                        }
                        pos += 4;
                        break;
                    // Any other escaped character stands for itself, which covers \" and \\ and
                    // also turns an unknown escape like \q into q.
                    default: value.append(e);
                }
            } else {
                value.append(c);
            }
        }
        return token(new StringLiteralToken(text.substring(start, pos), value.toString()), start);
    }

    private String readWord() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Whitespace and operator characters end a word, so date>2008-01-01 splits into three
            // tokens.
            if (Character.isWhitespace(c) || OPERATOR_CHARS.indexOf(c) >= 0) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek(int ahead) {
        // Past the end it returns 0, which matches none of the characters the callers test for.
        return pos + ahead < text.length() ? text.charAt(pos + ahead) : 0;
    }

    private Token simple(int type, int length) {
        int start = pos;
        pos += length;
        return token(new CommonToken(type, text.substring(start, pos)), start);
    }

    private Token token(Token t, int start) {
        // All input counts as one line, so the column is the 1-based offset into the whole text.
        t.setLine(1);
        t.setColumn(start + 1);
        return t;
    }

    private TokenStreamException error(String message, int at) {
        return new TokenStreamRecognitionException(new RecognitionException(message, null, 1, at + 1));
    }

    private Calendar calendar() {
        // Each relative date starts from a fresh calendar set to now in the configured zone.
        Calendar cal = new GregorianCalendar(timezone);
        cal.setTimeInMillis(now);
        return cal;
    }

    private static boolean isDigits(String w) {
        // Empty words and words longer than nine digits are rejected, and any nine-digit number
        // fits in an int.
        if (w.length() == 0 || w.length() > 9) {
            return false;
        }
        for (int i = 0; i < w.length(); i++) {
            if (!Character.isDigit(w.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static int intOrZero(String s) {
        // Absent optional date groups count as zero, so a date without a time means midnight.
        return s == null ? 0 : Integer.parseInt(s);
    }
}

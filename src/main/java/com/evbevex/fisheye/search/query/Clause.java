package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * A node of a query's where clause. Each clause hands itself to a {@link ClauseVisitor} and writes
 * itself back as query-language text; two clauses are equal when they are of one class and read the
 * same.
 */
public abstract class Clause {

    public abstract void accept(ClauseVisitor visitor) throws DbException, IOException;

    /**
     * Appends the query-language text of this clause, in a form QueryLangParser reads back.
     */
    abstract void toString(StringBuffer buf);

    public String toString() {
        StringBuffer buf = new StringBuffer();
        toString(buf);
        return buf.toString();
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Quotes s as a query-language string literal, escaping quotes and backslashes.
     */
    public static String quoteString(String s) {
        StringBuffer buf = new StringBuffer();
        quoteString(s, buf);
        return buf.toString();
    }

    public static void quoteString(String s, StringBuffer buf) {
        buf.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': buf.append("\\\""); break;
                case '\\': buf.append("\\\\"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                default: buf.append(c);
            }
        }
        buf.append('"');
    }

    /**
     * Writes a date as a DATE token in UTC, e.g. 2008-01-31T10:15:30.000Z.
     */
    static void appendDate(long date, StringBuffer buf) {
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        buf.append(df.format(new java.util.Date(date)));
    }

    /** Query-language operators of the comparison codes 1 to 6 used by the parser. */
    static final String[] OPERATORS = {null, "=", "!=", "<", "<=", ">", ">="};
}
